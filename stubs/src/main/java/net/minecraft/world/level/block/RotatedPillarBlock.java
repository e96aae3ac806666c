// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.RotatedPillarBlock (host API); not RealScale code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Logs and pillars: a full block with an axis. */
public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    RotatedPillarBlock() {
        super(Shape.FULL, true, null, Survival.ALWAYS, AXIS, Direction.Axis.Y);
    }
}
