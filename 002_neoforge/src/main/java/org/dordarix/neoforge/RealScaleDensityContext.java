package org.dordarix.neoforge;

import java.util.Map;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Sample position plus the compiled samplers of a RealScale density function's children.
 */
final class RealScaleDensityContext {
    private final SamplerContext context;
    private final int x;
    private final int y;
    private final int z;
    private final Map<DensityFunction, DensitySampler> samplers;

    RealScaleDensityContext(SamplerContext context, int x, int y, int z,
                            Map<DensityFunction, DensitySampler> samplers) {
        this.context = context;
        this.x = x;
        this.y = y;
        this.z = z;
        this.samplers = samplers;
    }

    int blockX() { return x; }
    int blockY() { return y; }
    int blockZ() { return z; }

    double compute(DensityFunction function) {
        DensitySampler sampler = samplers.get(function);
        // Lookup is by identity, so only the exact child instances passed to compile are found. An
        // equal but distinct function misses and throws.
        if (sampler == null) throw new IllegalStateException("Uncompiled RealScale density child");
        // Samples at this context's position, not the caller's.
        return sampler.sampleValue(context, x, y, z);
    }

    /**
     * Keeps the sampler context and compiled children and only moves the position, so nearby
     * points reuse the same compiled samplers.
     */
    RealScaleDensityContext at(int x, int y, int z) {
        return new RealScaleDensityContext(context, x, y, z, samplers);
    }
}
