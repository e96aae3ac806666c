// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import java.util.Optional;

/** What a feature is placed with: level, generator, random, origin and configuration. */
public record FeaturePlaceContext<FC extends FeatureConfiguration>(Optional<ConfiguredFeature<?, ?>> topFeature, WorldGenLevel level,
                                                                   ChunkGenerator chunkGenerator, RandomSource random,
                                                                   BlockPos origin, FC config) {
}
