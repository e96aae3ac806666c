// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome (host API); not RealScale code.
package net.minecraft.world.level.biome;

public class Biome {
}
