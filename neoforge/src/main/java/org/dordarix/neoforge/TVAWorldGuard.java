/*
 * Static checks a feature can make on its generator context. The first tells whether the chunk
 * generator is noise-based with settings keyed in the realscale namespace. The second also needs a
 * biome source that is a GeoWonders source, or a SkyOceanBiomeSource whose directly wrapped source
 * is one. The public overloads wrap the FeaturePlaceContext in a RealScaleFeatureContext.
 */
package org.dordarix.neoforge;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

public final class TVAWorldGuard {
    private TVAWorldGuard() {}

    /** True when the generator uses noise settings registered in the realscale namespace. */
    public static boolean hasRealScaleGenerator(FeaturePlaceContext<?> context) { return hasRealScaleGenerator(new RealScaleFeatureContext(context)); }
    static boolean hasRealScaleGenerator(RealScaleFeatureContext context) {
        if (context.chunkGenerator() instanceof NoiseBasedChunkGenerator generator) {
            // Settings with no registry key give false.
            return generator.generatorSettings().unwrapKey()
                    .map(key -> "realscale".equals(key.location().getNamespace()))
                    .orElse(false);
        }
        return false;
    }

    /** True for RealScale generators whose biome source is, or sky-wraps, a GeoWonders source. */
    public static boolean hasExperimentalWonders(FeaturePlaceContext<?> context) { return hasExperimentalWonders(new RealScaleFeatureContext(context)); }
    static boolean hasExperimentalWonders(RealScaleFeatureContext context) {
        if (!hasRealScaleGenerator(context)) return false;
        BiomeSource source = context.chunkGenerator().getBiomeSource();
        // containsGeoWonders looks only at the sky source's immediate wrapped source, not at
        // deeper wrappers.
        return source instanceof GeoWondersBiomeSource
                || source instanceof SkyOceanBiomeSource sky && sky.containsGeoWonders();
    }
}
