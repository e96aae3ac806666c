// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (host API); not RealScale code.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the frame is seen from, and the fluid the eye is in. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private FogType fluidInCamera = FogType.NONE;

    /** Stand-in: first person only, at the entity's eye and view rotation, without interpolation. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition());
    }

    /** Yaw 0 looks along +Z, yaw 90 along -X; positive pitch looks down. */
    protected void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0.0F);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }

    public Quaternionf rotation() { return rotation; }

    public FogType getFluidInCamera() { return fluidInCamera; }
}
