package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Groups one placement's level, generator, random source and origin as final components.
 */
record RealScaleFeatureContext(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin)
{
}
