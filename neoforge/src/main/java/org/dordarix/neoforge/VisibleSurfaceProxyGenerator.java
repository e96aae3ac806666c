package org.dordarix.neoforge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.dordarix.neoforge.client.clipmap.GeometryClipmapLayout;
import org.dordarix.neoforge.client.clipmap.SurfaceFeatureProxyProvider;
import org.dordarix.neoforge.client.clipmap.SurfaceFeatureProxyRegistry;
import org.dordarix.neoforge.client.clipmap.VisibleSurfaceProxy;

public final class VisibleSurfaceProxyGenerator {
    /**
     * The canopy and sky-island loops stop once this count is reached. The registry stage has no
     * such stop, so collect truncates the list at the end.
     */
    private static final int MAX_PROXIES = 4096;
    private static final ResourceKey<Biome> SKY_BLOSSOM_BIOME = ResourceKey.create(
            Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("realscale", "sky_blossom_isles")
    );

    private VisibleSurfaceProxyGenerator() {}

    public static List<VisibleSurfaceProxy> collect(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            GeometryClipmapLayout.Layout layout,
            long worldSeed
    ) {
        // The supplier always returns true, so this overload is never cancelled.
        return collect(generator, randomState, layout, worldSeed, () -> true);
    }

    public static List<VisibleSurfaceProxy> collect(
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            GeometryClipmapLayout.Layout layout,
            long worldSeed,
            BooleanSupplier current
    ) {
        checkCurrent(current);
        DensityFunction terrainDensity = randomState.router().depth();
        BiomeSource biomeSource = generator.getBiomeSource();
        SurfaceFeatureProxyProvider.Context context =
                new SurfaceFeatureProxyProvider.Context(
                        worldSeed,
                        layout,
                        terrainDensity,
                        biomeSource,
                        randomState.sampler(),
                        current
                );
        List<VisibleSurfaceProxy> output = new ArrayList<>();
        // Timing lines are printed only when this JVM system property is set to "true".
        boolean debug = Boolean.getBoolean("realscale.experimental.geometryclipmap.debug");
        long started = System.nanoTime();
        collectCanopyProxies(context, output, current);
        reportStage(debug, "canopies", started, output.size());
        started = System.nanoTime();
        collectSkyIslandProxies(context, biomeSource, output, current);
        reportStage(debug, "sky islands", started, output.size());
        checkCurrent(current);
        started = System.nanoTime();
        SurfaceFeatureProxyRegistry.collect(context, output);
        checkCurrent(current);
        reportStage(debug, "registered exterior providers", started, output.size());
        // Truncation keeps the earliest entries, so canopies take priority over sky islands, and
        // both take priority over registered providers.
        if (output.size() > MAX_PROXIES) {
            return List.copyOf(output.subList(0, MAX_PROXIES));
        }
        return List.copyOf(output);
    }

    private static void collectCanopyProxies(
            SurfaceFeatureProxyProvider.Context context,
            List<VisibleSurfaceProxy> output,
            BooleanSupplier current
    ) {
        for (GeometryClipmapLayout.Level level : context.layout().levels()) {
            // Example: a cell spacing of 4 gives max(64, 32) = 64 blocks, and a spacing of 16
            // gives 128. multiplyExact throws on overflow rather than wrapping.
            long step = Math.max(64L, Math.multiplyExact(level.cellSpacingBlocks(), 8L));
            GeometryClipmapLayout.Bounds outer = level.outerBounds();
            GeometryClipmapLayout.Bounds inner = level.innerBounds();
            // Walks the level's outer bounds with half-open ranges. It skips cells whose corner
            // lies strictly inside the inner bounds, so each level only covers its ring.
            for (long x = outer.minX(); x < outer.maxX(); x += step) {
                for (long z = outer.minZ(); z < outer.maxZ(); z += step) {
                    checkCurrent(current);
                    if (inner.containsStrict(x, z)) {
                        continue;
                    }
                    // Samples at the cell centre. toIntExact throws if the coordinate falls
                    // outside the int range.
                    int blockX = Math.toIntExact(x + step / 2L);
                    int blockZ = Math.toIntExact(z + step / 2L);
                    float surface = context.surfaceHeight(blockX, blockZ);
                    // Any surface below 65 is skipped before biome lookup.
                    if (surface < 65.0F) {
                        continue;
                    }
                    int surfaceY = Math.round(surface);
                    String biome = context.biomePathAt(blockX, surfaceY, blockZ);
                    float chance = treeChance(biome);
                    if (chance <= 0.0F) {
                        continue;
                    }
                    // Each coordinate is multiplied by its own odd constant and XORed with the
                    // seed, then mixed. The same seed and block always give the same hash, so the
                    // canopies are stable between calls.
                    long hash = mix(
                            context.worldSeed()
                                    ^ ((long) blockX * -7046029254386353131L)
                                    ^ ((long) blockZ * -4417276706812531889L)
                    );
                    // The top 53 bits become a double in [0, 1). Example: with a jungle chance of
                    // 0.68, a roll of 0.70 is skipped and 0.50 is kept.
                    double roll = (hash >>> 11) * 0x1.0p-53d;
                    if (roll > chance) {
                        continue;
                    }
                    // Radius is 3 to 6 and height is 8 to 15, each taken from different hash bits.
                    // The last constructor argument is 1 here and 2 for sky islands.
                    float radius = 3.0F + Math.floorMod(hash >>> 7, 4L);
                    float height = 8.0F + Math.floorMod(hash >>> 17, 8L);
                    output.add(new VisibleSurfaceProxy(
                            blockX,
                            surfaceY,
                            blockZ,
                            radius,
                            height,
                            treeColor(biome),
                            1
                    ));
                    if (output.size() >= MAX_PROXIES) {
                        return;
                    }
                }
            }
        }
    }

    private static void collectSkyIslandProxies(
            SurfaceFeatureProxyProvider.Context context,
            BiomeSource biomeSource,
            List<VisibleSurfaceProxy> output,
            BooleanSupplier current
    ) {
        // Sky islands are produced only for a SkyOceanBiomeSource.
        if (!(biomeSource instanceof SkyOceanBiomeSource)) {
            return;
        }
        // Uses the outer bounds of the last level in the list. An empty level list would throw
        // here.
        GeometryClipmapLayout.Bounds bounds = context.layout()
                .levels()
                .get(context.layout().levels().size() - 1)
                .outerBounds();
        int grid = 320;
        // Grid cells are 320 blocks, with one extra cell on each side so that sites anchored
        // outside the bounds can still reach inside. Example: a minX of -1000 gives floorDiv -4,
        // then -5.
        long minCellX = Math.floorDiv(bounds.minX(), grid) - 1L;
        long maxCellX = Math.floorDiv(bounds.maxX(), grid) + 1L;
        long minCellZ = Math.floorDiv(bounds.minZ(), grid) - 1L;
        long maxCellZ = Math.floorDiv(bounds.maxZ(), grid) + 1L;
        Set<Long> emitted = new HashSet<>();
        for (long gx = minCellX; gx <= maxCellX; gx++) {
            for (long gz = minCellZ; gz <= maxCellZ; gz++) {
                checkCurrent(current);
                int referenceX = Math.toIntExact(gx * grid);
                int referenceZ = Math.toIntExact(gz * grid);
                SkyIslandLayout.Site base = SkyIslandLayout.at(referenceX, referenceZ);
                for (int slot = 0; slot < 5; slot++) {
                    checkCurrent(current);
                    SkyIslandLayout.Site site = SkyIslandLayout.satellite(base, slot);
                    // Rejects a site only when its radius-padded extent misses the bounds, with
                    // max edges exclusive.
                    if (site.x() + site.radius() < bounds.minX()
                            || site.x() - site.radius() >= bounds.maxX()
                            || site.z() + site.radius() < bounds.minZ()
                            || site.z() - site.radius() >= bounds.maxZ()) {
                        continue;
                    }
                    // Packs x into the high 32 bits and z into the low 32 bits. The mask stops a
                    // negative z from sign-extending over x. Sites found again from neighbouring
                    // cells are skipped.
                    long key = ((long) site.x() << 32) ^ ((long) site.z() & 0xFFFFFFFFL);
                    if (!emitted.add(key)) {
                        continue;
                    }
                    checkCurrent(current);
                    // The biome is checked at the island's top Y.
                    Holder<Biome> biome = context.biomeAt(site.x(), site.topY(), site.z());
                    if (!biome.is(SKY_BLOSSOM_BIOME)) {
                        continue;
                    }
                    // The proxy sits 16 blocks below the top, with 1.8 times the site radius, a
                    // fixed height of 24 and a fixed colour.
                    output.add(new VisibleSurfaceProxy(
                            site.x(),
                            site.topY() - 16,
                            site.z(),
                            site.radius() * 1.80F,
                            24.0F,
                            0x777D78,
                            2
                    ));
                    if (output.size() >= MAX_PROXIES) {
                        return;
                    }
                }
            }
        }
    }

    private static void reportStage(
            boolean debug,
            String stage,
            long started,
            int count
    ) {
        // Prints the cumulative count since the start of collect and the elapsed milliseconds for
        // this stage only.
        if (debug) {
            System.out.printf(Locale.ROOT,
                    "[RealScale Geometry Clipmap] proxy stage=%s cumulative=%d elapsed=%.1fms%n",
                    stage,
                    count,
                    (System.nanoTime() - started) / 1_000_000.0);
        }
    }

    private static void checkCurrent(BooleanSupplier current) {
        if (!current.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Order matters because names can match several tests. An "old_growth" name containing "taiga"
     * gets 0.56, not 0.40; "mangrove" and "cherry_grove" are tested before "grove". A return of 0.0
     * means no canopy.
     */
    private static float treeChance(String biome) {
        if (biome.contains("jungle")) {
            return 0.68F;
        }
        if (biome.contains("old_growth")) {
            return 0.56F;
        }
        if (biome.contains("swamp") || biome.contains("mangrove")) {
            return 0.30F;
        }
        if (biome.contains("cherry")) {
            return 0.28F;
        }
        if (biome.contains("forest") || biome.contains("taiga") || biome.contains("grove")) {
            return 0.40F;
        }
        return 0.0F;
    }

    /**
     * Cherry is tested first, so its colour wins over any other substring in the same name;
     * "mangrove" is tested before "grove".
     */
    private static int treeColor(String biome) {
        if (biome.contains("cherry")) {
            return 0xD9A0C4;
        }
        if (biome.contains("jungle")) {
            return 0x235A2A;
        }
        if (biome.contains("swamp") || biome.contains("mangrove")) {
            return 0x416447;
        }
        if (biome.contains("taiga") || biome.contains("grove")) {
            return 0x315C42;
        }
        // Default green for "forest", for "old_growth" names without "taiga" or "grove", and for
        // any other name.
        return 0x3F7135;
    }

    /**
     * The SplitMix64 finalizer of xor-shifts and multiplies, which spreads input bits so that
     * neighbouring coordinates give unrelated hashes.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
