// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks (host API); not RealScale code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block.Shape;
import net.minecraft.world.level.block.Block.Survival;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the project names, with their 1.21.1 shapes, fluids and survival rules. */
public final class Blocks {
    /**
     * Only the dirt blocks count as ground here, while in the game these bush-type plants may also
     * stand on farmland.
     */
    private static final Survival ON_DIRT = (state, level, pos) -> dirt(level.getBlockState(pos.below()));
    private static final Survival ON_STURDY = (state, level, pos) -> sturdyBelow(level, pos);

    /**
     * The block() helper marks every block it builds as opaque, so these three airs give
     * canOcclude() true in this stub, unlike the game, where air never occludes.
     */
    public static final Block AIR = block("air", Shape.AIR);
    public static final Block CAVE_AIR = block("cave_air", Shape.AIR);
    public static final Block VOID_AIR = block("void_air", Shape.AIR);
    public static final Block WATER = register("water", new Block(Shape.NONE, false, Fluids.WATER, Survival.ALWAYS));
    public static final Block LAVA = register("lava", new Block(Shape.NONE, false, Fluids.LAVA, Survival.ALWAYS));

    public static final Block STONE = block("stone", Shape.FULL);
    public static final Block GRANITE = block("granite", Shape.FULL);
    public static final Block DIORITE = block("diorite", Shape.FULL);
    public static final Block ANDESITE = block("andesite", Shape.FULL);
    public static final Block GRASS_BLOCK = block("grass_block", Shape.FULL);
    public static final Block DIRT = block("dirt", Shape.FULL);
    public static final Block COARSE_DIRT = block("coarse_dirt", Shape.FULL);
    public static final Block PODZOL = block("podzol", Shape.FULL);
    public static final Block COBBLESTONE = block("cobblestone", Shape.FULL);
    public static final Block SAND = block("sand", Shape.FULL);
    public static final Block RED_SAND = block("red_sand", Shape.FULL);
    public static final Block GRAVEL = block("gravel", Shape.FULL);
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock());
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock());
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock());
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock());
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock());
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock());
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock());
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock());
    public static final Block SANDSTONE = block("sandstone", Shape.FULL);
    public static final Block SHORT_GRASS = plant("short_grass", ON_DIRT);
    public static final Block FERN = plant("fern", ON_DIRT);
    /**
     * The game also accepts every other coloured terracotta, but this stub names only orange and
     * white.
     */
    public static final Block DEAD_BUSH = plant("dead_bush", (state, level, pos) -> {
        BlockState below = level.getBlockState(pos.below());
        return dirt(below) || sand(below) || below.is(Blocks.TERRACOTTA) || below.is(Blocks.ORANGE_TERRACOTTA)
                || below.is(Blocks.WHITE_TERRACOTTA);
    });
    public static final Block SEAGRASS = register("seagrass", new Block(Shape.NONE, false, Fluids.WATER, ON_STURDY));
    public static final Block POPPY = plant("poppy", ON_DIRT);
    public static final Block BLUE_ORCHID = plant("blue_orchid", ON_DIRT);
    public static final Block ALLIUM = plant("allium", ON_DIRT);
    /**
     * In the game mushrooms stay at any light on the whole mushroom grow tag, which holds mycelium
     * and the nyliums as well as podzol.
     */
    public static final Block BROWN_MUSHROOM = plant("brown_mushroom", Blocks::mushroomSurvives);
    public static final Block RED_MUSHROOM = plant("red_mushroom", Blocks::mushroomSurvives);
    /**
     * The game also rejects barriers, accepts honey blocks, soul sand and full snow stacks, and
     * otherwise wants a full top face, not just any motion-blocking block.
     */
    public static final Block SNOW = plant("snow", (state, level, pos) -> {
        BlockState below = level.getBlockState(pos.below());
        return !below.is(Blocks.ICE) && !below.is(Blocks.PACKED_ICE) && sturdyBelow(level, pos);
    });
    public static final Block ICE = register("ice", new Block(Shape.FULL, false, null, Survival.ALWAYS));
    public static final Block SNOW_BLOCK = block("snow_block", Shape.FULL);
    public static final Block CLAY = block("clay", Shape.FULL);
    public static final Block SUGAR_CANE = plant("sugar_cane", (state, level, pos) -> {
        BlockPos ground = pos.below();
        BlockState below = level.getBlockState(ground);
        if (below.is(Blocks.SUGAR_CANE)) return true;
        if (!dirt(below) && !sand(below)) return false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(ground.relative(side)).is(FluidTags.WATER)) return true;
        }
        return false;
    });
    public static final Block BASALT = register("basalt", new RotatedPillarBlock());
    public static final Block SMOOTH_BASALT = block("smooth_basalt", Shape.FULL);
    /**
     * The game's lichen has a property for each face and stays while any of them rests on a sturdy
     * face, but this stub has only the down face.
     */
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(Shape.NONE, false, null,
            (state, level, pos) -> state.getValue(BlockStateProperties.DOWN) && sturdyBelow(level, pos),
            BlockStateProperties.DOWN, false, BlockStateProperties.WATERLOGGED, false));
    public static final Block END_STONE = block("end_stone", Shape.FULL);
    public static final Block WHITE_TERRACOTTA = block("white_terracotta", Shape.FULL);
    public static final Block ORANGE_TERRACOTTA = block("orange_terracotta", Shape.FULL);
    public static final Block TERRACOTTA = block("terracotta", Shape.FULL);
    public static final Block PACKED_ICE = block("packed_ice", Shape.FULL);
    public static final Block RED_SANDSTONE = block("red_sandstone", Shape.FULL);
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock());
    /**
     * The game also counts kelp plant below as support and rejects magma blocks.
     */
    public static final Block KELP = register("kelp", new Block(Shape.NONE, false, Fluids.WATER,
            (state, level, pos) -> level.getBlockState(pos.below()).is(Blocks.KELP) || sturdyBelow(level, pos)));
    public static final Block DEAD_BRAIN_CORAL_FAN = coralFan("dead_brain_coral_fan");
    public static final Block DEAD_HORN_CORAL_FAN = coralFan("dead_horn_coral_fan");
    public static final Block TUBE_CORAL_FAN = coralFan("tube_coral_fan");
    public static final Block BRAIN_CORAL_FAN = coralFan("brain_coral_fan");
    public static final Block BUBBLE_CORAL_FAN = coralFan("bubble_coral_fan");
    public static final Block FIRE_CORAL_FAN = coralFan("fire_coral_fan");
    public static final Block HORN_CORAL_FAN = coralFan("horn_coral_fan");
    public static final Block SEA_PICKLE = register("sea_pickle", new Block(Shape.PARTIAL, false, null, ON_STURDY,
            BlockStateProperties.WATERLOGGED, true));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Shape.FULL, false, null, Survival.ALWAYS));
    public static final Block AMETHYST_BLOCK = block("amethyst_block", Shape.FULL);
    public static final Block TUFF = block("tuff", Shape.FULL);
    public static final Block CALCITE = block("calcite", Shape.FULL);
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(Shape.PARTIAL, false, null,
            (state, level, pos) -> {
                Direction tip = state.getValue(BlockStateProperties.VERTICAL_DIRECTION);
                BlockPos support = pos.relative(tip.getOpposite());
                BlockState base = level.getBlockState(support);
                return base.isFaceSturdy(level, support, tip) || base.is(Blocks.POINTED_DRIPSTONE)
                        && base.getValue(BlockStateProperties.VERTICAL_DIRECTION) == tip;
            }, BlockStateProperties.VERTICAL_DIRECTION, Direction.UP, BlockStateProperties.WATERLOGGED, false));
    public static final Block DRIPSTONE_BLOCK = block("dripstone_block", Shape.FULL);
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Shape.PARTIAL, false, null,
            (state, level, pos) -> !level.isEmptyBlock(pos.below())));
    public static final Block MOSS_BLOCK = block("moss_block", Shape.FULL);
    public static final Block STONE_BRICKS = block("stone_bricks", Shape.FULL);
    public static final Block WHITE_CONCRETE = block("white_concrete", Shape.FULL);
    public static final Block BLACK_CONCRETE = block("black_concrete", Shape.FULL);
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock());
    public static final Block ROOTED_DIRT = block("rooted_dirt", Shape.FULL);
    public static final Block MUD = block("mud", Shape.SOLID);
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Shape.FULL, false, null, Survival.ALWAYS,
            BlockStateProperties.WATERLOGGED, false));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Block block(String id, Shape shape) {
        return register(id, new Block(shape, true, null, Survival.ALWAYS));
    }

    private static Block plant(String id, Survival survival) {
        return register(id, new Block(Shape.NONE, false, null, survival));
    }

    private static Block coralFan(String id) {
        return register(id, new Block(Shape.NONE, false, null, ON_STURDY, BlockStateProperties.WATERLOGGED, true));
    }

    /** The blocks of the dirt tag. */
    private static boolean dirt(BlockState state) {
        // The game's dirt tag also lists mycelium and muddy mangrove roots, which this stub leaves
        // out.
        return state.is(DIRT) || state.is(GRASS_BLOCK) || state.is(PODZOL) || state.is(COARSE_DIRT)
                || state.is(ROOTED_DIRT) || state.is(MOSS_BLOCK) || state.is(MUD);
    }

    private static boolean sand(BlockState state) {
        return state.is(SAND) || state.is(RED_SAND);
    }

    private static boolean sturdyBelow(LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /** Mushrooms grow on podzol, or in the dark on a solid opaque block. */
    private static boolean mushroomSurvives(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.is(PODZOL) || level.getRawBrightness(pos, 0) < 13 && below.isSolidRender(level, pos.below());
    }
}
