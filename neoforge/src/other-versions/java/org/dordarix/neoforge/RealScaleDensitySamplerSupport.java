/*
 * Turns a RealScale sample function into a DensitySampler, compiling each distinct non-null child
 * once and handing the resulting samplers to every context the function reads. Volume requests are
 * filled point by point through the same per-block method.
 */
package org.dordarix.neoforge;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

final class RealScaleDensitySamplerSupport {
    private RealScaleDensitySamplerSupport() {}

    static DensitySampler compile(DensityFunction.CompileContext context, DensityFunction[] children, SampleFunction function) {
        // Identity keys compile a child instance used twice only once, while equal but distinct
        // instances each get their own sampler.
        final Map<DensityFunction, DensitySampler> compiled = new IdentityHashMap<>();
        for (final DensityFunction child : children) {
            if (child != null && !compiled.containsKey(child)) compiled.put(child, child.compileSampler(context));
        }
        return new DensitySampler() {
            public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer,
                                     DensityVolume volume) {
                // Delegates to the naive per-point fill, which samples through this sampler.
                DensitySampler.sampleVolumeNaive(context, outputBuffer, volume, this);
            }

            @Override
            public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
                // A fresh context is built for every block, and the double result is narrowed to
                // float.
                return (float)function.sample(new RealScaleDensityContext(context, blockX, blockY, blockZ, compiled));
            }
        };
    }

    @FunctionalInterface
    interface SampleFunction {
        double sample(RealScaleDensityContext ctx);
    }
}
