package org.dordarix.neoforge;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sample position of a RealScale density function, wrapping the host's function context.
 */
final class RealScaleDensityContext {
    private final DensityFunction.FunctionContext context;

    RealScaleDensityContext(DensityFunction.FunctionContext context) {
        this.context = context;
    }

    int blockX() { return context.blockX(); }
    int blockY() { return context.blockY(); }
    int blockZ() { return context.blockZ(); }

    double compute(DensityFunction function) {
        // Samples at this context's position, not the caller's.
        return function.compute(context);
    }

    /**
     * Moves only the position: the new point is a plain SinglePointContext, so it carries none of
     * the wrapped context's chunk caches or blender.
     */
    RealScaleDensityContext at(int x, int y, int z) {
        return new RealScaleDensityContext(new DensityFunction.SinglePointContext(x, y, z));
    }
}
