// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/** The empty configuration: {@code "config": {}}. */
public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> CODEC = Codec.unit(INSTANCE);

    private NoneFeatureConfiguration() {}
}
