/*
 * Carves narrow, winding two-block-high passages, either lava tubes or karst passages, through
 * rock inside the current chunk. The world is divided into 256-block cells, and each cell is
 * hashed from its coordinates and the kind. About one cell in 31 hosts a passage, whose centre,
 * height, axis and length all come from bits of that hash. Each call checks the 3×3 cells around
 * its chunk and clears rock in the columns that fall inside a passage's band. It also checks
 * biome, the roof and nearby fluid, and lines some of the floor. Because everything derives from
 * coordinates alone, neighbouring chunks carve matching pieces of the same passage.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CaveWonderNetworkFeature extends Feature<NoneFeatureConfiguration> {
    public enum Kind { LAVA_TUBE, KARST_PASSAGE }

    public static final MapCodec<CaveWonderNetworkFeature> MAP_CODEC = RealScaleFeatureCodecs.enumField("kind", Kind.class, CaveWonderNetworkFeature::new, feature -> feature.kind);
    private final Kind kind;
    /**
     * Side length of one grid cell in blocks; a passage's centre lies within 32 of its cell's
     * centre.
     */
    private static final int CELL = 256;

    private Kind type() {
        return kind;
    }

    public CaveWonderNetworkFeature(Kind kind) {
        super(NoneFeatureConfiguration.CODEC);
        this.kind = kind;
    }

    // SplitMix64-style finalizer used to hash grid cells.
    private static long mix(long n) {
        n ^= n >>> 30;
        n *= 0xbf58476d1ce4e5b9L;
        n ^= n >>> 27;
        n *= 0x94d049bb133111ebL;
        return n ^ (n >>> 31);
    }

    private static boolean isNaturalRock(BlockState s) {
        return s.is(Blocks.STONE) || s.is(Blocks.ANDESITE) || s.is(Blocks.DIORITE)
                || s.is(Blocks.GRANITE) || s.is(Blocks.TUFF) || s.is(Blocks.BASALT)
                || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK);
    }

    /**
     * Lava tubes cut only stone, basalt, tuff or andesite; karst passages accept any block in
     * isNaturalRock.
     */
    private boolean acceptable(BlockState s) {
        return kind == Kind.LAVA_TUBE
                ? s.is(Blocks.STONE) || s.is(Blocks.BASALT) || s.is(Blocks.TUFF) || s.is(Blocks.ANDESITE)
                : isNaturalRock(s);
    }

    /**
     * The position and each of its six face neighbours (|dx|+|dy|+|dz| == 1) must hold no fluid,
     * so carving never opens into water or lava.
     */
    private static boolean dry(WorldGenLevel w, BlockPos p) {
        if (!w.getFluidState(p).isEmpty()) return false;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1
                            && !w.getFluidState(p.offset(dx, dy, dz)).isEmpty()) return false;
        return true;
    }

    private boolean placeInContext(RealScaleFeatureContext context) {
        if (!TVAWorldGuard.hasExperimentalWonders(context)) return false;
        WorldGenLevel w = context.level();
        if (!w.getLevel().dimension().location().toString().equals("minecraft:overworld")) return false;
        int minX = Math.floorDiv(context.origin().getX(), 16) * 16, minZ = Math.floorDiv(context.origin().getZ(), 16) * 16;
        // Adding 8 (the chunk centre) plus half a cell before dividing rounds to the nearest cell:
        // minX 112 gives 248/256 = 0, while minX 128 gives 264/256 = 1.
        int gridX = (int) Math.floorDiv(minX + 8L + CELL / 2L, CELL),
                gridZ = (int) Math.floorDiv(minZ + 8L + CELL / 2L, CELL);
        boolean any = false;
        // Each grid cell may host one passage; check the 3x3 cells around this chunk.
        for (int gx = gridX - 1; gx <= gridX + 1; gx++)
            for (int gz = gridZ - 1; gz <= gridZ + 1; gz++) {
                // A different constant is mixed in for each kind, so the same cell hashes
                // differently for lava tubes and karst passages.
                long hash = mix(gx * 0x9e3779b97f4a7c15L ^ gz * 0xc2b2ae3d27d4eb4fL ^ (kind == Kind.LAVA_TUBE ? 9_991_855L : 7_522_897L));
                if (Math.floorMod(hash, 31) != 0) continue;
                // floorMod(…, 65) - 32 puts the centre within ±32 of gx*256 and gz*256, and cy
                // falls in 38..84.
                int cx = gx * CELL + Math.floorMod(hash >>> 13, 65) - 32, cz = gz * CELL + Math.floorMod(hash >>> 25, 65) - 32, cy = 38 + Math.floorMod(hash >>> 42, 47);
                boolean horizontal = (hash & 1) == 0;
                // length is the half-length along the axis, from 56 to 87, so a passage spans up
                // to 175 blocks.
                int length = 56 + Math.floorMod(hash >>> 18, 32);
                // Skips a passage whose extent along both axes misses this chunk's 16×16 square.
                if (cx - length > minX + 16 || cx + length < minX || cz - length > minZ + 16 || cz + length < minZ) continue;
                for (int x = minX; x < minX + 16; x++)
                    for (int z = minZ; z < minZ + 16; z++) {
                        int along = horizontal ? x - cx : z - cz, side = horizontal ? z - cz : x - cx;
                        if (Math.abs(along) > length) continue;
                        // The centre line wobbles sideways by up to 1.5 blocks. Columns within 2.4
                        // of it are carved, roughly five wide; the phase (hash >>> 8) % 15 lies in
                        // 0..14 because the shifted hash is non-negative.
                        double deviation = Math.sin(along * 0.08 + (hash >>> 8) % 15) * 1.5, lateral = Math.abs(side - deviation);
                        if (lateral > 2.4) continue;
                        // The floor rises and falls by up to 3 blocks along the passage.
                        int y = cy + (int) Math.round(Math.sin(along * 0.045 + 1.1) * 3.0);
                        if (y < w.getMinBuildHeight() + 25 || y + 10 >= w.getMaxBuildHeight() - 1) continue;
                        BlockPos roof = new BlockPos(x, y + 9, z);
                        // Requires acceptable rock nine blocks above the floor, so the passage
                        // stays roofed.
                        if (!acceptable(w.getBlockState(roof))) continue;
                        // The biome is read at floor level; a biome without a key yields "", which
                        // matches neither list.
                        String biome = w.getBiome(new BlockPos(x, y, z)).unwrapKey().map(k -> k.location().toString()).orElse("");
                        if (kind == Kind.LAVA_TUBE
                                ? !(biome.equals("minecraft:stony_peaks") || biome.equals("minecraft:badlands") || biome.equals("minecraft:windswept_hills"))
                                : !(biome.equals("minecraft:stony_peaks") || biome.equals("minecraft:meadow") || biome.equals("minecraft:windswept_hills"))) continue;
                        BlockPos foot = new BlockPos(x, y, z), head = foot.above();
                        BlockState f = w.getBlockState(foot), h = w.getBlockState(head);
                        // Foot and head must each be air or acceptable rock and must be dry; only
                        // solid blocks are replaced below.
                        if (!(f.isAir() || acceptable(f)) || !(h.isAir() || acceptable(h)) || !dry(w, foot) || !dry(w, head)) continue;
                        if (!f.isAir()) any |= w.setBlock(foot, Blocks.CAVE_AIR.defaultBlockState(), 2);
                        if (!h.isAir()) any |= w.setBlock(head, Blocks.CAVE_AIR.defaultBlockState(), 2);
                        // A fixed coordinate pattern picks about one column in nine whose floor
                        // block is relined; that write does not affect the returned result.
                        if (Math.floorMod(x * 29L + z * 17, 9) == 0) {
                            BlockPos low = foot.below();
                            BlockState stone = w.getBlockState(low);
                            if (acceptable(stone) && dry(w, low))
                                w.setBlock(low, kind == Kind.LAVA_TUBE ? Blocks.SMOOTH_BASALT.defaultBlockState() : Blocks.CALCITE.defaultBlockState(), 2);
                        }
                    }
            }
        return any;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return placeInContext(new RealScaleFeatureContext(context));
    }
}
