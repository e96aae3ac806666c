// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

public final class NoiseGeneratorSettings {
}
