/*
 * Places floating meadow islands chunk by chunk during feature decoration, and does so only when
 * the chunk generator's biome source is a SkyOceanBiomeSource. For each of the 3x3 layout grid
 * cells around the chunk, placeUnprofiled expands the base site into its satellites. It passes
 * every island whose bounding square touches the chunk to placeIsland, which writes only the
 * blocks that fall inside the current chunk. Each column's surface height and depth come from its
 * squared distance to the island centre. The result is true if any island block was written.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Generates floating meadow islands inside the sky blossom isles biome. */
public final class SkyIslandFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Must name the same biome that SkyOceanBiomeSource returns for island volumes, because
     * placeIsland places nothing where this key is absent.
     */
    private static final ResourceKey<Biome> SKY = ResourceKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("realscale", "sky_blossom_isles"));

    public SkyIslandFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With profiling off, the timing calls are skipped entirely; otherwise the finally block
        // records the time even if placement throws.
        if (!WorldgenProfiler.ENABLED) return placeUnprofiled(context);
        long started = WorldgenProfiler.begin();
        try {
            return placeUnprofiled(context);
        } finally {
            WorldgenProfiler.finish(WorldgenProfiler.Section.SKY_ISLAND, started);
        }
    }

    private boolean placeUnprofiled(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!(context.chunkGenerator().getBiomeSource() instanceof SkyOceanBiomeSource)) return false;
        WorldGenLevel world = context.level();
        BlockPos origin = context.origin();
        // floorDiv keeps negative coordinates correct: block x -1 is in chunk -1, not chunk 0.
        int chunkX = Math.floorDiv(origin.getX(), 16);
        int chunkZ = Math.floorDiv(origin.getZ(), 16);
        boolean any = false;
        // Sampling SkyIslandLayout.at at the chunk centre plus and minus GRID reaches the
        // neighbouring cells, so an island based in an adjacent cell that reaches into this chunk
        // is still found.
        int referenceX = chunkX * 16 + 8, referenceZ = chunkZ * 16 + 8;
        for (int gx = -1; gx <= 1; gx++) for (int gz = -1; gz <= 1; gz++) {
            SkyIslandLayout.Site base = SkyIslandLayout.at(referenceX + gx * SkyIslandLayout.GRID, referenceZ + gz * SkyIslandLayout.GRID);
            for (int slot = 0; slot < SkyIslandLayout.SLOTS; slot++) {
                SkyIslandLayout.Site island = SkyIslandLayout.satellite(base, slot);
                int r = island.radius();
                // This bounding-square test uses the chunk's inclusive block range
                // chunkX*16..chunkX*16+15; for example, in chunk 0 an island at x 20 with radius 3
                // starts at 17 >= 16 and is skipped.
                if (island.x() + r < chunkX * 16 || island.x() - r >= chunkX * 16 + 16
                        || island.z() + r < chunkZ * 16 || island.z() - r >= chunkZ * 16 + 16) continue;
                // The |= keeps the result true once any island has placed, even if later islands
                // place nothing.
                any |= placeIsland(world, island, chunkX, chunkZ);
            }
        }
        return any;
    }

    private static boolean placeIsland(WorldGenLevel world, SkyIslandLayout.Site site, int chunkX, int chunkZ) {
        // Rejects sites whose column, flowers and centre beacon would come too close to the top or
        // bottom build limits.
        if (site.topY() + 4 >= world.getMaxBuildHeight() || site.topY() - 17 <= world.getMinBuildHeight()) return false;
        // Clamps the centre into this chunk so the biome is sampled at the island's nearest point
        // here; a centre at x 40 seen from chunk 0 gives localX 15.
        int localX = Math.max(chunkX * 16, Math.min(site.x(), chunkX * 16 + 15));
        int localZ = Math.max(chunkZ * 16, Math.min(site.z(), chunkZ * 16 + 15));
        if (!world.getBiome(new BlockPos(localX, site.topY(), localZ)).is(SKY)) return false;
        int r = site.radius();
        boolean placed = false;
        // Only iterate the part of the island's disc that falls inside this chunk.
        int minDx = Math.max(-r, chunkX * 16 - site.x()), maxDx = Math.min(r, chunkX * 16 + 15 - site.x());
        int minDz = Math.max(-r, chunkZ * 16 - site.z()), maxDz = Math.min(r, chunkZ * 16 + 15 - site.z());
        for (int dx = minDx; dx <= maxDx; dx++) for (int dz = minDz; dz <= maxDz; dz++) {
            // ratio is 0 at the centre and 1 on the rim, and the corners of the square go above 1
            // and are skipped; ratio 0.5 gives top topY-1 and thickness 5, so six blocks from
            // top-5 to top.
            double ratio = (double) (dx * dx + dz * dz) / (r * r);
            if (ratio > 1) continue;
            int top = surface(site, dx, dz, ratio);
            int thickness = thickness(ratio);
            int x = site.x() + dx, z = site.z() + dz;
            // Check the whole column before placing anything: only air or existing island blocks
            // may be overwritten, and any fluid blocks the column.
            boolean clear = true;
            for (int y = top - thickness; y <= top; y++) {
                BlockPos check = new BlockPos(x, y, z);
                BlockState existing = world.getBlockState(check);
                if (!existing.isAir() && !isIslandMaterial(existing)) { clear = false; break; }
                if (!world.getFluidState(check).isEmpty()) { clear = false; break; }
            }
            // The block above the top must be air or an island flower or beacon block, and it must
            // hold no fluid, so a column that sits under earlier decoration can still be written.
            BlockPos above = new BlockPos(x, top + 1, z);
            BlockState overhead = world.getBlockState(above);
            if (!overhead.isAir() && !isIslandDecoration(overhead)) clear = false;
            if (!world.getFluidState(above).isEmpty()) clear = false;
            if (!clear) continue;
            for (int y = top - thickness; y <= top; y++) {
                int depth = top - y;
                // Layers by depth: grass on top, or moss where ratio < 0.65 and (dx*17+dz*11)&7 is
                // 0; dirt at depths 1 and 2; stone below, with end stone at depth 6 and more where
                // (dx*7+dz*13)&3 is 0. The & binds after +, and the centre column (0&7) is always
                // moss.
                BlockState state = depth == 0
                        ? (ratio < 0.65 && (dx * 17 + dz * 11 & 7) == 0 ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState())
                        : depth <= 2 ? Blocks.DIRT.defaultBlockState()
                        : depth >= 6 && (dx * 7 + dz * 13 & 3) == 0 ? Blocks.END_STONE.defaultBlockState() : Blocks.STONE.defaultBlockState();
                // Only UPDATE_CLIENTS is passed, so clients are told of the change without
                // neighbour block updates.
                world.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
                placed = true;
            }
            // Flowers are tried only on columns just written in the inner part of the disc, about
            // one in sixteen by the world-coordinate pattern, and are set only where canSurvive
            // accepts the spot.
            if (ratio < 0.70 && ((x * 31 ^ z * 17) & 15) == 3) {
                BlockPos flower = new BlockPos(x, top + 1, z);
                BlockState plant = ((x ^ z) & 1) == 0 ? Blocks.ALLIUM.defaultBlockState() : Blocks.BLUE_ORCHID.defaultBlockState();
                if (plant.canSurvive(world, flower)) world.setBlock(flower, plant, Block.UPDATE_CLIENTS);
            }
        }
        // surface at ratio 0 is topY, so the beacon sits one block above the centre. Only the
        // chunk that holds the centre places it, and only when that chunk wrote blocks and the
        // spot is air over island material, which keeps a second pass from stacking another.
        BlockPos beacon = new BlockPos(site.x(), surface(site, 0, 0, 0) + 1, site.z());
        if (placed && Math.floorDiv(beacon.getX(), 16) == chunkX && Math.floorDiv(beacon.getZ(), 16) == chunkZ
                && world.getBlockState(beacon).isAir() && isIslandMaterial(world.getBlockState(beacon.below()))) {
            world.setBlock(beacon, Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            world.setBlock(beacon.above(), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // True only if some column was written here; flowers or the beacon alone never make it
        // true.
        return placed;
    }

    /**
     * The solid blocks a column may overwrite, and the blocks accepted under the beacon.
     */
    private static boolean isIslandMaterial(BlockState state) {
        return state.is(Blocks.STONE) || state.is(Blocks.END_STONE) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MOSS_BLOCK);
    }

    /**
     * The blocks allowed to sit directly above a column's top.
     */
    private static boolean isIslandDecoration(BlockState state) {
        return state.is(Blocks.AMETHYST_BLOCK) || state.is(Blocks.SEA_LANTERN)
                || state.is(Blocks.ALLIUM) || state.is(Blocks.BLUE_ORCHID);
    }

    /**
     * Only ratio is used: floor(3*ratio) lowers the surface by 0 at the centre and by up to 3 at
     * the rim, where ratio is exactly 1.
     */
    private static int surface(SkyIslandLayout.Site site, int dx, int dz, double ratio) {
        return site.topY() - (int) Math.floor(3.0 * ratio);
    }

    /**
     * Thickness is 8 at the centre (ratio 0) and falls to 2 near the rim; ratio 0.9 gives 2 +
     * floor(0.6) = 2.
     */
    private static int thickness(double ratio) {
        return 2 + (int) Math.floor(6.0 * (1.0 - ratio));
    }
}
