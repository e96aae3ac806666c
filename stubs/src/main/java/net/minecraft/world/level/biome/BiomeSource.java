// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.BiomeSource (host API); not RealScale code.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
