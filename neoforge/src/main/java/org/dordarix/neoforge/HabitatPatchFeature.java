/*
 * Scatters small habitat patches during world generation, either moss carpet or pointed dripstone
 * on dry cave floors, or seagrass or a tuff/andesite floor under ocean water. place first checks
 * the generator, then chooses the cave or ocean path from kind. Cave patches re-anchor the origin
 * to a nearby dry floor through nearbyCaveFloor, which feeds dryCaveFloor to HabitatFloorSearch as
 * its per-y test. The patch then walks a disc of 21 cells around the anchor, skipping about a
 * quarter of them at random, and reports success only if it changed at least one block.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class HabitatPatchFeature extends Feature<NoneFeatureConfiguration> {
    public enum Kind { CAVE_MOSS, CAVE_DRIPSTONE, OCEAN_SEAGRASS, OCEAN_STONE }

    private final Kind kind;
    private static final int CAVE_SCAN_RADIUS_Y = 18;
    private static final int HIGHLAND_SCAN_RADIUS_Y = 40;
    private static final int MIN_ROOF_DEPTH = 20;

    public HabitatPatchFeature(Kind kind) { super(NoneFeatureConfiguration.CODEC); this.kind = kind; }

    /**
     * Accepted floor materials differ by patch: dripstone patches also accept calcite, while moss
     * patches also accept an existing moss block.
     */
    private static boolean caveSupport(BlockState state, boolean requireDripstone) {
        if (requireDripstone) {
            return state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.STONE)
                    || state.is(Blocks.DEEPSLATE) || state.is(Blocks.CALCITE) || state.is(Blocks.TUFF);
        }
        return state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF)
                || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.MOSS_BLOCK);
    }

    /**
     * The tested position is where the plant would go, so it and the block above must be air with
     * no fluid, and the block beneath must be a supported material.
     */
    private static boolean dryCaveFloor(WorldGenLevel w, BlockPos pos, boolean requireDripstone) {
        return w.getBlockState(pos).isAir() && w.getBlockState(pos.above()).isAir()
                && w.getFluidState(pos).isEmpty() && w.getFluidState(pos.above()).isEmpty()
                && caveSupport(w.getBlockState(pos.below()), requireDripstone);
    }

    private static BlockPos nearbyCaveFloor(WorldGenLevel w, BlockPos origin, boolean dripstone) {
        // The scan range is bounded below by three blocks above the world bottom and by y=-40,
        // whichever is higher; for example, a minimum build height of -64 gives -40.
        int min = Math.max(w.getMinBuildHeight() + 3, -40);
        int surface = w.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ()) - 1;
        // Keeps at least MIN_ROOF_DEPTH blocks between the floor and the generated surface: a
        // surface heightmap of 101 gives surface 100 and a ceiling of 80.
        int max = Math.min(Math.min(w.getMaxBuildHeight() - 3, 1920), surface - MIN_ROOF_DEPTH);
        // Returns null when the column is too shallow to hold any floor under that roof depth.
        if (max < min) return null;
        // Origins above y=60 get the wider 40-block scan radius, and lower origins get 18.
        int search = origin.getY() > 60 ? HIGHLAND_SCAN_RADIUS_Y : CAVE_SCAN_RADIUS_Y;
        int resultY = HabitatFloorSearch.nearest(origin.getY(), min, max, search,
                y -> dryCaveFloor(w, new BlockPos(origin.getX(), y, origin.getZ()), dripstone));
        // NOT_FOUND from the search means no floor was found in range.
        return resultY == HabitatFloorSearch.NOT_FOUND ? null : new BlockPos(origin.getX(), resultY, origin.getZ());
    }

    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!TVAWorldGuard.hasRealScaleGenerator(context)) return false;
        WorldGenLevel w = context.level(); BlockPos start = context.origin();
        boolean cave = kind == Kind.CAVE_MOSS || kind == Kind.CAVE_DRIPSTONE;
        if (!cave && !(context.chunkGenerator().getBiomeSource() instanceof SkyOceanBiomeSource)) return false;

        if (cave) {
            // Vanilla's own feature placer supplies arbitrary in-chunk origins; keep cave habitats
            // attached to real earth within a small, bounded search radius.
            if (start.getY() > 1920 || start.getY() < w.getMinBuildHeight() + 3) return false;
            start = nearbyCaveFloor(w, start, kind == Kind.CAVE_DRIPSTONE);
            if (start == null) return false;
        } else if (start.getY() >= context.chunkGenerator().getSeaLevel() - 3) return false;

        int changed = 0;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // dx*dx+dz*dz<=5 keeps a 5x5 square minus its four corners, and nextInt(4)==0 drops
            // about one cell in four so patches look ragged.
            if (dx*dx + dz*dz > 5 || context.random().nextInt(4) == 0) continue;
            BlockPos p = start.offset(dx, 0, dz);
            if (cave) {
                BlockPos target = null;
                boolean dripstone = kind == Kind.CAVE_DRIPSTONE;
                // Allow at most one block of local seed jitter; do not hop unrelated floors.
                for (int step : new int[]{0, 1, -1}) {
                    BlockPos trial = p.above(step);
                    if (dryCaveFloor(w, trial, dripstone)) { target = trial; break; }
                }
                if (target == null) continue;
                BlockState plant = dripstone
                        ? Blocks.POINTED_DRIPSTONE.defaultBlockState()
                        : Blocks.MOSS_CARPET.defaultBlockState();
                // The plant's own survival rule gets the final say, so a spot that passes
                // dryCaveFloor can still be skipped.
                if (!plant.canSurvive(w, target)) continue;
                // Flag 2 sends the change to clients without notifying neighbouring blocks.
                w.setBlock(target, plant, 2);
                changed++;
            } else {
                // Both the cell and the one above must hold water fluid, so the patch stays at
                // least two blocks deep.
                if (!w.getFluidState(p).is(FluidTags.WATER) || !w.getFluidState(p.above()).is(FluidTags.WATER)) continue;
                BlockState floor = w.getBlockState(p.below());
                if (!(floor.is(Blocks.SAND) || floor.is(Blocks.GRAVEL) || floor.is(Blocks.CLAY)
                        || floor.is(Blocks.DIRT))) continue;
                if (kind == Kind.OCEAN_SEAGRASS) {
                    // Needs an actual water block here, which excludes waterlogged blocks that
                    // only report water fluid.
                    if (!w.getBlockState(p).is(Blocks.WATER)) continue;
                    BlockState seagrass = Blocks.SEAGRASS.defaultBlockState();
                    if (!seagrass.canSurvive(w, p)) continue;
                    w.setBlock(p, seagrass, 2);
                } else {
                    BlockState rock = context.random().nextBoolean()
                            ? Blocks.TUFF.defaultBlockState()
                            : Blocks.ANDESITE.defaultBlockState();
                    // OCEAN_STONE swaps the sediment floor itself for tuff or andesite, a coin
                    // flip per cell, and leaves the water above it as it is.
                    w.setBlock(p.below(), rock, 2);
                }
                changed++;
            }
        }
        return changed > 0;
    }
}
