// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.LeavesBlock (host API); not RealScale code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Leaves: a full, see-through block; persistent leaves never decay. */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    LeavesBlock() {
        super(Shape.FULL, false, null, Survival.ALWAYS, PERSISTENT, false, WATERLOGGED, false);
    }
}
