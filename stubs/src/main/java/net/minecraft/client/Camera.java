// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (host API); not RealScale code.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the frame is seen from, and the fluid the eye is in. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private FogType fluidInCamera = FogType.NONE;

    public Vec3 getPosition() { return position; }

    public FogType getFluidInCamera() { return fluidInCamera; }
}
