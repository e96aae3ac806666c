// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ClipContext (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another, and which blocks and fluids stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /** Whether the ray stops in this block's cell (block shapes are taken as whole cells). */
    boolean stopsAt(BlockState state, FluidState fluidState) {
        return (block == Block.OUTLINE ? !state.isAir() : state.blocksMotion()) || fluid == Fluid.ANY && !fluidState.isEmpty();
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        ANY
    }
}
