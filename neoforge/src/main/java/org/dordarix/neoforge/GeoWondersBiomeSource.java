/*
 * A biome source that wraps another one and forwards every query to it unchanged. The codec stores
 * the wrapped source under the field "source", and the private constructor means instances come
 * only from decoding.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class GeoWondersBiomeSource extends BiomeSource {
    public static final MapCodec<GeoWondersBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(BiomeSource.CODEC.fieldOf("source").forGetter(GeoWondersBiomeSource::source))
                    .apply(i, GeoWondersBiomeSource::new));

    private final BiomeSource source;

    private GeoWondersBiomeSource(BiomeSource source) {
        this.source = source;
    }

    private BiomeSource source() {
        return source;
    }

    /**
     * Package-level access to the wrapped source, used alongside the private getter that the codec
     * needs.
     */
    BiomeSource wrappedSource() {
        return source;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Reports exactly the wrapped source's biomes, so nothing extra is added here.
        return source.possibleBiomes().stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Delegates directly, so biome placement is the same as the wrapped source at every
        // coordinate.
        return source.getNoiseBiome(x, y, z, sampler);
    }
}
