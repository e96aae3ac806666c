// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelHeightAccessor (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A vertical range of blocks: min inclusive, max exclusive. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
}
