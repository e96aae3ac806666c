// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockGetter (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** The first cell along the ray whose block (or fluid, as {@code context} asks) stops it, hit on the face entered; else a miss. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        double[] start = {from.x, from.y, from.z};
        double[] d = {delta.x, delta.y, delta.z};
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        Direction entered = null;
        double t = 0.0;
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (context.stopsAt(getBlockState(pos), getFluidState(pos))) {
                return new BlockHitResult(from.add(delta.scale(t)), entered == null ? Direction.UP : entered, pos, entered == null);
            }
            int axis = -1;
            double next = 1.0;
            for (int a = 0; a < 3; a++) {
                if (d[a] == 0.0) continue;
                double crossing = ((d[a] > 0.0 ? cell[a] + 1 : cell[a]) - start[a]) / d[a];
                if (crossing < next) {
                    next = crossing;
                    axis = a;
                }
            }
            if (axis < 0) {
                Vec3 to = context.getTo();
                int major = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
                // A miss here faces the ray's direction of travel along its longest axis;
                // Minecraft's clip uses the nearest direction of from minus to, the opposite way.
                return BlockHitResult.miss(to, faces[major][d[major] > 0.0 ? 1 : 0], BlockPos.containing(to.x, to.y, to.z));
            }
            t = next;
            cell[axis] += d[axis] > 0.0 ? 1 : -1;
            entered = faces[axis][d[axis] > 0.0 ? 0 : 1];
        }
    }
}
