// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.ServerLevelData (host API); not RealScale code.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** A server world's saved data; the stand-in keeps only the spawn setter. */
public interface ServerLevelData {
    void setSpawn(BlockPos pos, float angle);
}
