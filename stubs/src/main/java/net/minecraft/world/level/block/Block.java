// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block (host API); not RealScale code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block type. Stand-in behaviour: its collision shape reduced to a {@link Shape}, whether it is
 * opaque, the fluid it holds, its survival rule and its state properties with their defaults.
 */
public class Block {
    public static final int UPDATE_CLIENTS = 2;

    /** AIR; NONE: no collision; PARTIAL: a thin shape; SOLID: solid, full top face, lower collision (mud); FULL: a cube. */
    public enum Shape { AIR, NONE, PARTIAL, SOLID, FULL }

    /** Whether a state of this block can stay at a position. */
    @FunctionalInterface
    public interface Survival {
        Survival ALWAYS = (state, level, pos) -> true;

        boolean test(BlockState state, LevelReader level, BlockPos pos);
    }

    private final Shape shape;
    private final boolean opaque;
    private final Fluid fluid;
    private final Survival survival;
    private final BlockState defaultState;

    Block(Shape shape, boolean opaque, Fluid fluid, Survival survival, Object... propertyDefaults) {
        this.shape = shape;
        this.opaque = opaque;
        this.fluid = fluid;
        this.survival = survival;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (int i = 0; i < propertyDefaults.length; i += 2) {
            values.put((Property<?>) propertyDefaults[i], (Comparable<?>) propertyDefaults[i + 1]);
        }
        this.defaultState = BlockState.of(this, values);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public Shape shape() { return shape; }

    public boolean isOpaque() { return opaque; }

    public FluidState getFluidState(BlockState state) { return (fluid == null ? Fluids.EMPTY : fluid).defaultFluidState(); }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return survival.test(state, level, pos); }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
