/*
 * Wraps another biome source and replaces some of its results at cave depths with realscale
 * biomes. The codec reads the wrapped source under "source" and takes the biome registry from the
 * registry-aware ops, and the constructor resolves every region except NONE to a registry holder
 * once. getNoiseBiome then asks the wrapped source, reduces its answer to a vanilla path, and lets
 * CaveBiomeRegionMath decide whether to keep it.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Adds subterranean biome identity from the final sampled quart position.
 * Unrecognized surface and ocean results are returned unchanged.
 */
public final class CaveDepthBiomeSource extends BiomeSource {
    /**
     * Only the wrapped source is serialized; the biome getter comes from RegistryOps at decode
     * time, so decoding needs ops that carry registries.
     */
    public static final MapCodec<CaveDepthBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("source").forGetter(CaveDepthBiomeSource::source),
            RegistryOps.retrieveGetter(Registries.BIOME)
    ).apply(i, CaveDepthBiomeSource::new));

    private final BiomeSource source;
    private final Map<CaveBiomeRegionMath.Region, Holder<Biome>> regions;

    private CaveDepthBiomeSource(BiomeSource source, HolderGetter<Biome> biomes) {
        this.source = source;
        var resolved = new EnumMap<CaveBiomeRegionMath.Region, Holder<Biome>>(CaveBiomeRegionMath.Region.class);
        for (var r : CaveBiomeRegionMath.Region.values()) {
            if (r == CaveBiomeRegionMath.Region.NONE) continue;
            String path = switch (r) {
                case DAMP_LIMESTONE -> "damp_limestone_caverns";
                case DEEP_FUNGAL -> "deep_fungal_caverns";
                case DRY_KARST -> "dry_karst_caves";
                case UNDERGROUND_SPRINGS -> "underground_springs";
                case VOLCANIC -> "volcanic_caverns";
                case GLACIAL -> "glacial_subsurface";
                case GLOW_GROTTO -> "glowing_moss_grottos";
                case FOSSIL_CAVES -> "fossil_limestone_caves";
                // Never reached because the loop skips NONE, but the switch must cover every
                // constant.
                case NONE -> throw new IllegalStateException("NONE is never target");
            };
            // getOrThrow makes construction fail if any of the eight realscale biomes is not
            // registered.
            resolved.put(r, biomes.getOrThrow(ResourceKey.create(Registries.BIOME,
                    ResourceLocation.fromNamespaceAndPath("realscale", path))));
        }
        // Every region except NONE has an entry, so lookups for a selected region always find a
        // holder.
        regions = Map.copyOf(resolved);
    }

    private BiomeSource source() { return source; }
    BiomeSource wrappedSource() { return source; }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }

    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops duplicates when the wrapped source already lists realscale biomes.
        return Stream.concat(source.possibleBiomes().stream(), regions.values().stream()).distinct();
    }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler climate) {
        var original = source.getNoiseBiome(x, y, z, climate);
        // Holders from another namespace, or without a key, become the empty string, which select
        // maps to NONE, so those results pass through unchanged.
        String key = original.unwrapKey()
                .map(k -> "minecraft".equals(k.location().getNamespace()) ? k.location().getPath() : "")
                .orElse("");
        var selected = CaveBiomeRegionMath.select(x, y, z, key);
        return selected == CaveBiomeRegionMath.Region.NONE ? original : regions.get(selected);
    }
}
