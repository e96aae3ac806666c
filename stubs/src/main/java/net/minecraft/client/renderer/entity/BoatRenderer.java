// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.BoatRenderer (host API); not RealScale code.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.vehicle.Boat;

/** Draws a boat with the model of its variant; {@code chestBoat} picks the chest-boat model. */
public class BoatRenderer extends EntityRenderer<Boat> {
    public BoatRenderer(EntityRendererProvider.Context context, boolean chestBoat) {
        super(context);
    }
}
