/*
 * Places one of five small surface props at the feature origin, with the variety fixed per
 * instance by the Kind passed at construction and carried through MAP_CODEC. place wraps the
 * vanilla context, and placeInContext applies the generator guard and height limits before handing
 * off to one builder per kind. Each builder first checks every cell it would occupy and returns
 * false without writing anything if any cell fails. It then writes all cells in a second pass, so
 * a prop is never left half built.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Small ground props: fallen logs, hummocks, scree and coastal driftwood. */
public final class GroundMicrostructureFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Serialized as a single "kind" enum field.
     */
    public static final MapCodec<GroundMicrostructureFeature> MAP_CODEC = RealScaleFeatureCodecs
            .enumField("kind", Kind.class, GroundMicrostructureFeature::new,
                    value -> value.kind);

    public enum Kind {
        OAK_LOG,
        SPRUCE_LOG,
        FOREST_HUMMOCK,
        UPLAND_SCREE,
        COASTAL_DRIFTWOOD
    }

    /**
     * Fixed for the feature's lifetime; it selects the builder in placeInContext and is the value
     * MAP_CODEC writes back.
     */
    private final Kind kind;

    public GroundMicrostructureFeature(Kind kind) {
        super(NoneFeatureConfiguration.CODEC);
        this.kind = kind;
    }

    private boolean placeInContext(RealScaleFeatureContext context) {
        if (!TVAWorldGuard.hasRealScaleGenerator(context)) {
            return false;
        }
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        // Keeps the origin at least two above the bottom and three below the top, so the
        // pos.below() support checks and pos.above() headroom checks stay in the build range; in a
        // -64..320 world, y must lie from -62 to 316.
        if (origin.getY() <= level.getMinBuildHeight() + 1 || origin.getY() >= level.getMaxBuildHeight() - 1 - 2) {
            return false;
        }

        return switch (this.kind) {
            case OAK_LOG -> fallenLog(level, origin, random, Blocks.OAK_LOG.defaultBlockState());
            case SPRUCE_LOG -> fallenLog(level, origin, random, Blocks.SPRUCE_LOG.defaultBlockState());
            case FOREST_HUMMOCK -> smallHummock(level, origin, random);
            case UPLAND_SCREE -> smallScree(level, origin, random);
            case COASTAL_DRIFTWOOD -> coastalDriftwood(level, origin, random);
        };
    }

    /**
     * True only for a full collision block with no fluid that is grass, dirt, podzol, coarse dirt,
     * stone or gravel; waterlogged or partial blocks are refused.
     */
    private static boolean solidDrySupport(WorldGenLevel level, BlockPos ground) {
        BlockState state = level.getBlockState(ground);
        return state.isCollisionShapeFullBlock(level, ground)
                && level.getFluidState(ground).isEmpty()
                && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.STONE) || state.is(Blocks.GRAVEL));
    }

    /**
     * Short grass and fern count as free and are overwritten by the prop, and the block above must
     * be plain air so the prop keeps one clear block of headroom.
     */
    private static boolean emptyDrySpace(WorldGenLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean free = state.isAir() || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN);
        return free && level.getFluidState(pos).isEmpty()
                && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Driftwood needs sand, red sand, gravel or stone underneath instead of the soil set used by
     * solidDrySupport, and, unlike the land props, the cell itself must be pure air.
     */
    private static boolean coastalDriftwood(WorldGenLevel level, BlockPos origin, RandomSource random) {
        boolean alongX = random.nextBoolean();
        // Length is 2 to 4, and offset centres the run on the origin: length 3 covers -1..1, and
        // length 4 covers -2..1.
        int length = 2 + random.nextInt(3);
        int offset = length / 2;
        BlockState wood = (random.nextBoolean() ? Blocks.OAK_LOG : Blocks.SPRUCE_LOG)
                .defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                        alongX ? Direction.Axis.X : Direction.Axis.Z);
        for (int i = 0; i < length; i++) {
            BlockPos pos = origin.offset(alongX ? i - offset : 0, 0, alongX ? 0 : i - offset);
            BlockPos ground = pos.below();
            BlockState support = level.getBlockState(ground);
            if (!(support.is(Blocks.SAND) || support.is(Blocks.RED_SAND)
                    || support.is(Blocks.GRAVEL) || support.is(Blocks.STONE))
                    || !support.isCollisionShapeFullBlock(level, ground)
                    || !level.getFluidState(ground).isEmpty()
                    || !level.getBlockState(pos).isAir()
                    || !level.getFluidState(pos).isEmpty()
                    || !level.getBlockState(pos.above()).isAir()) {
                return false;
            }
        }
        // Reached only when every cell passed, so the run is written whole.
        for (int i = 0; i < length; i++) {
            BlockPos pos = origin.offset(alongX ? i - offset : 0, 0, alongX ? 0 : i - offset);
            level.setBlock(pos, wood, 2);
        }
        return true;
    }

    private static boolean fallenLog(WorldGenLevel level, BlockPos origin, RandomSource random, BlockState wood) {
        boolean alongX = random.nextBoolean();
        // Length is 3 to 6, centred like the driftwood; length 6 with left 3 spans -3..2 from the
        // origin.
        int length = 3 + random.nextInt(4);
        int left = length / 2;
        // The log axis follows the run direction so the pieces line up end to end.
        BlockState axisWood = wood.setValue(RotatedPillarBlock.AXIS,
                alongX ? Direction.Axis.X : Direction.Axis.Z);
        for (int i = 0; i < length; i++) {
            BlockPos pos = origin.offset(alongX ? i - left : 0, 0, alongX ? 0 : i - left);
            if (!solidDrySupport(level, pos.below()) || !emptyDrySpace(level, pos)) return false;
        }
        for (int i = 0; i < length; i++) {
            BlockPos pos = origin.offset(alongX ? i - left : 0, 0, alongX ? 0 : i - left);
            level.setBlock(pos, axisWood, 2);
        }
        return true;
    }

    /**
     * Pairs the origin with one random horizontal neighbour and turns them into rooted dirt and
     * moss.
     */
    private static boolean smallHummock(WorldGenLevel level, BlockPos origin, RandomSource random) {
        BlockPos adjacent = switch (random.nextInt(4)) {
            case 0 -> origin.north();
            case 1 -> origin.south();
            case 2 -> origin.east();
            default -> origin.west();
        };
        for (BlockPos pos : new BlockPos[]{origin, adjacent}) {
            BlockState below = level.getBlockState(pos.below());
            // Narrows the support to grass, dirt or podzol, and solidDrySupport then adds the
            // full-block and dry checks.
            if (!(below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.DIRT)
                    || below.is(Blocks.PODZOL))) {
                return false;
            }
            if (!solidDrySupport(level, pos.below()) || !emptyDrySpace(level, pos)) return false;
        }
        level.setBlock(origin, Blocks.ROOTED_DIRT.defaultBlockState(), 2);
        level.setBlock(adjacent, Blocks.MOSS_BLOCK.defaultBlockState(), 2);
        return true;
    }

    /**
     * Uses the origin plus one neighbour on the x axis and one on the z axis, forming an L of
     * three cells that become cobblestone, gravel and stone.
     */
    private static boolean smallScree(WorldGenLevel level, BlockPos origin, RandomSource random) {
        BlockPos b = origin.offset(random.nextBoolean() ? 1 : -1, 0, 0);
        BlockPos c = origin.offset(0, 0, random.nextBoolean() ? 1 : -1);
        for (BlockPos pos : new BlockPos[]{origin, b, c}) {
            if (!solidDrySupport(level, pos.below()) || !emptyDrySpace(level, pos)) return false;
        }
        level.setBlock(origin, Blocks.COBBLESTONE.defaultBlockState(), 2);
        level.setBlock(b, Blocks.GRAVEL.defaultBlockState(), 2);
        level.setBlock(c, Blocks.STONE.defaultBlockState(), 2);
        return true;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return placeInContext(new RealScaleFeatureContext(context));
    }
}
