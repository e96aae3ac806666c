/*
 * Decorates one chunk with small props: either a short fallen spruce log with scattered moss
 * carpet, or a few reeds, ferns or grass tufts beside water. `place` picks the variant from the
 * habitat fixed at construction. It runs only for noise-based generators whose settings key is in
 * the namespace it checks. Each placement reads the motion-blocking-no-leaves heightmap to find
 * the top solid block. It then rejects any position that falls outside the origin's chunk or sits
 * within two blocks of the build limit.
 */
package org.dordarix.neoforge;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Schema-free in-chunk habitat props; no neighbour chunks and no block-entity tooling. */
public final class VanillaHabitatFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Selects which of the two placement routines this feature instance runs; the value is fixed
     * for the feature's lifetime.
     */
    public enum Habitat { FALLEN_TIMBER, RIPARIAN_REEDS }
    private final Habitat habitat;

    public VanillaHabitatFeature(Habitat habitat) { super(NoneFeatureConfiguration.CODEC); this.habitat = habitat; }

    /**
     * Inclusive bounds test against the chunk's 16×16 block footprint; Y is ignored.
     */
    private static boolean inside(ChunkPos chunk, BlockPos p) {
        return p.getX() >= chunk.getMinBlockX() && p.getX() <= chunk.getMaxBlockX() && p.getZ() >= chunk.getMinBlockZ() && p.getZ() <= chunk.getMaxBlockZ();
    }
    private static boolean soil(BlockState ground) { return ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.PODZOL) || ground.is(Blocks.DIRT) || ground.is(Blocks.COARSE_DIRT) || ground.is(Blocks.MOSS_BLOCK); }
    private static boolean bank(BlockState ground) { return soil(ground) || ground.is(Blocks.MUD) || ground.is(Blocks.SAND) || ground.is(Blocks.CLAY); }
    /**
     * True when any of the four horizontal neighbours of the air block, or the block directly
     * under that neighbour, is water or ice. This lets a plant on a bank one block above the water
     * line still count.
     */
    private static boolean waterside(WorldGenLevel level, BlockPos air) { for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos n = air.relative(d); BlockState u = level.getBlockState(n), l = level.getBlockState(n.below()); if (u.is(Blocks.WATER) || u.is(Blocks.ICE) || l.is(Blocks.WATER) || l.is(Blocks.ICE)) return true; } return false; }

    private static boolean fallenTimber(WorldGenLevel level, ChunkPos chunk, BlockPos origin, RandomSource random) {
        // Length is 3, 4 or 5 logs and always runs in the positive direction of the chosen axis.
        // For example, an origin at the chunk's max X with axis X fails at its second log.
        Direction.Axis axis = random.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z; int length = 3 + random.nextInt(3), dx = axis == Direction.Axis.X ? 1 : 0, dz = axis == Direction.Axis.Z ? 1 : 0; BlockPos[] logs = new BlockPos[length]; int commonGround = Integer.MIN_VALUE;
        // All checks finish before any block is set, so the log is all-or-nothing. Every column
        // must be soil, have two air blocks above and share the first column's surface Y, or
        // nothing is placed.
        for (int i = 0; i < length; i++) { int x = origin.getX() + i * dx, z = origin.getZ() + i * dz, surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1; BlockPos surface = new BlockPos(x, surfaceY, z), log = surface.above(); if (!inside(chunk, log) || log.getY() + 2 >= level.getMaxBuildHeight() || !soil(level.getBlockState(surface)) || !level.getBlockState(log).isAir() || !level.getBlockState(log.above()).isAir()) return false; if (commonGround == Integer.MIN_VALUE) commonGround = surfaceY; if (surfaceY != commonGround) return false; logs[i] = log; }
        // Orients the log along the run axis and sets every position collected above.
        BlockState wood = Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis); for (BlockPos log : logs) level.setBlock(log, wood, Block.UPDATE_CLIENTS);
        // Each log independently gets a moss carpet with a 1 in 3 chance, and only where the
        // carpet can survive on that log.
        for (BlockPos log : logs) { BlockPos top = log.above(); BlockState carpet = Blocks.MOSS_CARPET.defaultBlockState(); if (random.nextInt(3) == 0 && level.getBlockState(top).isAir() && carpet.canSurvive(level, top)) level.setBlock(top, carpet, Block.UPDATE_CLIENTS); }
        return true;
    }

    private static boolean riparianReeds(WorldGenLevel level, ChunkPos chunk, BlockPos origin, RandomSource random) {
        // Makes up to 12 random tries within ±2 blocks of the origin and stops after 4 plants.
        // Sugar cane is chosen with a 1 in 3 chance and otherwise a fern. Short grass is the
        // fallback when the choice cannot survive there, and a try that still fails places
        // nothing.
        int placed = 0; for (int i = 0; i < 12 && placed < 4; i++) { int x = origin.getX() + random.nextInt(5) - 2, z = origin.getZ() + random.nextInt(5) - 2, y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1; BlockPos ground = new BlockPos(x, y, z), plant = ground.above(); if (!inside(chunk, plant) || plant.getY() + 2 >= level.getMaxBuildHeight() || !bank(level.getBlockState(ground)) || !level.getBlockState(plant).isAir() || !waterside(level, plant)) continue; BlockState s = random.nextInt(3) == 0 ? Blocks.SUGAR_CANE.defaultBlockState() : Blocks.FERN.defaultBlockState(); if (!s.canSurvive(level, plant)) s = Blocks.SHORT_GRASS.defaultBlockState(); if (s.canSurvive(level, plant)) { level.setBlock(plant, s, Block.UPDATE_CLIENTS); placed++; } }
        return placed > 0;
    }

    @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Other generator types are skipped and reported as not placed.
        ChunkGenerator generator = context.chunkGenerator(); if (!(generator instanceof NoiseBasedChunkGenerator noise)) return false;
        // A settings holder without a registry key also causes a skip.
        Optional<ResourceKey<NoiseGeneratorSettings>> key = noise.generatorSettings().unwrapKey(); if (key.isEmpty()) return false; ResourceLocation id = key.get().location(); if (!id.getNamespace().equals("realscale")) return false;
        WorldGenLevel level = context.level(); ChunkPos chunk = new ChunkPos(context.origin());
        // Uses the origin's own chunk as the bound for every position either routine may touch.
        return habitat == Habitat.FALLEN_TIMBER ? fallenTimber(level, chunk, context.origin(), context.random()) : riparianReeds(level, chunk, context.origin(), context.random());
    }
}
