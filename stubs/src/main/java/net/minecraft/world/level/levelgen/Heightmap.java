// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.Heightmap (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.Predicate;

public final class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;
    private static final Predicate<BlockState> MOTION_OR_FLUID = state -> state.blocksMotion() || !state.getFluidState().isEmpty();

    private Heightmap() {}

    /** Which blocks a heightmap counts: its value is one above the highest such block. */
    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR),
        WORLD_SURFACE(NOT_AIR),
        OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(MOTION_OR_FLUID),
        MOTION_BLOCKING_NO_LEAVES(MOTION_OR_FLUID.and(state -> !(state.getBlock() instanceof LeavesBlock)));

        private final Predicate<BlockState> isOpaque;

        /**
         * Minecraft's types also carry a serialization key and usage; this stub keeps only the
         * predicate.
         */
        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
