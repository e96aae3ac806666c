/*
 * Wraps another biome source and, where two vanilla biomes named by a rule meet, substitutes a
 * transition biome from the realscale namespace. For a quart position, getNoiseBiome returns a
 * cached per-thread result if there is one. Otherwise it samples the wrapped source and leaves
 * low, unkeyed, non-vanilla, water and unlisted biomes as they are. For the rest it scans eight
 * directions for the nearest differing neighbour that forms a ruled pair within that rule's width.
 * Raw samples and final results go into per-thread grids that are wiped whenever a different
 * climate sampler arrives.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** Replaces compatible vanilla boundaries with gradual transition biomes. */
public final class NaturalEcotoneBiomeSource extends BiomeSource {

    /**
     * The wrapped source round-trips under the key "source"; the biome registry getter is supplied
     * by RegistryOps at decode time and is not written out.
     */
    public static final MapCodec<NaturalEcotoneBiomeSource> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    BiomeSource.CODEC.fieldOf("source").forGetter(s -> s.source),
                    RegistryOps.retrieveGetter(Registries.BIOME)
            ).apply(instance, NaturalEcotoneBiomeSource::new));

    /**
     * Comma-separated vanilla biome paths shared by several rules; rule splits each list into a
     * set.
     */
    private static final String FOREST = "forest,birch_forest,old_growth_birch_forest,dark_forest";
    private static final String TAIGA = "taiga,old_growth_pine_taiga,old_growth_spruce_taiga,snowy_taiga";
    private static final String PLAINS = "plains,sunflower_plains";
    private static final String SAVANNA = "savanna,savanna_plateau,windswept_savanna";
    private static final String BADLANDS = "badlands,wooded_badlands,eroded_badlands";
    private static final String PEAKS = "stony_peaks,jagged_peaks,frozen_peaks,windswept_hills,windswept_gravelly_hills";
    private static final String SNOW = "snowy_plains,snowy_slopes,snowy_taiga,ice_spikes";
    private static final String RIVER = "river,frozen_river";

    /**
     * One ecotone contract: a transition biome plus its allowed side sets. The
     * target is the path of the transition biome id in the realscale namespace.
     */
    private record Rule(String target, int widthBlocks, Set<String> left, Set<String> right) {
        /**
         * Order-free: true when either biome is on the left side and the other is on the right.
         */
        boolean matches(String a, String b) {
            return left.contains(a) && right.contains(b) || right.contains(a) && left.contains(b);
        }
    }

    private static Rule rule(String id, int width, String left, String right) {
        // Set.copyOf makes each side immutable and folds any repeated names.
        return new Rule(id, width,
                Set.copyOf(Arrays.asList(left.split(","))),
                Set.copyOf(Arrays.asList(right.split(","))));
    }

    /**
     * Order matters: when several rules cover the same pair, the earlier one wins in
     * RULE_BY_BIOME. Widths are in blocks, and the scan reaches width/8 quarts, about half the
     * width.
     */
    private static final List<Rule> RULES = List.of(
            rule("cherry_oak_woodland", 32, "cherry_grove", "forest"),
            rule("cherry_meadow_fringe", 24, "cherry_grove", "meadow"),
            rule("birch_snowline_scrub", 24, "birch_forest", "snowy_slopes"),
            rule("spruce_snowdrift_edge", 24, "grove", "snowy_slopes"),
            rule("mangrove_freshwater_margin", 16, "mangrove_swamp", "river"),
            rule("coastal_marsh_woodland", 24, "swamp", "beach"),
            rule("dune_pine_woodland", 24, "taiga", "beach"),
            rule("montane_oak_foothills", 32, "forest", "windswept_forest"),
            rule("rocky_savanna_foothills", 32, "savanna", "stony_peaks"),
            rule("badlands_peak_scree", 24, "badlands", "stony_peaks"),
            rule("bamboo_meadow_fringe", 24, "bamboo_jungle", "meadow"),
            rule("snowy_spruce_riverbank", 16, "snowy_taiga", "frozen_river"),
            rule("birch_parkland", 24, "birch_forest,old_growth_birch_forest", PLAINS),
            rule("boreal_parkland", 32, "taiga,old_growth_pine_taiga,old_growth_spruce_taiga", PLAINS),
            rule("peat_bog_taiga", 24, TAIGA, "swamp"),
            rule("seasonal_savanna_wetland", 24, SAVANNA, "swamp"),
            rule("tropical_littoral_forest", 24, "jungle,sparse_jungle", "beach"),
            rule("frost_riparian_banks", 16, "snowy_plains", "frozen_river"),
            rule("montane_spruce_meadow", 24, TAIGA, "meadow"),
            rule("dry_grass_dunes", 32, "desert", PLAINS),
            rule("woodland_meadow", 32, FOREST, "meadow," + PLAINS),
            rule("forest_steppe", 40, FOREST, SAVANNA),
            rule("marshy_woodland", 24, "forest,birch_forest,old_growth_birch_forest", "swamp,mangrove_swamp"),
            rule("semi_arid_scrubland", 48, "desert", SAVANNA),
            rule("subalpine_woodland", 32, TAIGA, PEAKS),
            rule("rocky_alpine_meadow", 24, "meadow", PEAKS),
            rule("snowy_treeline", 24, TAIGA, "snowy_slopes,snowy_taiga"),
            rule("floodplain_margin", 16, PLAINS, RIVER),
            rule("birch_conifer_transition", 32, "birch_forest,old_growth_birch_forest", TAIGA),
            rule("wet_meadow", 24, PLAINS, "swamp"),
            rule("riverine_woodland", 16, FOREST, RIVER),
            rule("heathland", 32, PLAINS, "windswept_hills,windswept_gravelly_hills"),
            rule("shrub_prairie", 32, PLAINS, SAVANNA),
            rule("oasis_fringe", 16, "desert", RIVER),
            rule("badlands_fringe", 32, BADLANDS, PLAINS),
            rule("scree_transition", 32, "stony_peaks", "windswept_gravelly_hills"),
            rule("reed_marsh_edge", 24, "swamp", RIVER),
            rule("lake_woodland_margin", 24, FOREST, "beach"),
            rule("dune_scrub", 32, "beach", SAVANNA),
            rule("coastal_heath", 32, "beach", PLAINS),
            rule("temperate_to_birch", 32, "forest", "birch_forest,old_growth_birch_forest"),
            rule("oak_to_dark_forest", 32, "forest", "dark_forest"),
            rule("taiga_to_tundra", 32, TAIGA, "snowy_plains,ice_spikes"),
            rule("snowfield_margin", 24, "meadow", SNOW),
            rule("mountain_wetland", 24, "meadow", "grove"),
            rule("gravel_shore_fringe", 24, "stony_shore", "taiga,old_growth_pine_taiga,old_growth_spruce_taiga"),
            rule("mangrove_transition", 24, "swamp", "mangrove_swamp"),
            rule("tropical_forest_edge", 32, "jungle,sparse_jungle", PLAINS),
            rule("bamboo_jungle_edge", 24, "bamboo_jungle", "jungle,sparse_jungle"),
            rule("savanna_badlands", 32, SAVANNA, BADLANDS),
            rule("cold_desert_scrub", 24, "desert", "snowy_plains"),
            rule("warm_river_margin", 16, SAVANNA, RIVER),
            rule("pine_oak_mosaic", 32, "forest", TAIGA),
            rule("rocky_plateau_grass", 32, "windswept_hills", "stony_peaks"),
            rule("frost_shrub_tundra", 32, "snowy_plains", "grove"),
            rule("lichen_rockland", 32, "stony_peaks", "snowy_slopes"),
            rule("seasonal_floodforest", 16, "dark_forest", "swamp"),
            rule("meadow_bog_margin", 24, "meadow", "swamp"),
            rule("coastal_dune_meadow", 32, "beach", "meadow"),
            rule("terracotta_scrub", 32, BADLANDS, "desert")
    );

    /**
     * Every biome path on either side of any rule; biomes outside this set skip the neighbour
     * scan.
     */
    private static final Set<String> CANDIDATE_IDS = RULES.stream()
            .flatMap(r -> Stream.concat(r.left().stream(), r.right().stream()))
            .collect(Collectors.toUnmodifiableSet());

    /** Rules indexed by either side; the first rule listed for a pair wins. */
    private static final Map<String, Map<String, Rule>> RULE_BY_BIOME = indexRules();

    private static Map<String, Map<String, Rule>> indexRules() {
        Map<String, Map<String, Rule>> mutable = new HashMap<>();
        for (Rule rule : RULES) {
            for (String a : rule.left()) {
                for (String b : rule.right()) {
                    // Both directions are stored so findPair works whichever biome is current;
                    // putIfAbsent keeps the first rule, so birch_forest beside plains maps to
                    // birch_parkland, not the later woodland_meadow.
                    mutable.computeIfAbsent(a, k -> new HashMap<>()).putIfAbsent(b, rule);
                    mutable.computeIfAbsent(b, k -> new HashMap<>()).putIfAbsent(a, rule);
                }
            }
        }
        Map<String, Map<String, Rule>> immutable = new HashMap<>();
        // Copies the inner and outer maps into unmodifiable ones, so the shared tables cannot
        // change after class load.
        mutable.forEach((id, partners) -> immutable.put(id, Map.copyOf(partners)));
        return Map.copyOf(immutable);
    }

    /** Widest rule width for each possible source biome, bounding its search window. */
    private static final Map<String, Integer> MAX_WIDTH_BY_BIOME = buildWidths();

    private static Map<String, Integer> buildWidths() {
        Map<String, Integer> widths = new HashMap<>();
        for (Rule rule : RULES) {
            // Example: desert appears in rules of width 32, 48, 16, 24 and 32, so its entry is 48
            // and resolveUncached scans 6 quarts from a desert position.
            for (String id : rule.left()) widths.merge(id, rule.widthBlocks(), Math::max);
            for (String id : rule.right()) widths.merge(id, rule.widthBlocks(), Math::max);
        }
        return Map.copyOf(widths);
    }

    private static final int MAX_SEARCH_QUARTS = RULES.stream()
            .mapToInt(r -> r.widthBlocks() / 8).max().orElse(0);

    /**
     * Four axis and four diagonal unit steps in quart x and z.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private final BiomeSource source;

    /**
     * Per-thread grids of raw source biomes and their ecotone resolution,
     * cleared whenever the sampler changes.
     */
    private static final class SamplingCache {
        Climate.Sampler sampler;
        final QuartBiomeResultCache<Holder<Biome>> resolved = new QuartBiomeResultCache<>();
        final QuartBiomeBaseCache<Holder<Biome>> baseBiomes = new QuartBiomeBaseCache<>();

        void prepare(Climate.Sampler nextSampler) {
            // Compared by reference: only a different sampler object clears the grids, since the
            // raw biomes depend on it.
            if (sampler == nextSampler) return;
            sampler = nextSampler;
            baseBiomes.clear();
            resolved.clear();
        }
    }

    /**
     * Each thread gets its own cache, so parallel callers never share grids.
     */
    private final ThreadLocal<SamplingCache> cached = ThreadLocal.withInitial(SamplingCache::new);

    // Only the registered transition biomes, resolved once at construction.
    private final Map<String, Holder<Biome>> transitionBiomes;

    private NaturalEcotoneBiomeSource(BiomeSource source, HolderGetter<Biome> biomes) {
        this.source = source;
        this.transitionBiomes = new HashMap<>();
        // Resolves every rule's target eagerly; getOrThrow fails construction if one is missing
        // from the biome registry, so later lookups in transitionBiomes find a holder.
        for (Rule rule : RULES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("realscale", rule.target());
            this.transitionBiomes.put(rule.target(),
                    biomes.getOrThrow(ResourceKey.create(Registries.BIOME, id)));
        }
    }

    /** Samples the wrapped source, memoized per quart position. */
    private Holder<Biome> sampleBase(int qx, int qy, int qz, Climate.Sampler sampler, SamplingCache cache) {
        // BlockPos.asLong packs the three quart coordinates into one long that serves only as a
        // cache key.
        long key = BlockPos.asLong(qx, qy, qz);
        Holder<Biome> existing = cache.baseBiomes.get(key);
        // false marks a probe of the raw-biome grid; the resolved grid probes with true.
        if (DensityPerfSampler.ENABLED) DensityPerfSampler.ecotoneCacheProbe(false, existing != null);
        if (existing != null) return existing;
        Holder<Biome> found = source.getNoiseBiome(qx, qy, qz, sampler);
        // Every raw sample is kept, including those fetched for neighbour scans, so neighbouring
        // positions reuse them.
        cache.baseBiomes.put(key, found);
        return found;
    }

    /** The complete unwrapped source. */
    private BiomeSource source() {
        return source;
    }

    /** The wrapped source used for base-biome ocean classification. */
    BiomeSource offshoreOceanClassificationSource() {
        return source;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops any transition biome the wrapped source already lists.
        return Stream.concat(source.possibleBiomes().stream(), transitionBiomes.values().stream()).distinct();
    }

    /** Unwraps a biome holder to its vanilla id, or empty if it is modded. */
    private static String vanillaId(Holder<Biome> holder) {
        // Unkeyed holders and non-minecraft namespaces both map to an empty string, which
        // resolveUncached treats as leave unchanged.
        return holder.unwrapKey().map(key -> {
            ResourceLocation id = key.location();
            return "minecraft".equals(id.getNamespace()) ? id.getPath() : "";
        }).orElse("");
    }

    private static boolean protectedWater(String id) {
        // Any id containing "ocean" counts, so every ocean variant is kept as it is.
        return id.contains("ocean") || id.equals("river") || id.equals("frozen_river");
    }

    private static Rule findPair(String a, String b) {
        Map<String, Rule> partners = RULE_BY_BIOME.get(a);
        // null when no rule pairs these two biomes.
        return partners == null ? null : partners.get(b);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
        // With profiling off, the timing wrapper is skipped; otherwise finally records the stage
        // even if resolution throws.
        if (!DensityPerfSampler.ENABLED) return getNoiseBiomeUnprofiled(qx, qy, qz, sampler);
        long t = DensityPerfSampler.begin(DensityPerfSampler.Stage.ECOTONE_BIOME);
        try { return getNoiseBiomeUnprofiled(qx, qy, qz, sampler); }
        finally { DensityPerfSampler.finish(DensityPerfSampler.Stage.ECOTONE_BIOME, t); }
    }

    private Holder<Biome> getNoiseBiomeUnprofiled(int qx, int qy, int qz, Climate.Sampler sampler) {
        SamplingCache cache = cached.get();
        // Must run before any lookup, so results computed under an older sampler are never
        // returned.
        cache.prepare(sampler);
        long key = BlockPos.asLong(qx, qy, qz);
        Holder<Biome> previous = cache.resolved.get(key);
        if (DensityPerfSampler.ENABLED) DensityPerfSampler.ecotoneCacheProbe(true, previous != null);
        if (previous != null) return previous;

        Holder<Biome> result = resolveUncached(qx, qy, qz, sampler, cache);
        // Unchanged originals are cached too, so each position resolves once per sampler and
        // thread.
        cache.resolved.put(key, result);
        return result;
    }

    private Holder<Biome> resolveUncached(int qx, int qy, int qz, Climate.Sampler sampler,
                                          SamplingCache cache) {
        Holder<Biome> original = sampleBase(qx, qy, qz, sampler, cache);
        // Quart y below 12, which is block y below 48, is never transformed.
        if (qy < 12) return original;
        String current = vanillaId(original);
        // Only vanilla, non-water biomes named by some rule can turn into a transition biome.
        if (current.isEmpty() || protectedWater(current) || !CANDIDATE_IDS.contains(current)) {
            return original;
        }

        // Search outward in eight directions up to the widest rule for this
        // biome; a closer matching pair prunes the rest of the scan.
        Holder<Biome> best = original;
        int bestDistance = Integer.MAX_VALUE;
        // Rounds the widest rule width up to whole 8-block units, so 48 gives 6 and 24 gives 3;
        // every candidate has a width, so the default of 0 is not reached here.
        int quarts = (MAX_WIDTH_BY_BIOME.getOrDefault(current, 0) + 7) / 8;
        for (int[] direction : DIRECTIONS) {
            for (int step = 1; step <= quarts; step++) {
                int distance = EcotoneMath.quartDistanceSquared(direction[0], direction[1], step);
                // Ends this direction once its squared quart distance exceeds 16 * quarts² or can
                // no longer beat the best match; on a tie the earlier direction's result is kept.
                if (distance > 16 * quarts * quarts || distance >= bestDistance) break;
                String neighbor = vanillaId(sampleBase(qx + direction[0] * step, qy,
                        qz + direction[1] * step, sampler, cache));
                // A neighbour of the same biome does not end the ray, so the scan keeps stepping
                // outward.
                if (current.equals(neighbor)) continue;
                Rule pair = findPair(current, neighbor);
                // A pair only counts when EcotoneMath places this step inside the rule's width
                // band.
                if (pair != null && EcotoneMath.withinRadialBand(direction[0], direction[1], step,
                        pair.widthBlocks())) {
                    best = transitionBiomes.get(pair.target());
                    bestDistance = distance;
                }
                // The first differing neighbour ends this direction whether it matched or not, so
                // a biome lying beyond another biome is never reached.
                break;
            }
        }
        return best;
    }
}
