// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ChunkPos (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16×16 column of blocks. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && x == c.x && z == c.z; }

    /**
     * Minecraft's ChunkPos mixes both coordinates through a linear congruential step, so hash
     * values differ from this plainer sum.
     */
    @Override
    public int hashCode() { return 31 * x + z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
