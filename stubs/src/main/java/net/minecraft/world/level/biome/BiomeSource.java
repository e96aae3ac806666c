// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.BiomeSource (host API); not RealScale code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Gives the biome at each quart position. Data names a source by its registered type id. */
public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .<BiomeSource>dispatch(BiomeSource::codec, Function.identity());

    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) {
            possibleBiomes = Collections.unmodifiableSet(collectPossibleBiomes().collect(Collectors.<Holder<Biome>, Set<Holder<Biome>>>toCollection(LinkedHashSet::new)));
        }
        return possibleBiomes;
    }

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
