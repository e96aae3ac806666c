// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.vehicle.Boat (host API); not RealScale code.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A boat: it falls in air, floats up to the surface in water, slows by friction and moves with
 * collisions. Paddling from the rider's input is not modelled.
 */
public class Boat extends Entity {
    private Type variant = Type.OAK;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public void setVariant(Type variant) { this.variant = variant; }

    /** The item the boat drops when broken, and that picking it gives. */
    public Item getDropItem() { return Items.OAK_BOAT; }

    @Override
    public ItemStack getPickResult() { return new ItemStack(getDropItem()); }

    @Override
    public boolean canBeCollidedWith() { return true; }

    @Override
    public void tick() {
        super.tick();
        BlockPos at = blockPosition();
        Vec3 v = getDeltaMovement();
        double y = v.y - 0.04;
        double friction = 0.9;
        if (level().getFluidState(at.above()).is(FluidTags.WATER)) {
            // Under water: it rises slowly against a strong drag.
            y = v.y + 0.01;
            friction = 0.45;
        } else if (level().getFluidState(at).is(FluidTags.WATER)) {
            // Afloat: buoyancy grows with how deep the hull sits below the water block's top.
            double depth = (at.getY() + 1.0 - getY()) / getBbHeight();
            if (depth > 0.0) y = (y + depth * 0.0615) * 0.75;
        } else if (onGround()) {
            friction = 0.45;
        }
        setDeltaMovement(v.x * friction, y, v.z * friction);
        move(MoverType.SELF, getDeltaMovement());
    }

    public enum Type {
        OAK
    }
}
