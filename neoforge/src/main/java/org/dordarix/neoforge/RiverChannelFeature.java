/*
 * Carves river water into river and frozen-river biome columns, only for noise-based generators
 * whose settings key is in the "realscale" namespace and whose path yields a positive grade.
 * placeUnprofiled picks columns from surface heights cached before any change, requires natural
 * ground five blocks deep, then tries in turn a surface channel, a two-column highland reach, a
 * two-column pool with fully solid banks, and finally a channel sunk one or two blocks. Each
 * strategy lays gravel, then water, then water or ice on top for frozen rivers. Helpers read the
 * live level, so blocks written for earlier columns affect the bank checks of later ones.
 */
package org.dordarix.neoforge;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class RiverChannelFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Caps highland reaches per placement call; placeUnprofiled counts successes and stops trying
     * this strategy once eight are made.
     */
    private static final int MAX_HIGHLAND_REACHES = 8;
    /**
     * A two-cell reach has six outer faces (four sides per cell minus the one facing its partner);
     * up to three of them may be neither existing river water nor solid bank.
     */
    private static final int MAX_OPEN_BANK_FACES = 3;

    public RiverChannelFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /**
     * Only these blocks may be dug out or counted as sound ground; any other block, such as water,
     * ice, air or a log, fails the check, which also makes already-carved columns fail.
     */
    private static boolean natural(BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MUD)
                || state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.ANDESITE)
                || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.SNOW_BLOCK);
    }

    /**
     * Thin surface cover that is cleared to air rather than treated as ground; when the heightmap
     * top is one of these, the real ground is the block below it.
     */
    private static boolean removableCover(BlockState state) {
        return state.is(Blocks.SNOW)
                || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.FERN)
                || state.is(Blocks.DEAD_BUSH);
    }

    /**
     * A bank must block movement and not be a fluid, so water or lava next to the channel does not
     * count as a wall.
     */
    private static boolean solidBank(BlockState state) {
        return state.blocksMotion() && !state.is(Blocks.LAVA) && !state.is(Blocks.WATER);
    }

    /**
     * For each horizontal neighbour, checks the two blocks that would sit beside the new water
     * surface and the water below it, at inset and inset+1 below top. A neighbour passes if it
     * already holds river water (water or ice over water) or both blocks are solid banks; a
     * river-biome neighbour must also have its surface within maxGrade of top unless it already
     * holds water. Example: top y=80, inset 1 checks y=79 and y=78; a river neighbour topped at 87
     * with maxGrade 6 fails (difference 7).
     */
    private static boolean enclosedByBanks(WorldGenLevel level, BlockPos top, int inset, int maxGrade) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = top.relative(side);
            BlockState atWaterSurface = level.getBlockState(neighbor.below(inset));
            BlockState atWaterBase = level.getBlockState(neighbor.below(inset + 1));
            boolean existingRiverWater = (atWaterSurface.is(Blocks.WATER) || atWaterSurface.is(Blocks.ICE))
                    && atWaterBase.is(Blocks.WATER);
            if (!existingRiverWater && (!solidBank(atWaterSurface) || !solidBank(atWaterBase))) {
                return false;
            }
            boolean adjacentRiver = level.getBiome(neighbor).is(Biomes.RIVER)
                    || level.getBiome(neighbor).is(Biomes.FROZEN_RIVER);
            if (adjacentRiver) {
                // Reads the live heightmap, minus one to get the topmost block rather than the air
                // above it.
                int nextTop = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, neighbor.getX(), neighbor.getZ()) - 1;
                if (Math.abs(nextTop - top.getY()) > maxGrade && !existingRiverWater) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pairs first with an in-chunk river neighbour whose ground is within min(3, maxGrade) of it,
     * and puts the water one below the lower top. Example: first at 140 and second at 138 give
     * waterY 137, so first is cleared from 140 down to 138 and gets gravel at 135. Returns true at
     * the first neighbour that is carved; if none qualifies, nothing is written.
     */
    private static boolean tryHighlandOverflowReach(
            WorldGenLevel level, ChunkPos chunk, BlockPos first, int floor, int maxGrade) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int x = first.getX() + side.getStepX();
            int z = first.getZ() + side.getStepZ();
            // Neighbours outside the current chunk are skipped, so every read and write stays
            // within the chunk being decorated.
            if (x < chunk.getMinBlockX() || x > chunk.getMaxBlockX()
                    || z < chunk.getMinBlockZ() || z > chunk.getMaxBlockZ())
                continue;
            int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            BlockPos surface = new BlockPos(x, h, z);
            // As in the main scan, a cover block on top shifts the ground one block down.
            BlockPos second = removableCover(level.getBlockState(surface)) ? surface.below() : surface;
            if ((!level.getBiome(second).is(Biomes.RIVER) && !level.getBiome(second).is(Biomes.FROZEN_RIVER))
                    || Math.abs(first.getY() - second.getY()) > Math.min(3, maxGrade)) continue;
            int waterY = Math.min(first.getY(), second.getY()) - 1;
            // Keeps the water above the floor and leaves headroom below the build limit.
            if (waterY <= floor || waterY > level.getMaxBuildHeight() - 7) continue;
            BlockPos[] pair = new BlockPos[] { first, second };
            boolean valid = true;
            for (BlockPos cell : pair) {
                BlockState cap = level.getBlockState(cell.above());
                if (!cap.isAir() && !removableCover(cap)) {
                    valid = false;
                    break;
                }
                // Every block from the cell top to the future gravel layer must be natural, and
                // the block under the gravel too.
                for (int y = cell.getY(); y >= waterY - 2; y--) {
                    if (!natural(level.getBlockState(new BlockPos(cell.getX(), y, cell.getZ())))) {
                        valid = false;
                        break;
                    }
                }
                if (!valid || !natural(level.getBlockState(new BlockPos(cell.getX(), waterY - 3, cell.getZ())))) {
                    valid = false;
                    break;
                }
            }
            if (!valid) continue;
            int openFaces = 0;
            for (BlockPos cell : pair) {
                for (Direction wall : Direction.Plane.HORIZONTAL) {
                    int nx = cell.getX() + wall.getStepX();
                    int nz = cell.getZ() + wall.getStepZ();
                    // Faces between the two cells are skipped because both cells become water.
                    if ((nx == first.getX() && nz == first.getZ()) || (nx == second.getX() && nz == second.getZ())) continue;
                    BlockPos bank = new BlockPos(nx, waterY, nz);
                    BlockState upper = level.getBlockState(bank);
                    BlockState lower = level.getBlockState(bank.below());
                    boolean existingReach = (upper.is(Blocks.WATER) || upper.is(Blocks.ICE))
                            && lower.is(Blocks.WATER);
                    if (!existingReach && (!solidBank(upper) || !solidBank(lower))) openFaces++;
                }
            }
            // Rejects this neighbour only when more than three faces are open; the pool strategy
            // allows none.
            if (openFaces > MAX_OPEN_BANK_FACES) continue;
            for (BlockPos cell : pair) {
                if (removableCover(level.getBlockState(cell.above()))) {
                    level.setBlock(cell.above(), Blocks.AIR.defaultBlockState(), 2);
                }
                // Clears everything above the water level to air before the gravel, water and top
                // layer are written.
                for (int y = cell.getY(); y > waterY; y--) {
                    level.setBlock(new BlockPos(cell.getX(), y, cell.getZ()), Blocks.AIR.defaultBlockState(), 2);
                }
                BlockPos water = new BlockPos(cell.getX(), waterY, cell.getZ());
                level.setBlock(water.below(2), Blocks.GRAVEL.defaultBlockState(), 2);
                level.setBlock(water.below(), Blocks.WATER.defaultBlockState(), 2);
                level.setBlock(water, level.getBiome(cell).is(Biomes.FROZEN_RIVER)
                        ? Blocks.ICE.defaultBlockState()
                        : Blocks.WATER.defaultBlockState(), 2);
            }
            return true;
        }
        return false;
    }

    /**
     * Same pairing as the highland reach but stricter: the height difference limit is min(2,
     * maxGrade), the block under the gravel only needs to block motion, and a single open outer
     * face rejects the neighbour. Runs at any height above the floor.
     */
    private static boolean tryAdjacentSafeRiverPool(
            WorldGenLevel level, ChunkPos chunk, BlockPos first, int floor, int maxGrade) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            int x = first.getX() + side.getStepX();
            int z = first.getZ() + side.getStepZ();
            if (x < chunk.getMinBlockX() || x > chunk.getMaxBlockX()
                    || z < chunk.getMinBlockZ() || z > chunk.getMaxBlockZ()) {
                continue;
            }
            int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            BlockPos cover = new BlockPos(x, surfaceY, z);
            BlockPos second = removableCover(level.getBlockState(cover)) ? cover.below() : cover;
            if (Math.abs(first.getY() - second.getY()) > Math.min(2, maxGrade)
                    || (!level.getBiome(second).is(Biomes.RIVER) && !level.getBiome(second).is(Biomes.FROZEN_RIVER))) {
                continue;
            }
            int waterY = Math.min(first.getY(), second.getY()) - 1;
            if (waterY <= floor || waterY > level.getMaxBuildHeight() - 7) continue;
            BlockPos[] cells = { first, second };
            boolean enclosed = true;
            for (BlockPos cell : cells) {
                BlockState cap = level.getBlockState(cell.above());
                if (!cap.isAir() && !removableCover(cap)) {
                    enclosed = false;
                    break;
                }
                for (int y = cell.getY(); y >= waterY - 2; y--) {
                    if (!natural(level.getBlockState(new BlockPos(cell.getX(), y, cell.getZ())))) {
                        enclosed = false;
                        break;
                    }
                }
                if (!enclosed
                        || !level.getBlockState(new BlockPos(cell.getX(), waterY - 3, cell.getZ()))
                                .blocksMotion()) {
                    enclosed = false;
                    break;
                }
            }
            if (!enclosed) continue;
            for (BlockPos cell : cells) {
                for (Direction wall : Direction.Plane.HORIZONTAL) {
                    int nx = cell.getX() + wall.getStepX();
                    int nz = cell.getZ() + wall.getStepZ();
                    if ((nx == first.getX() && nz == first.getZ()) || (nx == second.getX() && nz == second.getZ())) {
                        continue;
                    }
                    BlockPos bank = new BlockPos(nx, waterY, nz);
                    BlockState upper = level.getBlockState(bank);
                    BlockState lower = level.getBlockState(bank.below());
                    boolean joined = (upper.is(Blocks.WATER) || upper.is(Blocks.ICE))
                            && lower.is(Blocks.WATER);
                    // Any face that is neither existing river water nor two solid bank blocks ends
                    // the check for this neighbour.
                    if (!joined && (!solidBank(upper) || !solidBank(lower))) {
                        enclosed = false;
                        break;
                    }
                }
                if (!enclosed) break;
            }
            if (!enclosed) continue;
            for (BlockPos cell : cells) {
                if (removableCover(level.getBlockState(cell.above()))) {
                    level.setBlock(cell.above(), Blocks.AIR.defaultBlockState(), 2);
                }
                for (int y = cell.getY(); y > waterY; y--) {
                    level.setBlock(new BlockPos(cell.getX(), y, cell.getZ()), Blocks.AIR.defaultBlockState(), 2);
                }
                BlockPos water = new BlockPos(cell.getX(), waterY, cell.getZ());
                level.setBlock(water.below(2), Blocks.GRAVEL.defaultBlockState(), 2);
                level.setBlock(water.below(), Blocks.WATER.defaultBlockState(), 2);
                level.setBlock(water, level.getBiome(cell).is(Biomes.FROZEN_RIVER)
                        ? Blocks.ICE.defaultBlockState()
                        : Blocks.WATER.defaultBlockState(), 2);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps water at the surface: top, top-1 and top-2 become water (top becomes ice when frozen)
     * over gravel at top-3. Returns false without writing when top-3 is at or below the floor or
     * is not natural; the caller has already checked the banks at inset 0.
     */
    private static boolean tryOpenNavigableChannel(
            WorldGenLevel level,
            BlockPos top,
            BlockPos coverPos,
            boolean covered,
            boolean frozen,
            int floor) {
        if (top.getY() - 3 <= floor) return false;
        if (!natural(level.getBlockState(top.below(3)))) return false;

        if (covered) level.setBlock(coverPos, Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(top.below(3), Blocks.GRAVEL.defaultBlockState(), 2);
        level.setBlock(top.below(2), Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(top.below(), Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(top, frozen ? Blocks.ICE.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        return true;
    }

    /**
     * Returns the largest height difference allowed between neighbouring river columns. Paths
     * without the "lab_" prefix get 6; "lab_" paths take the grade from a "_g0", "_g3", "_g6" or
     * "_g9" suffix, e.g. "lab_x_g3" gives 3, and any other "lab_" path gives -1. The caller skips
     * placement for any result of 0 or less.
     */
    private static int riverGradeForWorld(String id) {
        if (!id.startsWith("lab_")) return 6;
        for (int grade : new int[] { 0, 3, 6, 9 }) {
            if (id.endsWith("_g" + grade)) return grade;
        }
        return -1;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With profiling off the work runs directly with no timing overhead.
        if (!WorldgenProfiler.ENABLED) return placeUnprofiled(context);
        long started = WorldgenProfiler.begin();
        try {
            return placeUnprofiled(context);
        } finally {
            // Recorded in finally so the timing is logged even when placement throws.
            WorldgenProfiler.finish(WorldgenProfiler.Section.RIVER, started);
        }
    }

    private boolean placeUnprofiled(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        ChunkGenerator base = context.chunkGenerator();
        // Only noise-based generators with a registered settings key can be checked against the
        // namespace, so any other generator places nothing.
        if (!(base instanceof NoiseBasedChunkGenerator noise)) return false;
        Optional<ResourceKey<NoiseGeneratorSettings>> settingsKey = noise.generatorSettings().unwrapKey();
        if (settingsKey.isEmpty()) return false;
        ResourceLocation id = settingsKey.get().location();
        if (!id.getNamespace().equals("realscale")) return false;
        int maxGrade = riverGradeForWorld(id.getPath());
        if (maxGrade <= 0) return false;

        WorldGenLevel level = context.level();
        ChunkPos chunk = new ChunkPos(context.origin());
        // The floor is the higher of eight above the world bottom and six above sea level; e.g.
        // bottom -64 and sea level 63 give 69. Columns whose ground is at or below it are left
        // alone.
        int floor = Math.max(level.getMinBuildHeight() + 8, noise.getSeaLevel() + 6);
        boolean made = false;
        int highlandReaches = 0;
        // Cache surface heights from original terrain before any modifications
        int[] originalSurface = new int[16 * 16];
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.getMinBlockX() + dx;
                int z = chunk.getMinBlockZ() + dz;
                // Index packs dx into the high four bits and dz into the low four; dx=2, dz=5
                // gives 37.
                originalSurface[(dx << 4) | dz] = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            }
        }

        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                // Uses the cached height, so a column already dug by a neighbour's pair strategy
                // still reports its old top; the natural checks below then reject it, since its
                // top is now air, water or ice.
                int surfaceY = originalSurface[((x - chunk.getMinBlockX()) << 4) | (z - chunk.getMinBlockZ())];
                BlockPos coverPos = new BlockPos(x, surfaceY, z);
                boolean covered = removableCover(level.getBlockState(coverPos));
                int y = covered ? surfaceY - 1 : surfaceY;
                // Leaves room above for the blocks the strategies read and write.
                if (y <= floor || y > level.getMaxBuildHeight() - 6) continue;
                BlockPos top = new BlockPos(x, y, z);
                Holder<Biome> biome = level.getBiome(top);
                boolean frozen = biome.is(Biomes.FROZEN_RIVER);
                if (!frozen && !biome.is(Biomes.RIVER)) continue;

                BlockState surface = level.getBlockState(top);
                BlockState below = level.getBlockState(top.below());
                BlockState bed = level.getBlockState(top.below(2));
                BlockState foundation = level.getBlockState(top.below(3));
                BlockState deepFoundation = level.getBlockState(top.below(4));
                // Requires five natural blocks from top down, enough for the deepest sunk
                // channel's gravel at top-4.
                if (!natural(surface) || !natural(below) || !natural(bed) || !natural(foundation) || !natural(deepFoundation)) {
                    continue;
                }
                BlockState overhead = level.getBlockState(top.above());
                // When covered, the block above top is the cover itself and is allowed; an
                // uncovered column must have only air above it.
                if (!overhead.isAir() && (!covered || !removableCover(overhead))) {
                    continue;
                }
                // The surface-level channel needs banks at its surface, like the sunken ones below.
                if (enclosedByBanks(level, top, 0, maxGrade)
                        && tryOpenNavigableChannel(level, top, coverPos, covered, frozen, floor)) {
                    made = true;
                    continue;
                }
                // Highland reaches are tried only at or above max(128, floor+32), e.g. 128 when
                // the floor is 69, and only until the per-chunk cap is reached.
                if (top.getY() >= Math.max(128, floor + 32) && highlandReaches < MAX_HIGHLAND_REACHES
                        && tryHighlandOverflowReach(level, chunk, top, floor, maxGrade)) {
                    highlandReaches++;
                    made = true;
                    continue;
                }
                if (tryAdjacentSafeRiverPool(level, chunk, top, floor, maxGrade)) {
                    made = true;
                    continue;
                }

                // Sink the channel one or two blocks below the surface where the banks can hold the water.
                int inset = enclosedByBanks(level, top, 1, maxGrade) ? 1 : 0;
                // Depth two puts gravel at top-4, so it also needs top-5 to block motion beneath
                // it and banks checked two blocks down.
                if (inset == 0 && natural(deepFoundation)
                        && level.getBlockState(top.below(5)).blocksMotion()
                        && enclosedByBanks(level, top, 2, maxGrade)) {
                    inset = 2;
                }
                if (inset == 0) continue;
                // The cover must go before top is cleared, or it would be left floating above the
                // air gap.
                if (covered) level.setBlock(coverPos, Blocks.AIR.defaultBlockState(), 2);
                // Example for inset 2: gravel at top-4, water at top-3, water or ice at top-2, and
                // the loop below clears top and top-1 to air.
                level.setBlock(top.below(inset + 2), Blocks.GRAVEL.defaultBlockState(), 2);
                level.setBlock(top.below(inset + 1), Blocks.WATER.defaultBlockState(), 2);
                level.setBlock(top.below(inset), frozen ? Blocks.ICE.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
                for (int airDepth = 0; airDepth < inset; airDepth++) {
                    level.setBlock(top.below(airDepth), Blocks.AIR.defaultBlockState(), 2);
                }
                made = true;
            }
        }
        // True if at least one column was changed by any strategy.
        return made;
    }
}
