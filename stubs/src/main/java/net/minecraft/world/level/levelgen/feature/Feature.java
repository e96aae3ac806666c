// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.Feature (host API); not RealScale code.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC> {
}
