/*
 * Drives a boat that drops the hovercraft item and, while it has a rider, pushes itself upward.
 * When water is above its block, vertical speed is raised to at least 0.14. When it hits a wall
 * while grounded in water, vertical speed is raised to at least 0.22.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class HovercraftEntity extends Boat {
    public HovercraftEntity(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        // The wood variant is always forced to oak.
        setVariant(Boat.Type.OAK);
    }

    @Override
    public Item getDropItem() { return RealScaleVehicles.HOVERCRAFT_ITEM.get(); }

    @Override
    public void tick() {
        super.tick();
        // Without a rider, the craft behaves exactly like a plain boat.
        if (getFirstPassenger() == null) return;
        BlockPos at = blockPosition();
        // Checks the block above the craft's position, so this applies only when the craft is
        // under the surface.
        boolean submerged = level().getFluidState(at.above()).is(FluidTags.WATER);
        Vec3 v = getDeltaMovement();
        // These are floors, not fixed values: faster upward motion is left alone.
        if (submerged && v.y < 0.14) {
            setDeltaMovement(v.x, 0.14, v.z);
        } else if (horizontalCollision && onGround() && level().getFluidState(at).is(FluidTags.WATER)
                && v.y < 0.22) {
            // Lift the ridden craft over an obstacle it runs into while standing in water.
            setDeltaMovement(v.x, 0.22, v.z);
        }
    }
}
