/*
 * Adds two buttons to the pause menu after it finishes initialising, but only while a level is
 * loaded: one opens the studio screen with the pause menu as its parent, and the other toggles the
 * geometry clipmap and relabels itself.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.dordarix.neoforge.client.clipmap.GeometryClipmapClient;

@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleStudioClient {
    private RealScaleStudioClient() {
    }

    @SubscribeEvent
    public static void onPauseMenuInit(ScreenEvent.Init.Post event) {
        // Every other screen is ignored.
        if (!(event.getScreen() instanceof PauseScreen pause)) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            return;
        }

        int width = 154;
        int gap = 4;
        // The two 154 px buttons and their 4 px gap take 312 px and are centred; a width of 400
        // gives x = 44. The row sits 28 px above the bottom but never above y = 4.
        int x = (pause.width - (width * 2 + gap)) / 2;
        int y = Math.max(4, pause.height - 28);
        event.addListener(Button.builder(Component.literal("RealScale Studio"), button -> Minecraft.getInstance()
                .setScreen(new RealScaleStudioScreen(pause))).bounds(x, y, width, 20).build());
        event.addListener(Button.builder(clipmapToggleLabel(), button -> {
            GeometryClipmapClient.toggleEnabled();
            // The label is rebuilt from the state after the toggle, not flipped locally, so it
            // always matches isEnabled.
            button.setMessage(clipmapToggleLabel());
        }).bounds(x + width + gap, y, width, 20).build());
    }

    /**
     * Reads the current enabled state on each call, so the button text is correct when the menu
     * opens and after each click.
     */
    private static Component clipmapToggleLabel() {
        boolean enabled = GeometryClipmapClient.isEnabled();
        return Component.literal("Geometry Clipmap: " + (enabled ? "ON" : "OFF"));
    }
}
