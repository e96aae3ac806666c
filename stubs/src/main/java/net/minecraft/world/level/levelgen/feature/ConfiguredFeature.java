// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import java.util.Optional;

/** A feature with its configuration, as data writes it: {@code {"type": <feature id>, "config": {...}}}. */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = BuiltInRegistries.FEATURE.byNameCodec()
            .<ConfiguredFeature<?, ?>>dispatch(configured -> configured.feature(), Feature::configuredCodec);

    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        return feature.place(new FeaturePlaceContext<>(Optional.of(this), level, chunkGenerator, random, origin, config));
    }
}
