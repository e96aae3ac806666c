/*
 * Decorates terrain with one of fifteen habitat-specific ecology features, chosen per instance by
 * its Kind: tall trees, shrubs, herb and moss patches, loose rocks and underwater plants. place
 * wraps the vanilla context, placeProfiled optionally times the call, and placeUnprofiled filters
 * the origin by generator, height, fluid, depth and a seeded probability before dispatching to a
 * builder method for the Kind. Every builder keeps its writes inside the origin's chunk. Tree
 * builders collect a whole block plan in an insertion-ordered map and hand it to commitTree, which
 * writes all of it or nothing, while patch builders test and place each block on its own and
 * succeed when at least one block was set.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.FluidState;

/**
 * Each instance is bound to a single Kind, and its habitat, headroom and aquatic flag are fixed in
 * the constructor, so covering several habitats takes one instance per Kind.
 */
public final class GrandEcologyFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The codec is built from the key name "kind", the enum class, the constructor and a getter
     * for the kind field, so the Kind is the only state it carries.
     */
    public static final MapCodec<GrandEcologyFeature> MAP_CODEC =
        RealScaleFeatureCodecs.enumField("kind", Kind.class, GrandEcologyFeature::new,
            feature -> feature.kind);

    private final Kind kind;
    /**
     * Looked up from the Kind's name and used for both the aquatic depth test and the placement
     * probability.
     */
    private final EcologyDistributionMath.Habitat habitat;
    /**
     * Blocks that must stay free between the origin and the build limit; each value clears its
     * builder's tallest plan, e.g. a giant conifer reaches origin + 30, and headroom 32 keeps that
     * below the top bound that commitTree enforces.
     */
    private final int placementHeadroom;
    private final boolean aquatic;

    public GrandEcologyFeature(Kind kind) {
        super(NoneFeatureConfiguration.CODEC);
        this.kind = kind;
        // Enum.valueOf throws IllegalArgumentException when Habitat has no constant with the same
        // name, so every Kind needs a Habitat twin or construction fails.
        this.habitat = EcologyDistributionMath.Habitat.valueOf(kind.name());
        // Tall-canopy kinds need the most room; every kind not listed, aquatic and patch kinds
        // included, gets 3.
        this.placementHeadroom = switch (kind) {
            case TEMPERATE_RAINFOREST, TROPICAL_RAINFOREST -> 32;
            case TEMPERATE_SEASONAL_FOREST -> 25;
            case SAVANNA_CANOPY -> 20;
            case CHAPARRAL_SCRUB -> 6;
            default -> 3;
        };
        // Aquatic kinds invert the origin fluid test below: they need water at the origin, land
        // kinds need none.
        this.aquatic = switch (kind) {
            case FRESHWATER_BED, COASTAL_SEAGRASS, CORAL_REEF_FLOOR, ESTUARY_SHALLOWS -> true;
            default -> false;
        };
    }

    /**
     * When profiling is off the call goes straight through with no timing cost; otherwise the
     * finally block records the GRAND_ECOLOGY section even if placement throws.
     */
    private boolean placeProfiled(RealScaleFeatureContext context) {
        if (!WorldgenProfiler.ENABLED) return placeUnprofiled(context);
        long started = WorldgenProfiler.begin();
        try { return placeUnprofiled(context); }
        finally { WorldgenProfiler.finish(WorldgenProfiler.Section.GRAND_ECOLOGY, started); }
    }

    private boolean placeUnprofiled(RealScaleFeatureContext context) {
        // Rejects the context before any world read when TVAWorldGuard.hasRealScaleGenerator does
        // not accept it.
        if (!TVAWorldGuard.hasRealScaleGenerator(context)) return false;
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        // Keeps three blocks above the bottom and the Kind's headroom below the top; for a build
        // range of -64 to 320 and headroom 32, origins must lie in -61 through 286.
        if (origin.getY() < level.getMinBuildHeight() + 3 || origin.getY() >= level.getMaxBuildHeight() - 1 - placementHeadroom) return false;

        FluidState fluid = level.getFluidState(origin);
        if (aquatic ? !fluid.is(FluidTags.WATER) : !fluid.isEmpty()) return false;
        // Only aquatic kinds are depth-checked, using the origin's Y against the level's sea
        // level.
        if (aquatic && !EcologyDistributionMath.aquaticDepthSuitable(habitat, origin.getY(), level.getSeaLevel())) return false;
        // The chance depends only on habitat, position and world seed, so it is reproducible per
        // position; the RandomSource roll below supplies the per-attempt variation.
        double chance = EcologyDistributionMath.placementProbability(
            habitat, origin.getX(), origin.getY(), origin.getZ(), level.getSeed());
        // The roll is drawn first and the builder runs only when nextDouble, which lies in [0, 1),
        // is below the chance, so a chance of 0 never builds and 1 always passes; the switch has
        // no default, so a new Kind constant fails to compile until a case is added here.
        return random.nextDouble() < chance && switch (kind) {
            case TEMPERATE_RAINFOREST -> giantConifer(level, origin, random);
            case TEMPERATE_SEASONAL_FOREST -> seasonalBroadleaf(level, origin, random);
            case SAVANNA_CANOPY -> umbrellaAcacia(level, origin, random);
            case CHAPARRAL_SCRUB -> shrubIsland(level, origin, random);
            case GRASSLAND_MOSAIC -> herbMosaic(level, origin, random, false);
            case FLOODPLAIN_BANK -> herbMosaic(level, origin, random, true);
            case ALPINE_TUNDRA -> alpinePatch(level, origin, random);
            case TROPICAL_RAINFOREST -> tropicalCanopy(level, origin, random);
            case BOREAL_TAIGA -> borealUnderstory(level, origin, random);
            case DESERT_OUTCROPS -> desertOutcrop(level, origin, random);
            case ARCTIC_TUNDRA -> arcticStones(level, origin, random);
            case FRESHWATER_BED -> underwaterMeadow(level, origin, random, 0);
            case COASTAL_SEAGRASS -> underwaterMeadow(level, origin, random, 1);
            case CORAL_REEF_FLOOR -> underwaterMeadow(level, origin, random, 2);
            case ESTUARY_SHALLOWS -> underwaterMeadow(level, origin, random, 3);
        };
    }

    /**
     * An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x = 0 to
     * chunk 0; the builders use this to keep every write inside the chunk being decorated.
     */
    private static boolean sameChunk(BlockPos origin, BlockPos position) {
        return origin.getX() >> 4 == position.getX() >> 4 && origin.getZ() >> 4 == position.getZ() >> 4;
    }

    /**
     * Only commitTree uses this: the block under the origin must be a dry full cube of grass,
     * dirt, podzol or coarse dirt.
     */
    private static boolean dryNaturalSurface(WorldGenLevel level, BlockPos origin) {
        BlockPos ground = origin.below();
        BlockState state = level.getBlockState(ground);
        return level.getFluidState(ground).isEmpty()
            && state.isCollisionShapeFullBlock(level, ground)
            && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.COARSE_DIRT));
    }

    private static boolean giantConifer(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Trunk height is 18 to 29; the leaves form a cone from 15 below the trunk top to one
        // above it.
        int height = 18 + random.nextInt(12);
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        BlockState leaves = leaves(Blocks.SPRUCE_LEAVES.defaultBlockState());
        for (int y = height - 15; y <= height + 1; y++) {
            int distanceFromTop = height - y;
            // The radius grows with depth below the top: distance below 1 gives 1, 1 to 4 gives 2,
            // 5 to 9 gives 3, 10 to 15 gives 4, so at height 20 the layer at y = 8 (distance 12)
            // has radius 4.
            int radius = distanceFromTop < 1 ? 1 : distanceFromTop < 5 ? 2 : distanceFromTop < 10 ? 3 : 4;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Cells inside a slightly widened disk are kept, with the core of Manhattan
                    // distance 2 always filled and outer cells dropped with chance 1 in 9 for a
                    // ragged edge.
                    if (x * x + z * z <= radius * radius + 1
                            && (Math.abs(x) + Math.abs(z) <= 2 || random.nextInt(9) != 0)) {
                        candidates.put(origin.offset(x, y, z), leaves);
                    }
                }
            }
        }
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        // Logs are put after the leaves, so they replace the leaf entries on the trunk axis while
        // those keys keep their earlier place in the map's order.
        for (int y = 0; y <= height; y++) candidates.put(origin.above(y), log);
        return commitTree(level, origin, candidates);
    }

    private static boolean umbrellaAcacia(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Height is 10 to 16 and the top four trunk blocks are shifted one block diagonally in a
        // random direction.
        int height = 10 + random.nextInt(7);
        int leanX = random.nextBoolean() ? 1 : -1;
        int leanZ = random.nextBoolean() ? 1 : -1;
        // The canopy is centred over the shifted trunk top, not over the origin.
        BlockPos canopyCenter = origin.offset(leanX, height, leanZ);
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        BlockState leaves = leaves(Blocks.ACACIA_LEAVES.defaultBlockState());
        for (int y = -1; y <= 1; y++) {
            // Three layers: radius 4 at the trunk top with radius 3 just below and above, edges
            // dropped with chance 1 in 12 beyond Manhattan distance 3.
            int radius = y == 0 ? 4 : 3;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius + 2
                            && (Math.abs(x) + Math.abs(z) <= 3 || random.nextInt(12) != 0)) {
                        candidates.put(canopyCenter.offset(x, y, z), leaves);
                    }
                }
            }
        }
        BlockState log = Blocks.ACACIA_LOG.defaultBlockState();
        // Below height - 3 the trunk stands on the origin column; from height - 3 up it sits at
        // (leanX, leanZ), the top log landing at the canopy centre.
        for (int y = 0; y <= height; y++) {
            candidates.put(origin.offset(y >= height - 3 ? leanX : 0, y, y >= height - 3 ? leanZ : 0), log);
        }
        // These three logs at height - 3 link the vertical part to the diagonal part by
        // face-adjacent steps, so the trunk has no corner-only joint.
        candidates.put(origin.offset(0, height - 3, 0), log);
        candidates.put(origin.offset(leanX, height - 3, 0), log);
        candidates.put(origin.offset(leanX, height - 3, leanZ), log);
        return commitTree(level, origin, candidates);
    }

    private static boolean shrubIsland(WorldGenLevel level, BlockPos origin, RandomSource random) {
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        BlockState leaves = leaves(Blocks.OAK_LEAVES.defaultBlockState());
        // A trunk of 1 or 2 logs topped by one leaf layer at the trunk's top height.
        int height = 1 + random.nextInt(2);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The disk x*x + z*z <= 5 is a 5x5 square without its corners, and each cell is
                // kept with chance 4 in 5.
                if (x * x + z * z <= 5 && random.nextInt(5) != 0) {
                    candidates.put(origin.offset(x, height, z), leaves);
                }
            }
        }
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        for (int y = 0; y <= height; y++) candidates.put(origin.above(y), log);
        return commitTree(level, origin, candidates);
    }

    private static boolean herbMosaic(
        WorldGenLevel level, BlockPos origin, RandomSource random, boolean riparian
    ) {
        // Floodplain patches need water nearby first and place nothing otherwise.
        if (riparian && !nearbyWater(level, origin)) return false;
        int planted = 0;
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // Radius-5 disk with each cell tried with chance 1 in 4; the offset has Y 0, so
                // plants go only on the origin's own level.
                if (x * x + z * z > 25 || random.nextInt(4) != 0) continue;
                BlockPos target = origin.offset(x, 0, z);
                if (!safeHerbSpot(level, origin, target)) continue;
                // Floodplain gives moss carpet 1 in 4, else fern; grassland gives poppy 1 in 6,
                // else short grass.
                BlockState plant = riparian
                    ? (random.nextInt(4) == 0 ? Blocks.MOSS_CARPET.defaultBlockState() : Blocks.FERN.defaultBlockState())
                    : (random.nextInt(6) == 0 ? Blocks.POPPY.defaultBlockState() : Blocks.SHORT_GRASS.defaultBlockState());
                if (!plant.canSurvive(level, target)) continue;
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(target, plant, 2);
                planted++;
            }
        }
        return planted > 0;
    }

    /**
     * Herb spot rule: inside the origin chunk, air with no fluid, resting on dry grass, dirt or
     * podzol; canSurvive is still checked by callers afterwards.
     */
    private static boolean safeHerbSpot(WorldGenLevel level, BlockPos origin, BlockPos target) {
        if (!(sameChunk(origin, target) && level.getBlockState(target).isAir()
            && level.getFluidState(target).isEmpty())) {
            return false;
        }
        BlockState ground = level.getBlockState(target.below());
        return level.getFluidState(target.below()).isEmpty()
            && (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.PODZOL));
    }

    /**
     * Scans the 81 columns of a radius-5 disk at the origin's level and the two below, stopping at
     * the first water block in the chunk.
     */
    private static boolean nearbyWater(WorldGenLevel level, BlockPos origin) {
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (x * x + z * z > 25) continue;
                for (int y = -2; y <= 0; y++) {
                    BlockPos candidate = origin.offset(x, y, z);
                    // Matches the water block itself, so waterlogged blocks do not count here.
                    if (sameChunk(origin, candidate) && level.getBlockState(candidate).is(Blocks.WATER)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Radius-3 disk, each cell tried with chance 1 in 3, on air above a dry full block.
     */
    private static boolean alpinePatch(WorldGenLevel level, BlockPos origin, RandomSource random) {
        int placed = 0;
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (x * x + z * z > 9 || random.nextInt(3) != 0) continue;
                BlockPos target = origin.offset(x, 0, z);
                if (!sameChunk(origin, target)) continue;
                BlockState above = level.getBlockState(target);
                BlockState support = level.getBlockState(target.below());
                if (!above.isAir() || !level.getFluidState(target).isEmpty()
                        || !level.getFluidState(target.below()).isEmpty()
                        || !support.isCollisionShapeFullBlock(level, target.below())) {
                    continue;
                }
                // Rocky ground gets a loose stone or andesite block on top, with no survival check
                // since it is a full block.
                if (support.is(Blocks.STONE) || support.is(Blocks.ANDESITE) || support.is(Blocks.GRAVEL)) {
                    level.setBlock(target, random.nextBoolean()
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.ANDESITE.defaultBlockState(), 2);
                    placed++;
                    continue;
                }
                // On grass a further 1 in 3 roll gates the moss carpet or short grass; any other
                // support is skipped.
                if (!support.is(Blocks.GRASS_BLOCK) || random.nextInt(3) != 0) continue;
                BlockState plant = random.nextBoolean()
                    ? Blocks.MOSS_CARPET.defaultBlockState()
                    : Blocks.SHORT_GRASS.defaultBlockState();
                if (!plant.canSurvive(level, target)) continue;
                level.setBlock(target, plant, 2);
                placed++;
            }
        }
        return placed > 0;
    }

    private static boolean tropicalCanopy(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Trunk height 18 to 29, with the canopy centred on the trunk top rather than tapering
        // down the trunk.
        int height = 18 + random.nextInt(12);
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        BlockState leaves = leaves(Blocks.JUNGLE_LEAVES.defaultBlockState());
        for (int y = -4; y <= 2; y++) {
            // Layers y = -4 to 2 around the top: radius 2 at the bottom and top layers, 3 at y = 1
            // and 4 at y = -3 through 0.
            int radius = y == -4 || y == 2 ? 2 : y == 1 ? 3 : 4;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius + 1
                        && (Math.abs(x) + Math.abs(z) <= 2 || random.nextInt(9) != 0)) {
                        candidates.put(origin.offset(x, height + y, z), leaves);
                    }
                }
            }
        }
        BlockState log = Blocks.JUNGLE_LOG.defaultBlockState();
        for (int y = 0; y <= height; y++) candidates.put(origin.above(y), log);
        return commitTree(level, origin, candidates);
    }

    private static boolean seasonalBroadleaf(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Height 14 to 21 with a rounded crown around the trunk top.
        int height = 14 + random.nextInt(8);
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        // The leaf type is chosen once per tree, while the trunk below is always oak.
        BlockState leaves = leaves(random.nextBoolean()
            ? Blocks.OAK_LEAVES.defaultBlockState()
            : Blocks.BIRCH_LEAVES.defaultBlockState());
        for (int y = -6; y <= 2; y++) {
            // Layers y = -6 and -5 and the top layer y = 2 use radius 2; y = -4 through 1 use
            // radius 4.
            int radius = Math.abs(y) > 4 ? 2 : y == 2 ? 2 : 4;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius + 1
                        && (Math.abs(x) + Math.abs(z) <= 2 || random.nextInt(7) != 0)) {
                        candidates.put(origin.offset(x, height + y, z), leaves);
                    }
                }
            }
        }
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        for (int y = 0; y <= height; y++) candidates.put(origin.above(y), log);
        return commitTree(level, origin, candidates);
    }

    /**
     * Radius-4 disk, each cell tried with chance 1 in 3, filled with fern or moss carpet at even
     * odds on herb spots.
     */
    private static boolean borealUnderstory(WorldGenLevel level, BlockPos origin, RandomSource random) {
        int placed = 0;
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                if (x * x + z * z > 16 || random.nextInt(3) != 0) continue;
                BlockPos target = origin.offset(x, 0, z);
                if (!safeHerbSpot(level, origin, target)) continue;
                BlockState plant = random.nextBoolean()
                    ? Blocks.FERN.defaultBlockState()
                    : Blocks.MOSS_CARPET.defaultBlockState();
                if (!plant.canSurvive(level, target)) continue;
                level.setBlock(target, plant, 2);
                placed++;
            }
        }
        return placed > 0;
    }

    private static boolean desertOutcrop(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Outcrops are 1 or 2 blocks tall over a 2x2 footprint extending toward positive X and Z
        // from the origin.
        int height = 1 + random.nextInt(2);
        Map<BlockPos, BlockState> candidates = new LinkedHashMap<>();
        for (int x = 0; x <= 1; x++) {
            for (int z = 0; z <= 1; z++) {
                // Each of the four columns is skipped with chance 1 in 4; when all four are
                // skipped the plan is empty and nothing is placed.
                if (random.nextInt(4) == 0) continue;
                BlockPos base = origin.offset(x, 0, z);
                BlockState ground = level.getBlockState(base.below());
                // Unlike the patch builders, one unsuitable column aborts the whole outcrop, and
                // nothing has been written yet.
                if (!sameChunk(origin, base)
                        || !level.getFluidState(base.below()).isEmpty()
                        || !(ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND)
                            || ground.is(Blocks.SANDSTONE) || ground.is(Blocks.RED_SANDSTONE)
                            || ground.is(Blocks.GRAVEL) || ground.is(Blocks.STONE)
                            || ground.is(Blocks.TERRACOTTA) || ground.is(Blocks.COARSE_DIRT))
                        || !ground.isCollisionShapeFullBlock(level, base.below())) {
                    return false;
                }
                // The rock matches the ground: red sand or red sandstone gives red sandstone,
                // gravel or coarse dirt gives cobblestone, stone and terracotta repeat themselves,
                // sand and sandstone give sandstone.
                BlockState rock = ground.is(Blocks.RED_SAND) || ground.is(Blocks.RED_SANDSTONE)
                    ? Blocks.RED_SANDSTONE.defaultBlockState()
                    : (ground.is(Blocks.GRAVEL) || ground.is(Blocks.COARSE_DIRT)
                        ? Blocks.COBBLESTONE.defaultBlockState()
                        : (ground.is(Blocks.STONE) ? Blocks.STONE.defaultBlockState()
                            : ground.is(Blocks.TERRACOTTA)
                            ? Blocks.TERRACOTTA.defaultBlockState()
                            : Blocks.SANDSTONE.defaultBlockState()));
                for (int y = 0; y < height; y++) {
                    // The first block of a column is always placed; the second is kept with chance
                    // 1 in 2.
                    if (y > 0 && random.nextBoolean()) continue;
                    candidates.put(base.above(y), rock);
                }
            }
        }
        if (candidates.isEmpty()) return false;
        // Every planned block must be in the chunk, dry air and below the top bound before any is
        // written, the same all-or-nothing rule as commitTree.
        for (BlockPos candidate : candidates.keySet()) {
            if (!sameChunk(origin, candidate) || !level.getBlockState(candidate).isAir()
                    || !level.getFluidState(candidate).isEmpty()
                    || candidate.getY() >= level.getMaxBuildHeight() - 1 - 1) {
                return false;
            }
        }
        candidates.forEach((position, state) -> level.setBlock(position, state, 2));
        return true;
    }

    /**
     * Radius-2 disk of 13 cells, each tried with chance 1 in 4, placing one cobblestone per
     * accepted cell.
     */
    private static boolean arcticStones(WorldGenLevel level, BlockPos origin, RandomSource random) {
        int placed = 0;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x * x + z * z > 4 || random.nextInt(4) != 0) continue;
                BlockPos candidate = origin.offset(x, 0, z);
                if (!sameChunk(origin, candidate) || !level.getBlockState(candidate).isAir()
                        || !level.getFluidState(candidate).isEmpty()) {
                    continue;
                }
                BlockPos groundPosition = candidate.below();
                BlockState ground = level.getBlockState(groundPosition);
                // By default the stone fills the air cell above the ground.
                BlockPos target = candidate;
                if (ground.is(Blocks.SNOW)) {
                    // A snow layer is replaced by the stone; the block beneath it must be solid ground.
                    BlockPos actualGround = groundPosition.below();
                    ground = level.getBlockState(actualGround);
                    if (!sameChunk(origin, groundPosition)
                            || !level.getFluidState(actualGround).isEmpty()
                            || !ground.isCollisionShapeFullBlock(level, actualGround)
                            || !(ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT)
                                || ground.is(Blocks.STONE) || ground.is(Blocks.SNOW_BLOCK)
                                || ground.is(Blocks.COARSE_DIRT))) {
                        continue;
                    }
                    target = groundPosition;
                } else if (!level.getFluidState(groundPosition).isEmpty()
                        || !ground.isCollisionShapeFullBlock(level, groundPosition)
                        || !(ground.is(Blocks.SNOW_BLOCK) || ground.is(Blocks.GRASS_BLOCK)
                            || ground.is(Blocks.STONE) || ground.is(Blocks.GRAVEL)
                            || ground.is(Blocks.COARSE_DIRT))) {
                    continue;
                }
                // Stones are written one by one, so earlier stones stay even when later cells are
                // rejected.
                level.setBlock(target, Blocks.COBBLESTONE.defaultBlockState(), 2);
                placed++;
            }
        }
        return placed > 0;
    }

    /**
     * The variant comes from the Kind: 0 freshwater, 1 coastal, 2 reef, 3 estuary; in this code 0
     * and 1 follow the same path.
     */
    private static boolean underwaterMeadow(
        WorldGenLevel level, BlockPos origin, RandomSource random, int variant
    ) {
        int placed = 0;
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (x * x + z * z > 9 || random.nextInt(3) != 0) continue;
                BlockPos target = origin.offset(x, 0, z);
                // Both the block and its fluid must be water, so plants replace only water blocks
                // and never waterlogged blocks.
                if (!sameChunk(origin, target) || !level.getBlockState(target).is(Blocks.WATER)
                        || !level.getFluidState(target).is(FluidTags.WATER)) {
                    continue;
                }
                BlockPos floorPosition = target.below();
                BlockState floor = level.getBlockState(floorPosition);
                if (!level.getFluidState(floorPosition).isEmpty()
                        || !floor.isCollisionShapeFullBlock(level, floorPosition)
                        || !(floor.is(Blocks.SAND) || floor.is(Blocks.GRAVEL) || floor.is(Blocks.CLAY)
                            || floor.is(Blocks.MUD) || floor.is(Blocks.STONE) || floor.is(Blocks.DIRT))) {
                    continue;
                }
                // Reef floors swap one spot in 5 to a sea pickle; every other spot gets seagrass.
                BlockState plant = variant == 2 && random.nextInt(5) == 0
                    ? Blocks.SEA_PICKLE.defaultBlockState()
                    : Blocks.SEAGRASS.defaultBlockState();
                if (!plant.canSurvive(level, target)) continue;
                // Estuary spots that passed every check are then dropped at even odds, thinning
                // them to about half.
                if (variant == 3 && random.nextBoolean()) continue;
                level.setBlock(target, plant, 2);
                placed++;
            }
        }
        return placed > 0;
    }

    /**
     * Persistent leaves are not removed by leaf decay even when no log lies within range.
     */
    private static BlockState leaves(BlockState state) {
        return state.setValue(LeavesBlock.PERSISTENT, true);
    }

    // Places the whole plan only when every planned position is free, dry air inside the origin chunk.
    private static boolean commitTree(
        WorldGenLevel level, BlockPos origin, Map<BlockPos, BlockState> candidates
    ) {
        // The block under the origin is checked first; the origin itself is the trunk's first log,
        // so it must be free as well.
        if (!dryNaturalSurface(level, origin)) return false;
        for (BlockPos candidate : candidates.keySet()) {
            // The Y bounds keep every block above the bottom build level and at least two below
            // the top.
            if (!sameChunk(origin, candidate) || candidate.getY() <= level.getMinBuildHeight()
                    || candidate.getY() >= level.getMaxBuildHeight() - 1 - 1
                    || !level.getFluidState(candidate).isEmpty()
                    || !level.getBlockState(candidate).isAir()) {
                return false;
            }
        }
        // Writes follow the map's insertion order, so leaf keys go first and the trunk logs last.
        candidates.forEach((position, state) -> level.setBlock(position, state, 2));
        return true;
    }

    /**
     * Wraps the vanilla context so the internal path sees only RealScaleFeatureContext.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return placeProfiled(new RealScaleFeatureContext(context));
    }

    /**
     * Each constant needs a Habitat constant of the same name and a case in the dispatch switch;
     * constants not named in the constructor switches get headroom 3 and count as land kinds.
     */
    public enum Kind {
        TEMPERATE_RAINFOREST,
        SAVANNA_CANOPY,
        CHAPARRAL_SCRUB,
        GRASSLAND_MOSAIC,
        ALPINE_TUNDRA,
        FLOODPLAIN_BANK,
        TROPICAL_RAINFOREST,
        TEMPERATE_SEASONAL_FOREST,
        BOREAL_TAIGA,
        DESERT_OUTCROPS,
        ARCTIC_TUNDRA,
        FRESHWATER_BED,
        COASTAL_SEAGRASS,
        CORAL_REEF_FLOOR,
        ESTUARY_SHALLOWS
    }
}
