// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** Sets a block; {@code flags} as Block.UPDATE_*. False when the position is outside the build height. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
