// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.Aquifer (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Picks the block for a point of non-solid density: fluid, air, or null for the default block. */
public interface Aquifer {
    BlockState computeSubstance(DensityFunction.FunctionContext context, double substance);

    boolean shouldScheduleFluidUpdate();

    /** Shell: the stand-in does not simulate chunk noise, so it never builds one. */
    class NoiseBasedAquifer implements Aquifer {
        private NoiseBasedAquifer() {
        }

        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
            throw new UnsupportedOperationException("stand-in: noise aquifers are not simulated");
        }

        @Override
        public boolean shouldScheduleFluidUpdate() {
            throw new UnsupportedOperationException("stand-in: noise aquifers are not simulated");
        }
    }
}
