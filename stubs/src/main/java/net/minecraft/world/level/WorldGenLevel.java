// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.WorldGenLevel (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** The level that features write into during generation. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();
}
