/*
 * Wraps another biome source and returns the sky blossom isles biome for points inside an island's
 * volume above isolated deep ocean. Points outside the island Y band, or far from the nearest base
 * site, go straight to the wrapped source. Otherwise the slots are tested in order, and the
 * isolation tier is computed at the first slot that contains the point. The tier then caps how
 * many slots may count. The tier comes from the unwrapped source's vanilla biome paths and is
 * cached per grid cell in a per-thread cache, which is cleared when the sampler instance changes.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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

public final class SkyOceanBiomeSource extends BiomeSource {
    /**
     * Only the wrapped source is written out; the biome getter comes from the registry ops while
     * decoding.
     */
    public static final MapCodec<SkyOceanBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("source").forGetter(SkyOceanBiomeSource::source),
            RegistryOps.retrieveGetter(Registries.BIOME)
    ).apply(i, SkyOceanBiomeSource::new));

    private final BiomeSource source;
    private final BiomeSource oceanClassificationSource;
    private final Holder<Biome> blossomIsle;

    private static final class EligibilityCache {
        Climate.Sampler sampler;
        final SkyIslandSiteCache sites = new SkyIslandSiteCache();

        /**
         * The comparison is by reference: a new sampler instance clears the sites, because the
         * cached tiers were computed with the old one.
         */
        void prepare(Climate.Sampler next) {
            if (sampler == next) return;
            sampler = next;
            sites.clear();
        }
    }

    /**
     * Each thread gets its own unsynchronized site cache and sampler reference.
     */
    private final ThreadLocal<EligibilityCache> cache = ThreadLocal.withInitial(EligibilityCache::new);

    /** Strips known wrapper sources so ocean classification reads the underlying biomes. */
    private static BiomeSource unwrapOceanClassificationSource(BiomeSource candidate) {
        // The unwrapping recurses, so any nesting of these three wrappers is peeled down to the
        // first source that is none of them.
        if (candidate instanceof NaturalEcotoneBiomeSource eco) {
            return unwrapOceanClassificationSource(eco.offshoreOceanClassificationSource());
        }
        if (candidate instanceof GeoWondersBiomeSource wonders) {
            return unwrapOceanClassificationSource(wonders.wrappedSource());
        }
        if (candidate instanceof CaveDepthBiomeSource cave) {
            return unwrapOceanClassificationSource(cave.wrappedSource());
        }
        return candidate;
    }

    private SkyOceanBiomeSource(BiomeSource source, HolderGetter<Biome> biomes) {
        this.source = source;
        this.oceanClassificationSource = unwrapOceanClassificationSource(source);
        this.blossomIsle = biomes.getOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("realscale", "sky_blossom_isles")));
    }

    private BiomeSource source() { return source; }

    /** Whether the wrapped source is a GeoWonders source. */
    public boolean containsGeoWonders() { return source instanceof GeoWondersBiomeSource; }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }

    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops the isle biome if the wrapped source already lists it.
        return Stream.concat(source.possibleBiomes().stream(), Stream.of(blossomIsle)).distinct();
    }

    private String underlying(int x, int z, Climate.Sampler sampler) {
        // Ocean classification samples the column at a fixed quart Y of 16; only vanilla biome paths count.
        return oceanClassificationSource.getNoiseBiome(Math.floorDiv(x, 4), 16, Math.floorDiv(z, 4), sampler)
                .unwrapKey().map(key -> {
                    ResourceLocation id = key.location();
                    // Non-vanilla biomes map to "", which passes neither ocean test and so counts
                    // as land.
                    return "minecraft".equals(id.getNamespace()) ? id.getPath() : "";
                }).orElse("");
    }

    private int isolationTier(SkyIslandSiteCache.Entry site, Climate.Sampler sampler) {
        // A cached 0 also returns here, so ineligible sites are not probed again.
        if (site.tier >= 0) return site.tier;
        // deep means a path like deep_cold_ocean (starts with deep_ and ends with ocean); ocean is
        // any path ending in ocean.
        int value = SkyIslandLayout.oceanTier(site.base(),
                (x, z) -> { String id = underlying(x, z, sampler); return id.startsWith("deep_") && id.endsWith("ocean"); },
                (x, z) -> underlying(x, z, sampler).endsWith("ocean"));
        site.tier = value;
        return value;
    }

    @Override public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        if (!DensityPerfSampler.ENABLED) return getNoiseBiomeUnprofiled(quartX, quartY, quartZ, sampler);
        long start = DensityPerfSampler.begin(DensityPerfSampler.Stage.SKY_BIOME);
        try {
            return getNoiseBiomeUnprofiled(quartX, quartY, quartZ, sampler);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.SKY_BIOME, start);
        }
    }

    private Holder<Biome> getNoiseBiomeUnprofiled(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Quart to block coordinates: quartY 42 gives y 168, which lies inside the 167..214 band.
        int y = quartY * 4;
        if (y < SkyIslandLayout.MIN_BIOME_Y || y > SkyIslandLayout.MAX_BIOME_Y) return source.getNoiseBiome(quartX, quartY, quartZ, sampler);
        int x = quartX * 4, z = quartZ * 4;
        EligibilityCache state = cache.get();
        state.prepare(sampler);
        SkyIslandSiteCache.Entry site = state.sites.at(x, z);
        SkyIslandLayout.Site base = site.base();
        // A cheap box test around the base site before any per-slot work.
        if (!SkyIslandLayout.mayIntersectIslands(base, x, z)) return source.getNoiseBiome(quartX, quartY, quartZ, sampler);
        // eligibleSlots starts at SLOTS so every slot's shape is tested until the first hit; for
        // example, tier 2 then narrows it to 3, and hits in slots 3 and 4 fall through.
        int tier = -1, eligibleSlots = SkyIslandLayout.SLOTS;
        for (int slot = 0; slot < eligibleSlots; slot++) {
            SkyIslandLayout.Site island = site.satellite(slot);
            if (!SkyIslandLayout.insideBiome(island, x, y, z)) continue;
            // The tier is computed at most once per call, and only when the point lies in some
            // island, because probing samples many points.
            if (tier < 0) { tier = isolationTier(site, sampler); eligibleSlots = SkyIslandLayout.countForTier(tier); }
            if (slot >= eligibleSlots) continue;
            return blossomIsle;
        }
        return source.getNoiseBiome(quartX, quartY, quartZ, sampler);
    }
}
