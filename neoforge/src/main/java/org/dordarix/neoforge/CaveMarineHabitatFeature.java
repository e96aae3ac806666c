/*
 * Decorates a single chunk with small habitat details for one configured kind. Cave kinds first
 * search the origin's column for a two-block air pocket on natural rock, at least 24 blocks below
 * the surface. They then scatter mineral deposits or plants within a radius of 3 around that
 * pocket. Marine kinds instead sample seabed columns within 5 blocks of the origin, at least 10
 * blocks below sea level, and place coral, seagrass, kelp, sea pickles or rock there.
 * placeInContext filters by generator and dimension, then picks the path from the kind's ordinal.
 * Static LongAdder arrays shared by every instance count attempts and successes per kind, and a
 * shutdown hook prints them.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CaveMarineHabitatFeature extends Feature<NoneFeatureConfiguration> {
    public enum Kind {
        CAVE_FUNGAL, CAVE_CALCITE, CAVE_VOLCANIC, CAVE_GLACIAL, CAVE_SPRING, CAVE_GLOW,
        CAVE_FOSSIL, COLD_WATER_REEF, KELP_MEADOW, WARM_REEF_GARDEN
    }

    /**
     * The codec stores only the kind under the "kind" field and rebuilds the feature through the
     * constructor.
     */
    public static final MapCodec<CaveMarineHabitatFeature> MAP_CODEC = RealScaleFeatureCodecs.enumField("kind", Kind.class, CaveMarineHabitatFeature::new, feature -> feature.kind);

    /**
     * Cave offsets are drawn from -3..3 on each axis and kept only inside a circle of this radius:
     * (3,0) gives 9 and passes, while (3,1) gives 10 and is skipped.
     */
    private static final int MAX_RADIUS = 3;
    /**
     * The cave search's upper bound is the surface height minus this margin, so pockets just under
     * the terrain are never picked.
     */
    private static final int ROOF_DEPTH = 24;
    // Kinds up to and including this ordinal are cave habitats; the rest are marine.
    private static final int LAST_CAVE_ORDINAL = Kind.CAVE_FOSSIL.ordinal();
    private final Kind kind;
    /**
     * Counters are indexed by Kind ordinal and shared across all instances; LongAdder tolerates
     * increments from concurrent generation threads.
     */
    private static final LongAdder[] ATTEMPTS = newCounters();
    private static final LongAdder[] PLACEMENTS = newCounters();

    // Prints per-kind attempt:placement counts when the JVM exits.
    static {
        // The printed line is the prefix followed by " NAME=attempts:placements" for each kind, in
        // declaration order.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            StringBuilder s = new StringBuilder("REALSCALE_CAVE_MARINE_HABITATS");
            for (Kind k : Kind.values()) {
                s.append(' ').append(k.name()).append('=')
                        .append(ATTEMPTS[k.ordinal()].sum()).append(':')
                        .append(PLACEMENTS[k.ordinal()].sum());
            }
            System.err.println(s);
        }, "realscale-cave-marine-report"));
    }

    /**
     * One counter is created per Kind constant, so every ordinal is a valid index into both
     * arrays.
     */
    private static LongAdder[] newCounters() {
        Kind[] kinds = Kind.values();
        LongAdder[] counts = new LongAdder[kinds.length];
        for (int i = 0; i < counts.length; i++) counts[i] = new LongAdder();
        return counts;
    }

    public CaveMarineHabitatFeature(Kind kind) {
        super(NoneFeatureConfiguration.CODEC);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * floorDiv is used because plain division would misplace negative coordinates: x=-1 gives
     * chunk -1 here, whereas -1/16 would give 0.
     */
    private static boolean sameChunk(BlockPos origin, BlockPos candidate) {
        return Math.floorDiv(origin.getX(), 16) == Math.floorDiv(candidate.getX(), 16)
                && Math.floorDiv(origin.getZ(), 16) == Math.floorDiv(candidate.getZ(), 16);
    }

    private static boolean naturalRock(BlockState s) {
        return s.is(Blocks.STONE) || s.is(Blocks.DEEPSLATE) || s.is(Blocks.TUFF)
                || s.is(Blocks.ANDESITE) || s.is(Blocks.DIORITE) || s.is(Blocks.GRANITE)
                || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK)
                || s.is(Blocks.BASALT) || s.is(Blocks.SMOOTH_BASALT);
    }

    private static boolean naturalSeabed(BlockState s) {
        return naturalRock(s) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.SAND);
    }

    /**
     * A pocket is two stacked air blocks with no fluid, standing on a natural-rock block that
     * holds no fluid either.
     */
    private static boolean cavePocket(WorldGenLevel w, BlockPos p) {
        return w.getBlockState(p).isAir() && w.getBlockState(p.above()).isAir()
                && w.getFluidState(p).isEmpty() && w.getFluidState(p.above()).isEmpty()
                && naturalRock(w.getBlockState(p.below()))
                && w.getFluidState(p.below()).isEmpty();
    }

    /**
     * Looks for water in each of the four horizontal neighbours and in the block below each
     * neighbour.
     */
    private static boolean nearWater(WorldGenLevel w, BlockPos p) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = p.relative(d);
            if (w.getFluidState(n).is(FluidTags.WATER)
                    || w.getFluidState(n.below()).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    private static BlockPos findCave(WorldGenLevel w, BlockPos origin) {
        // The WORLD_SURFACE_WG height is the first free y, so subtracting 1 gives the top block.
        int surface = w.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ()) - 1;
        // Example: with a surface at 100, max = min(top build limit - 5, 1920, 76); a surface low
        // enough to push max below min makes the search impossible.
        int min = w.getMinBuildHeight() + 4, max = Math.min(w.getMaxBuildHeight() - 1 - 4, Math.min(1920, surface - ROOF_DEPTH));
        if (min > max) return null;
        // The origin height, the bounds and 36 go to HabitatFloorSearch.nearest, with cavePocket
        // in the origin's own column as the test.
        int y = HabitatFloorSearch.nearest(origin.getY(), min, max, 36, value ->
                cavePocket(w, new BlockPos(origin.getX(), value, origin.getZ())));
        // NOT_FOUND means no pocket was found.
        return y == HabitatFloorSearch.NOT_FOUND ? null : new BlockPos(origin.getX(), y, origin.getZ());
    }

    /**
     * Makes up to 15 random tries and stops early once 6 blocks have changed. Every try reuses the
     * anchor's y but rechecks cavePocket, because the floor can differ between columns.
     */
    private boolean decorateCave(WorldGenLevel w, BlockPos origin, RandomSource random) {
        BlockPos anchor = findCave(w, origin);
        if (anchor == null) return false;
        int changed = 0;
        for (int attempt = 0; attempt < 15 && changed < 6; attempt++) {
            int dx = random.nextInt(MAX_RADIUS * 2 + 1) - MAX_RADIUS, dz = random.nextInt(MAX_RADIUS * 2 + 1) - MAX_RADIUS;
            if (dx * dx + dz * dz > MAX_RADIUS * MAX_RADIUS) continue;
            BlockPos p = anchor.offset(dx, 0, dz);
            // Skipping points outside the origin's chunk keeps every write inside the chunk being
            // decorated.
            if (!sameChunk(origin, p) || !cavePocket(w, p)) continue;
            BlockPos ground = p.below();
            // original is the floor under the pocket: a deposit replaces it, while a plant goes
            // into the pocket itself.
            BlockState original = w.getBlockState(ground), deposit = null, plant = null;
            switch (kind) {
                // The moss roll overrides the mushroom roll, giving moss 1/3, red mushroom 1/4·2/3
                // = 1/6 and brown mushroom 1/2.
                case CAVE_FUNGAL -> { plant = random.nextInt(4) == 0 ? Blocks.RED_MUSHROOM.defaultBlockState() : Blocks.BROWN_MUSHROOM.defaultBlockState(); if (random.nextInt(3) == 0) plant = Blocks.MOSS_CARPET.defaultBlockState(); }
                // continue inside the switch skips the whole attempt. A pointed dripstone (1 in 5)
                // is kept only if it can survive; otherwise the floor becomes dripstone block
                // (1/3) or calcite (2/3).
                case CAVE_CALCITE -> { if (!original.is(Blocks.STONE) && !original.is(Blocks.DEEPSLATE) && !original.is(Blocks.TUFF)) continue; if (random.nextInt(5) == 0) { BlockState spike = Blocks.POINTED_DRIPSTONE.defaultBlockState(); if (spike.canSurvive(w, p)) plant = spike; } if (plant == null) deposit = random.nextInt(3) == 0 ? Blocks.DRIPSTONE_BLOCK.defaultBlockState() : Blocks.CALCITE.defaultBlockState(); }
                case CAVE_VOLCANIC -> { if (!original.is(Blocks.STONE) && !original.is(Blocks.DEEPSLATE) && !original.is(Blocks.ANDESITE) && !original.is(Blocks.TUFF)) continue; deposit = random.nextBoolean() ? Blocks.BASALT.defaultBlockState() : Blocks.SMOOTH_BASALT.defaultBlockState(); }
                case CAVE_GLACIAL -> { if (!original.is(Blocks.STONE) && !original.is(Blocks.ANDESITE) && !original.is(Blocks.DEEPSLATE)) continue; deposit = random.nextBoolean() ? Blocks.CALCITE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState(); }
                case CAVE_SPRING -> { if (!nearWater(w, p)) continue; plant = Blocks.MOSS_CARPET.defaultBlockState(); }
                // Setting DOWN attaches the lichen to the floor below the pocket.
                case CAVE_GLOW -> plant = Blocks.GLOW_LICHEN.defaultBlockState().setValue(BlockStateProperties.DOWN, true);
                case CAVE_FOSSIL -> { if (!original.is(Blocks.STONE) && !original.is(Blocks.DEEPSLATE) && !original.is(Blocks.TUFF)) continue; deposit = random.nextInt(4) == 0 ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.CALCITE.defaultBlockState(); }
                // Marine kinds never reach here, because placeInContext only sends cave kinds.
                default -> { continue; }
            }
            // A deposit takes precedence over a plant; an attempt counts only when setBlock
            // reports that the block was set.
            if (deposit != null) {
                if (w.setBlock(ground, deposit, 2)) changed++;
            } else if (plant != null && plant.canSurvive(w, p) && w.setBlock(p, plant, 2)) changed++;
        }
        return changed > 0;
    }

    /**
     * Makes up to 18 tries over columns offset -5..5 on each axis, stopping after 7 changes.
     */
    private boolean decorateMarine(WorldGenLevel w, BlockPos origin, int seaLevel, RandomSource random) {
        int changed = 0;
        for (int attempt = 0; attempt < 18 && changed < 7; attempt++) {
            int dx = random.nextInt(11) - 5, dz = random.nextInt(11) - 5;
            BlockPos column = origin.offset(dx, 0, dz);
            if (!sameChunk(origin, column)) continue;
            int x = column.getX(), z = column.getZ();
            // Example: with sea level 63 the seabed must be at most 52, and it must also lie more
            // than 3 above the minimum build height.
            int seabed = w.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
            if (seabed <= w.getMinBuildHeight() + 3 || seabed >= seaLevel - 10) continue;
            BlockPos bottom = new BlockPos(x, seabed, z), water = bottom.above();
            // Two water blocks are required above the seabed, and the first must be a plain water
            // block, so existing waterlogged plants are never overwritten.
            if (!w.getFluidState(water).is(FluidTags.WATER) || !w.getFluidState(water.above()).is(FluidTags.WATER)
                    || !w.getBlockState(water).is(Blocks.WATER)) continue;
            BlockState substrate = w.getBlockState(bottom);
            // The substrate must be natural seabed material that is not itself holding fluid.
            if (!naturalSeabed(substrate) || !w.getFluidState(bottom).isEmpty()) continue;
            // A cold reef tries a dead fan (1 in 4), then seagrass (1 in 5), and otherwise
            // re-covers the seabed. A successful fan or grass placement continues the loop, so
            // rock is only placed when neither was set.
            if (kind == Kind.COLD_WATER_REEF) {
                if (!substrate.is(Blocks.STONE) && !substrate.is(Blocks.DEEPSLATE) && !substrate.is(Blocks.ANDESITE)
                        && !substrate.is(Blocks.TUFF) && !substrate.is(Blocks.GRAVEL)) continue;
                if (random.nextInt(4) == 0) {
                    BlockState fan = random.nextBoolean() ? Blocks.DEAD_BRAIN_CORAL_FAN.defaultBlockState()
                            : Blocks.DEAD_HORN_CORAL_FAN.defaultBlockState();
                    if (fan.hasProperty(BlockStateProperties.WATERLOGGED)) fan = fan.setValue(BlockStateProperties.WATERLOGGED, true);
                    if (fan.getFluidState().is(FluidTags.WATER) && fan.canSurvive(w, water) && w.setBlock(water, fan, 2)) { changed++; continue; }
                }
                if (random.nextInt(5) == 0) {
                    BlockState grass = Blocks.SEAGRASS.defaultBlockState();
                    if (grass.getFluidState().is(FluidTags.WATER) && grass.canSurvive(w, water) && w.setBlock(water, grass, 2)) { changed++; continue; }
                }
                BlockState rock = random.nextInt(3) == 0 ? Blocks.CALCITE.defaultBlockState() : Blocks.TUFF.defaultBlockState();
                // The equals check skips writing tuff over tuff or calcite over calcite, so those
                // cases are not counted.
                if (!substrate.equals(rock) && w.setBlock(bottom, rock, 2)) changed++;
            } else {
                BlockState plant;
                if (kind == Kind.KELP_MEADOW) {
                    plant = random.nextInt(3) == 0 ? Blocks.SEAGRASS.defaultBlockState() : Blocks.KELP.defaultBlockState();
                } else {
                    // Cases 0–4 each give a coral fan with chance 1/9; the default branch covers
                    // 5–8, so a sea pickle is chosen 4/9 of the time.
                    plant = switch (random.nextInt(9)) {
                        case 0 -> Blocks.TUBE_CORAL_FAN.defaultBlockState(); case 1 -> Blocks.BRAIN_CORAL_FAN.defaultBlockState();
                        case 2 -> Blocks.BUBBLE_CORAL_FAN.defaultBlockState(); case 3 -> Blocks.FIRE_CORAL_FAN.defaultBlockState();
                        case 4 -> Blocks.HORN_CORAL_FAN.defaultBlockState(); default -> Blocks.SEA_PICKLE.defaultBlockState();
                    };
                    // Waterlogging the state makes its fluid state water, which the check below
                    // requires before placing.
                    if (plant.hasProperty(BlockStateProperties.WATERLOGGED)) plant = plant.setValue(BlockStateProperties.WATERLOGGED, true);
                }
                if (plant.canSurvive(w, water) && plant.getFluidState().is(FluidTags.WATER) && w.setBlock(water, plant, 2)) changed++;
            }
        }
        return changed > 0;
    }

    /**
     * Attempts are counted only after the generator and overworld checks pass, so the report
     * ignores filtered calls.
     */
    private boolean placeInContext(RealScaleFeatureContext context) {
        if (!TVAWorldGuard.hasRealScaleGenerator(context)) return false;
        WorldGenLevel w = context.level();
        if (!w.getLevel().dimension().location().toString().equals("minecraft:overworld")) return false;
        BlockPos origin = context.origin();
        ATTEMPTS[kind.ordinal()].increment();
        // This split depends on every cave kind being declared before the marine kinds in Kind.
        boolean cave = kind.ordinal() <= LAST_CAVE_ORDINAL;
        boolean changed = cave
                ? decorateCave(w, origin, context.random())
                : decorateMarine(w, origin, context.chunkGenerator().getSeaLevel(), context.random());
        if (changed) PLACEMENTS[kind.ordinal()].increment();
        return changed;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return placeInContext(new RealScaleFeatureContext(context));
    }
}
