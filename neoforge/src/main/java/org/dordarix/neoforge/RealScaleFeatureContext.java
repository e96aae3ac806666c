/*
 * Holds the level, chunk generator, random source and origin of a feature placement. The second
 * constructor takes these four values from a FeaturePlaceContext.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

record RealScaleFeatureContext(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin)
{
    RealScaleFeatureContext(FeaturePlaceContext<?> context) { this(context.level(), context.chunkGenerator(), context.random(), context.origin()); }
}
