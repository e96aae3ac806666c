// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.Feature (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A kind of placeable feature; data configures it under its registered id. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config), ConfiguredFeature::config);
    }

    public MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() { return configuredCodec; }

    /** Places the feature at the context's origin; true when something was placed. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
