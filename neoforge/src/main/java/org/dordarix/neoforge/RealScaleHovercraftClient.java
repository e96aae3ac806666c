/*
 * Runs only on the client and, when NeoForge collects entity renderers, draws the mod's hovercraft
 * entity with the vanilla boat renderer.
 */
package org.dordarix.neoforge;

import net.minecraft.client.renderer.entity.BoatRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "realscale", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class RealScaleHovercraftClient {
    private RealScaleHovercraftClient() {}

    @SubscribeEvent
    public static void registerRenderers(
            EntityRenderersEvent.RegisterRenderers event) {
        // HOVERCRAFT must already be registered when this event fires. The false flag selects the
        // plain boat model, without the chest.
        event.registerEntityRenderer(
                RealScaleVehicles.HOVERCRAFT.get(),
                ctx -> new BoatRenderer(ctx, false));
    }
}
