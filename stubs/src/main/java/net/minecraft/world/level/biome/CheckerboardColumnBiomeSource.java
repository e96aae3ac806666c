// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.CheckerboardColumnBiomeSource (host API); not RealScale code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;

import java.util.List;
import java.util.stream.Stream;

/**
 * {@code minecraft:checkerboard}: square tiles of 2^(scale+2) quarts cycling through the listed
 * biomes by tile x + tile z.
 */
public class CheckerboardColumnBiomeSource extends BiomeSource {
    /**
     * Here biomes must be a list of entries, while Minecraft reads a HolderSet there, so a biome
     * tag or a single id also works.
     */
    public static final MapCodec<CheckerboardColumnBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Biome.CODEC.listOf().fieldOf("biomes").forGetter(s -> s.allowedBiomes),
            Codec.intRange(0, 62).optionalFieldOf("scale", 2).forGetter(s -> s.size)
    ).apply(i, CheckerboardColumnBiomeSource::new));

    private final List<Holder<Biome>> allowedBiomes;
    private final int bitShift;
    private final int size;

    public CheckerboardColumnBiomeSource(List<Holder<Biome>> allowedBiomes, int size) {
        this.allowedBiomes = allowedBiomes;
        this.bitShift = size + 2;
        this.size = size;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() { return CODEC; }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() { return allowedBiomes.stream(); }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return allowedBiomes.get(Math.floorMod((x >> bitShift) + (z >> bitShift), allowedBiomes.size()));
    }
}
