/*
 * Builds ten kinds of small surface landforms, such as salt flats, fans, hoodoos, terraces and
 * moraine rings. It lays blocks on the natural ground of one chunk at a time. place snaps the
 * origin to the chunk corner and looks up the sites of the nine surrounding grid cells through
 * GeoWonderGeometry. It passes each site that reaches the chunk to paint. paint tests every column
 * of the chunk against the site's footprint, a per-kind shape, altitude limits, the floor block,
 * the biome, nearby water and temperature. heightFor then gives the number of blocks to stack, and
 * material picks each block. A hash of the site seed and column position decides dropout, height
 * and block choice, so the same site always paints the same pattern.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Each instance handles one Kind, fixed at construction, and every per-kind switch below reads
 * that field.
 */
public final class GeoWonderRegionFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The ordinal is passed to surfaceSite, so reordering or inserting constants changes which
     * sites each kind produces.
     */
    public enum Kind {
        PLAYA_BASIN,
        ALLUVIAL_FAN,
        COLD_DESERT_PAVEMENT,
        HOODOO_AMPHITHEATER,
        TRAVERTINE_STEPS,
        MANGROVE_ESTUARY,
        COOLED_LAVA_FIELD,
        GLACIAL_MORAINE_RING,
        DELTA_DISTRIBUTARIES,
        KARST_DOLINE_RIM
    }

    private static final int GRID = GeoWonderGeometry.GRID;

    private final Kind kind;

    public GeoWonderRegionFeature(Kind kind) {
        super(NoneFeatureConfiguration.CODEC);
        this.kind = kind;
    }

    private static long mix(long n) {
        return GeoWonderGeometry.mix(n);
    }

    /**
     * The cell coordinates and the kind's ordinal select the site. place skips a null result, so a
     * cell may have no site for this kind.
     */
    private GeoWonderGeometry.Site site(int gx, int gz) {
        return GeoWonderGeometry.surfaceSite(gx, gz, kind.ordinal());
    }

    /**
     * Returns on the first hit. For example, "desert" matches only the id "minecraft:desert". An
     * empty values list matches nothing.
     */
    private static boolean match(String id, String... values) {
        for (String v : values) {
            // Only vanilla biome ids can match. The empty id used for unkeyed biomes matches
            // nothing.
            if (id.equals("minecraft:" + v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The switch expression lists every kind and has no default, so a new Kind will not compile
     * until it gets a case here.
     */
    private boolean allowedBiome(String id) {
        return switch (kind) {
            case PLAYA_BASIN -> match(id, "desert", "badlands", "eroded_badlands");
            case ALLUVIAL_FAN -> match(id, "desert", "badlands", "savanna", "stony_peaks");
            case COLD_DESERT_PAVEMENT -> match(id, "snowy_plains", "snowy_slopes", "stony_peaks",
                    "windswept_gravelly_hills");
            case HOODOO_AMPHITHEATER -> match(id, "badlands", "eroded_badlands", "wooded_badlands", "desert");
            case TRAVERTINE_STEPS -> match(id, "stony_peaks", "meadow", "windswept_hills");
            case MANGROVE_ESTUARY -> match(id, "mangrove_swamp");
            case COOLED_LAVA_FIELD -> match(id, "stony_peaks", "windswept_gravelly_hills", "badlands");
            case GLACIAL_MORAINE_RING -> match(id, "snowy_slopes", "jagged_peaks", "frozen_peaks");
            case DELTA_DISTRIBUTARIES -> match(id, "swamp", "mangrove_swamp", "beach");
            case KARST_DOLINE_RIM -> match(id, "stony_peaks", "meadow", "windswept_hills");
        };
    }

    /**
     * Tested against the block under the surface cell. Like allowedBiome, it must cover every
     * kind.
     */
    private boolean naturalFloor(BlockState b) {
        return switch (kind) {
            case PLAYA_BASIN -> b.is(Blocks.SAND) || b.is(Blocks.CLAY) || b.is(Blocks.TERRACOTTA)
                    || b.is(Blocks.RED_SAND);
            case ALLUVIAL_FAN -> b.is(Blocks.GRAVEL) || b.is(Blocks.SAND) || b.is(Blocks.CLAY)
                    || b.is(Blocks.TERRACOTTA);
            case COLD_DESERT_PAVEMENT -> b.is(Blocks.STONE) || b.is(Blocks.GRAVEL)
                    || b.is(Blocks.SNOW_BLOCK) || b.is(Blocks.COARSE_DIRT);
            case HOODOO_AMPHITHEATER -> b.is(Blocks.TERRACOTTA) || b.is(Blocks.RED_SANDSTONE)
                    || b.is(Blocks.SANDSTONE) || b.is(Blocks.ORANGE_TERRACOTTA);
            case TRAVERTINE_STEPS -> b.is(Blocks.STONE) || b.is(Blocks.ANDESITE) || b.is(Blocks.CALCITE);
            case MANGROVE_ESTUARY -> b.is(Blocks.MUD) || b.is(Blocks.CLAY);
            case COOLED_LAVA_FIELD -> b.is(Blocks.STONE) || b.is(Blocks.BASALT)
                    || b.is(Blocks.TUFF) || b.is(Blocks.GRAVEL);
            case GLACIAL_MORAINE_RING -> b.is(Blocks.STONE) || b.is(Blocks.GRAVEL)
                    || b.is(Blocks.SNOW_BLOCK);
            case DELTA_DISTRIBUTARIES -> b.is(Blocks.MUD) || b.is(Blocks.CLAY)
                    || b.is(Blocks.SAND) || b.is(Blocks.GRAVEL);
            case KARST_DOLINE_RIM -> b.is(Blocks.STONE) || b.is(Blocks.CALCITE);
        };
    }

    /**
     * Checks the four orthogonal neighbours at y and y - 1. Neighbours outside this chunk are
     * skipped, so edge columns can count as dry.
     */
    private static boolean nearWater(WorldGenLevel w, int x, int y, int z, int minX, int minZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Manhattan distance 1 keeps only the four edge neighbours. The centre (0,0) and
                // the diagonals such as (1,1), with distance 2, are skipped.
                if (Math.abs(dx) + Math.abs(dz) != 1) {
                    continue;
                }
                int nx = x + dx;
                int nz = z + dz;
                if (nx < minX || nz < minZ || nx >= minX + 16 || nz >= minZ + 16) {
                    continue;
                }
                if (!w.getFluidState(new BlockPos(nx, y - 1, nz)).isEmpty()
                        || !w.getFluidState(new BlockPos(nx, y, nz)).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private int heightFor(GeoWonderGeometry.Site s, int x, int z, double u, double v, long point) {
        // r is the distance from the site centre in site radii: 0 at the centre and 1 at the
        // radius.
        double r = Math.hypot(u, v);
        // A height of 0 means the column is left untouched.
        return switch (kind) {
            case HOODOO_AMPHITHEATER -> {
                // Hoodoos stand only in the ring from 0.30 to 0.95 and on about one surviving
                // column in 15.
                if (r < 0.30 || r > 0.95 || Math.floorMod(point, 15) != 0) {
                    yield 0;
                }
                // Bits from 12 up give heights 2 to 6. For example, floorMod(point >>> 12, 5) = 3
                // yields 5 blocks.
                yield 2 + Math.floorMod(point >>> 12, 5);
            }
            case TRAVERTINE_STEPS -> {
                if (r > 0.80) {
                    yield 0;
                }
                // These are concentric terraces. For example, r = 0.10 gives 3 blocks, r = 0.30
                // gives 2 and r = 0.60 gives 1.
                yield r < 0.22 ? 3 : r < 0.48 ? 2 : 1;
            }
            // The moraine is a ring between 0.55 and 0.77 radii, two blocks tall, with about one
            // column in five left out.
            case GLACIAL_MORAINE_RING -> r > 0.55 && r < 0.77 && Math.floorMod(point, 5) != 0 ? 2 : 0;
            case KARST_DOLINE_RIM -> r > 0.48 && r < 0.68 && Math.floorMod(point, 4) != 0 ? 2 : 0;
            // All other kinds lay a single block.
            default -> 1;
        };
    }

    /**
     * layer is the height above the surface cell, counted from 0. point is the same for every
     * layer of a column, so kinds other than the hoodoo stack the same block all the way up.
     */
    private BlockState material(int x, int z, long point, int layer) {
        // n is in 0..9, so for example the playa is about 70% calcite and 30% white terracotta.
        int n = Math.floorMod(point, 10);
        return switch (kind) {
            case PLAYA_BASIN -> (n < 7 ? Blocks.CALCITE : Blocks.WHITE_TERRACOTTA).defaultBlockState();
            case ALLUVIAL_FAN -> (n < 6 ? Blocks.GRAVEL : n < 8 ? Blocks.COARSE_DIRT : Blocks.SAND)
                    .defaultBlockState();
            case COLD_DESERT_PAVEMENT -> (n < 6 ? Blocks.GRAVEL : Blocks.ANDESITE).defaultBlockState();
            // Hoodoo layers cycle every three blocks: layer 0 is red sandstone, 1 terracotta, 2
            // orange terracotta, then red sandstone again at layer 3.
            case HOODOO_AMPHITHEATER -> (layer % 3 == 0 ? Blocks.RED_SANDSTONE
                    : layer % 3 == 1 ? Blocks.TERRACOTTA : Blocks.ORANGE_TERRACOTTA).defaultBlockState();
            case TRAVERTINE_STEPS -> Blocks.CALCITE.defaultBlockState();
            case MANGROVE_ESTUARY -> Blocks.MANGROVE_ROOTS.defaultBlockState();
            case COOLED_LAVA_FIELD -> (n < 5 ? Blocks.BASALT : n < 8 ? Blocks.SMOOTH_BASALT
                    : Blocks.TUFF).defaultBlockState();
            case GLACIAL_MORAINE_RING -> (n < 8 ? Blocks.GRAVEL : Blocks.PACKED_ICE).defaultBlockState();
            case DELTA_DISTRIBUTARIES -> (n < 5 ? Blocks.CLAY : Blocks.GRAVEL).defaultBlockState();
            case KARST_DOLINE_RIM -> (n < 7 ? Blocks.CALCITE : Blocks.TUFF).defaultBlockState();
        };
    }

    /**
     * Only the 16×16 columns from minX, minZ are visited, so writes stay inside the chunk being
     * generated. Returns true if any setBlock reported a change.
     */
    private boolean paint(WorldGenLevel w, GeoWonderGeometry.Site site, int minX, int minZ) {
        boolean placed = false;
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                long dx = (long) x - site.x;
                long dz = (long) z - site.z;
                if (!GeoWonderGeometry.contains(site, x, z)) {
                    continue;
                }
                // The per-column hash is stable for a given site and position, so repeated
                // placement gives the same result.
                long point = mix(site.seed ^ (x * 0x27d4eb2dL) ^ (z * 0x165667b1L));
                // Dropping about 1 column in 7 roughens the surface.
                if (Math.floorMod(point, 7) == 0) {
                    continue;
                }
                // For example, a column 30 blocks east of the centre of a site with radius 60 has
                // u = 0.5.
                double u = dx / (double) site.r;
                double v = dz / (double) site.r;
                if (kind == Kind.ALLUVIAL_FAN || kind == Kind.DELTA_DISTRIBUTARIES) {
                    // The seed's low bit picks whether the wedge opens toward +x or -x.
                    int sign = (site.seed & 1L) == 0 ? 1 : -1;
                    double forward = sign * u;
                    // The wedge half-width grows from 0.14 at the centre to 0.92 at the rim.
                    if (forward < 0 || Math.abs(v) > 0.14 + forward * 0.78) {
                        // For example, forward 0.5 allows |v| up to 0.14 + 0.39 = 0.53. Columns
                        // behind the centre are dropped.
                        continue;
                    }
                    // Deltas keep only columns on one of two sinuous channels.
                    if (kind == Kind.DELTA_DISTRIBUTARIES
                            && Math.abs(v - Math.sin(forward * 11.0) * 0.09) > 0.09
                            && Math.abs(v + Math.sin(forward * 8.0) * 0.12) > 0.08) {
                        continue;
                    }
                }
                if (kind == Kind.COOLED_LAVA_FIELD) {
                    // Java's % can be negative here, which only shifts the lobe phase.
                    double lobe = Math.sin(u * 12.0 + (site.seed % 11L)) * 0.10;
                    // This is a disc of radius √0.80, about 0.89 radii. Its boundary is pushed
                    // along v by a sine of u, so the edge forms lobes.
                    if (u * u + (v + lobe) * (v + lobe) > 0.80) {
                        continue;
                    }
                }
                // The heightmap gives the first cell above the highest motion-blocking non-leaf
                // block. p is that cell, and the block below it is the ground.
                int y = w.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Keeps 8 blocks above the world floor and 9 below the ceiling, plus per-kind
                // altitude limits.
                if (y <= w.getMinBuildHeight() + 8 || y >= w.getMaxBuildHeight() - 9
                        || kind == Kind.PLAYA_BASIN && y > 135
                        || (kind == Kind.MANGROVE_ESTUARY || kind == Kind.DELTA_DISTRIBUTARIES) && y > 97
                        || kind == Kind.GLACIAL_MORAINE_RING && y < 108) {
                    continue;
                }
                BlockPos p = new BlockPos(x, y, z);
                BlockPos below = p.below();
                BlockState base = w.getBlockState(below);
                // The block below must be a natural floor without fluid, and the surface cell must
                // be dry air.
                if (!naturalFloor(base) || !w.getFluidState(below).isEmpty()
                        || !w.getBlockState(p).isAir() || !w.getFluidState(p).isEmpty()) {
                    continue;
                }
                // Unkeyed biomes give the empty id, which allowedBiome rejects for every kind.
                String biome = w.getBiome(p).unwrapKey().map(k -> k.location().toString()).orElse("");
                if (!allowedBiome(biome)) {
                    continue;
                }
                // nearWater looks only inside this chunk, so estuary and delta columns at the
                // chunk edge may fail for lack of water they cannot see.
                if ((kind == Kind.MANGROVE_ESTUARY || kind == Kind.DELTA_DISTRIBUTARIES)
                        && !nearWater(w, x, y, z, minX, minZ)) {
                    continue;
                }
                // The cold pavement needs a base temperature of at most 0.35. The moraine check
                // below needs at most 0.25.
                if (kind == Kind.COLD_DESERT_PAVEMENT && w.getBiome(p).value().getBaseTemperature() > 0.35F) {
                    continue;
                }
                if (kind == Kind.GLACIAL_MORAINE_RING
                        && w.getBiome(p).value().getBaseTemperature() > 0.25F) {
                    continue;
                }
                int height = heightFor(site, x, z, u, v, point);
                if (height == 0) {
                    continue;
                }
                boolean clear = true;
                // The whole column must be clear before anything is written, so columns are never
                // placed partially.
                for (int h = 0; h < height; h++) {
                    BlockPos at = p.above(h);
                    if (!w.getBlockState(at).isAir() || !w.getFluidState(at).isEmpty()) {
                        clear = false;
                        break;
                    }
                }
                if (!clear) {
                    continue;
                }
                // Blocks are written from the surface upward, and each layer gets its material by
                // its height h.
                for (int h = 0; h < height; h++) {
                    // Flag 2 sends the change to clients without neighbour updates.
                    placed |= w.setBlock(p.above(h), material(x, z, point, h), 2);
                }
            }
        }
        return placed;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // When the world guard check fails, nothing is placed and the feature reports failure.
        if (!TVAWorldGuard.hasExperimentalWonders(context)) {
            return false;
        }
        // The dimension is compared by its id string, so only the Overworld gets these landforms.
        if (!context.level().getLevel().dimension().location().toString().equals("minecraft:overworld")) {
            return false;
        }
        // Snaps the origin to the chunk's minimum corner.
        int minX = Math.floorDiv(context.origin().getX(), 16) * 16;
        int minZ = Math.floorDiv(context.origin().getZ(), 16) * 16;
        // The chunk's corner coordinates are mapped to the grid cell that holds it. The loop below
        // then searches that cell's neighbours too.
        int gx = GeoWonderGeometry.gridAtChunk(minX);
        int gz = GeoWonderGeometry.gridAtChunk(minZ);
        boolean placed = false;
        // A 3×3 cell search suffices: sites reach at most 123 blocks from their origin, and the
        // nearest cell's origin is within 128 of the chunk centre.
        for (int sx = -1; sx <= 1; sx++) {
            for (int sz = -1; sz <= 1; sz++) {
                GeoWonderGeometry.Site candidate = site(gx + sx, gz + sz);
                // intersects skips sites whose footprint cannot reach this chunk, before any
                // column work is done.
                if (candidate != null && GeoWonderGeometry.intersects(candidate, minX, minZ)) {
                    // Several sites can reach one chunk. A cell filled by an earlier site fails
                    // the air checks of later ones, so the loop order decides which site wins a
                    // shared cell.
                    placed |= paint(context.level(), candidate, minX, minZ);
                }
            }
        }
        // true when at least one block was placed by any site.
        return placed;
    }
}
