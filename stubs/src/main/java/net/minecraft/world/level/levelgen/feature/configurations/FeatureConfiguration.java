// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
