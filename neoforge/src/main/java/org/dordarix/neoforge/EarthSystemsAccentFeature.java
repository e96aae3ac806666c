/*
 * Places one accent block on a dry air cell that has air above it and a dry, full-collision floor
 * below it. The block depends on the Kind and on the floor block, and some kinds also require a
 * biome temperature or height range. When experimental wonders are on, SALT_PLAYA, ALLUVIAL_FAN
 * and COLD_DESERT also scatter a small patch around the accent at the same Y, clipped to the
 * origin's chunk. The return value is true only if the accent itself was set.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class EarthSystemsAccentFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The Kind is fixed per instance at construction and picks both the accepted floor blocks and
     * the block placed.
     */
    public enum Kind { COLD_DESERT, ROCKY_PLATEAU, SALT_PLAYA, CLOUD_FOREST, ALLUVIAL_FAN, VOLCANIC_HIGHLAND, BADLANDS, YARDANG, KARST, GLACIAL, WETLAND, ASH_FIELD }
    private final Kind kind;
    public EarthSystemsAccentFeature(Kind kind) { super(NoneFeatureConfiguration.CODEC); this.kind = kind; }

    @Override
    public boolean place(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!TVAWorldGuard.hasRealScaleGenerator(context)) return false;
        WorldGenLevel level = context.level(); BlockPos pos = context.origin();
        // Keeps a three-block margin from the build limits; with a minimum build height of -64,
        // the origin must be at Y -60 or higher.
        if (pos.getY() <= level.getMinBuildHeight() + 3 || pos.getY() >= level.getMaxBuildHeight() - 3) return false;
        if (!level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty() || !level.getBlockState(pos.above()).isAir()) return false;
        BlockPos below = pos.below(); BlockState floor = level.getBlockState(below);
        if (!level.getFluidState(below).isEmpty() || !floor.isCollisionShapeFullBlock(level, below)) return false;
        // The temperature bounds are inclusive: COLD_DESERT passes at exactly 0.35, GLACIAL at
        // 0.25 or below, and CLOUD_FOREST at 0.25 or above. SALT_PLAYA additionally rejects Y
        // above 210.
        float temp = level.getBiome(pos).value().getBaseTemperature();
        if (kind == Kind.COLD_DESERT && temp > .35F) return false;
        if (kind == Kind.GLACIAL && temp > .25F) return false;
        if (kind == Kind.CLOUD_FOREST && temp < .25F) return false;
        if (kind == Kind.SALT_PLAYA && pos.getY() > 210) return false;
        // Yields null when the floor is not in the kind's list, which aborts placement.
        // VOLCANIC_HIGHLAND and ASH_FIELD share a floor list but place basalt and tuff
        // respectively.
        BlockState accent = switch (kind) {
            case COLD_DESERT -> floor.is(Blocks.GRAVEL) || floor.is(Blocks.STONE) || floor.is(Blocks.SNOW_BLOCK)||floor.is(Blocks.COARSE_DIRT) ? Blocks.COBBLESTONE.defaultBlockState() : null;
            case ROCKY_PLATEAU -> floor.is(Blocks.STONE)||floor.is(Blocks.GRAVEL)||floor.is(Blocks.TERRACOTTA) ? Blocks.ANDESITE.defaultBlockState() : null;
            case SALT_PLAYA -> floor.is(Blocks.SAND)||floor.is(Blocks.CLAY)||floor.is(Blocks.TERRACOTTA) ? Blocks.CALCITE.defaultBlockState() : null;
            case CLOUD_FOREST -> floor.is(Blocks.GRASS_BLOCK)||floor.is(Blocks.PODZOL)||floor.is(Blocks.MOSS_BLOCK) ? Blocks.MOSS_BLOCK.defaultBlockState() : null;
            case ALLUVIAL_FAN -> floor.is(Blocks.GRAVEL)||floor.is(Blocks.SAND)||floor.is(Blocks.CLAY) ? Blocks.GRAVEL.defaultBlockState() : null;
            case VOLCANIC_HIGHLAND, ASH_FIELD -> floor.is(Blocks.STONE)||floor.is(Blocks.GRAVEL)||floor.is(Blocks.BASALT) ? (kind == Kind.ASH_FIELD ? Blocks.TUFF.defaultBlockState() : Blocks.BASALT.defaultBlockState()) : null;
            case BADLANDS -> floor.is(Blocks.TERRACOTTA)||floor.is(Blocks.RED_SAND)||floor.is(Blocks.RED_SANDSTONE) ? Blocks.TERRACOTTA.defaultBlockState() : null;
            case YARDANG -> floor.is(Blocks.SANDSTONE)||floor.is(Blocks.RED_SANDSTONE)||floor.is(Blocks.TERRACOTTA) ? Blocks.SANDSTONE.defaultBlockState() : null;
            case KARST -> floor.is(Blocks.STONE)||floor.is(Blocks.CALCITE) ? Blocks.CALCITE.defaultBlockState() : null;
            case GLACIAL -> floor.is(Blocks.STONE)||floor.is(Blocks.GRAVEL)||floor.is(Blocks.SNOW_BLOCK) ? Blocks.COBBLESTONE.defaultBlockState() : null;
            case WETLAND -> floor.is(Blocks.MUD)||floor.is(Blocks.CLAY)||floor.is(Blocks.DIRT) ? Blocks.MOSS_BLOCK.defaultBlockState() : null;
        };
        // Flag 2 notifies clients without neighbour updates; a failed set returns false and skips
        // the patch.
        if (accent == null || !level.setBlock(pos, accent, 2)) return false;
        // With experimental wonders enabled, scatter a small patch around the accent, staying inside the source chunk.
        if (TVAWorldGuard.hasExperimentalWonders(context) && (kind == Kind.SALT_PLAYA || kind == Kind.ALLUVIAL_FAN || kind == Kind.COLD_DESERT)) {
            // floorDiv maps negative coordinates to the correct chunk, so X -1 gives chunk -1
            // where -1/16 would give 0.
            int sourceChunkX = Math.floorDiv(pos.getX(), 16), sourceChunkZ = Math.floorDiv(pos.getZ(), 16);
            for (int dx=-3; dx<=3; dx++) for (int dz=-3; dz<=3; dz++) {
                // The center holds the accent, and the squared-distance limit of 10 makes a rough
                // disc: offset (3,1) gives 10 and is kept, while (3,2) gives 13 and is dropped.
                if ((dx == 0 && dz == 0) || dx*dx + dz*dz > 10) continue;
                int sx = pos.getX()+dx, sz = pos.getZ()+dz;
                // Cells outside the origin's chunk are skipped, so an accent near a chunk edge
                // gets a clipped patch.
                if (Math.floorDiv(sx, 16) != sourceChunkX || Math.floorDiv(sz, 16) != sourceChunkZ) continue;
                // A position hash drops cells where the hash is 0, about one in seven: (0,0) gives
                // 0 and is skipped, while (1,0) gives 31 mod 7 = 3 and is kept.
                int hash = Math.floorMod(sx * 31 + sz * 17, 7); if (hash == 0) continue;
                // Patch cells stay at the origin's Y, so they only land where the neighbouring
                // ground is at the same height.
                BlockPos surface = new BlockPos(sx, pos.getY(), sz); BlockPos support = surface.below();
                if (!level.getBlockState(surface).isAir() || !level.getFluidState(surface).isEmpty() || !level.getBlockState(surface.above()).isAir() || !level.getFluidState(support).isEmpty()) continue;
                BlockState supportState = level.getBlockState(support); if (!supportState.isCollisionShapeFullBlock(level, support)) continue;
                BlockState patchBlock = null;
                // Each kind reuses its accent floor list, and the block alternates by position;
                // for SALT_PLAYA, sx+sz = 10 gives white terracotta, while 11 gives calcite.
                if (kind == Kind.SALT_PLAYA && (supportState.is(Blocks.SAND)||supportState.is(Blocks.CLAY)||supportState.is(Blocks.TERRACOTTA)))
                    patchBlock = Math.floorMod(sx + sz, 5) == 0 ? Blocks.WHITE_TERRACOTTA.defaultBlockState() : Blocks.CALCITE.defaultBlockState();
                else if (kind == Kind.ALLUVIAL_FAN && (supportState.is(Blocks.GRAVEL)||supportState.is(Blocks.SAND)||supportState.is(Blocks.CLAY)))
                    patchBlock = Math.floorMod(sx*13+sz, 4) == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
                else if (kind == Kind.COLD_DESERT && (supportState.is(Blocks.GRAVEL)||supportState.is(Blocks.STONE)||supportState.is(Blocks.SNOW_BLOCK)||supportState.is(Blocks.COARSE_DIRT)))
                    patchBlock = Math.floorMod(sx - sz, 3) == 0 ? Blocks.ANDESITE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState();
                // Results of patch placements are ignored; the method's result depends only on the
                // accent.
                if (patchBlock != null) level.setBlock(surface, patchBlock, 2);
            }
        }
        return true;
    }
}
