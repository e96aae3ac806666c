// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (host API); not RealScale code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Anything that moves in a level: position, motion, rotation, box, riders. */
public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private UUID uuid = UUID.randomUUID();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void tick() {
    }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }

    /** Moves the entity to its feet position (x, y, z); the box follows. */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        double half = type.width / 2.0;
        bb = new AABB(x - half, y, z - half, x + half, y + type.height, z + half);
    }

    public AABB getBoundingBox() { return bb; }

    public float getBbHeight() { return type.height; }

    public float getEyeHeight() { return type.eyeHeight; }

    public Vec3 getEyePosition() { return new Vec3(getX(), getY() + getEyeHeight(), getZ()); }

    public final double getEyeY() { return getY() + getEyeHeight(); }

    /** The eyes are in a water block. */
    public boolean isUnderWater() { return level.getFluidState(BlockPos.containing(getEyePosition())).is(FluidTags.WATER); }

    /** The unit vector of a look direction (degrees; yaw 0 faces south, pitch 90 faces down). */
    public final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /** Only living entities turn their heads. */
    public void setYHeadRot(float yHeadRot) {
    }

    public boolean onGround() { return onGround; }

    /** Whether other entities bump into this one (boats do). */
    public boolean canBeCollidedWith() { return false; }

    /** The item a player gets by picking this entity, or null. */
    public ItemStack getPickResult() { return null; }

    public boolean startRiding(Entity vehicle) {
        if (this.vehicle != null || vehicle == this) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    /** Moves by {@code movement} as far as collisions allow, Y first, then X, then Z; a blocked axis stops its motion. */
    public void move(MoverType mover, Vec3 movement) {
        AABB box = getBoundingBox();
        double dy = allowed(box, 0.0, movement.y, 0.0);
        double dx = allowed(box = box.move(0.0, dy, 0.0), movement.x, 0.0, 0.0);
        double dz = allowed(box.move(dx, 0.0, 0.0), 0.0, 0.0, movement.z);
        horizontalCollision = dx != movement.x || dz != movement.z;
        verticalCollision = dy != movement.y;
        onGround = verticalCollision && movement.y < 0.0;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(dx != movement.x ? 0.0 : v.x, verticalCollision ? 0.0 : v.y, dz != movement.z ? 0.0 : v.z);
    }

    /** The part of a one-axis step the box can take without a collision (found by halving). */
    private double allowed(AABB box, double dx, double dy, double dz) {
        double free = 0.0;
        double step = 1.0;
        for (int i = 0; i < 12; i++, step /= 2.0) {
            double t = free + step;
            if (t <= 1.0 && level.noCollision(this, box.move(dx * t, dy * t, dz * t))) free = t;
            if (free == 1.0) break;
        }
        return (dx + dy + dz) * free;
    }
}
