// Stand-in for Minecraft 1.21.1's net.minecraft.core.QuartPos (host API); not RealScale code.
package net.minecraft.core;

/** Biome quart coordinates: 4 blocks each. */
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int toBlock(int quart) { return quart << 2; }
}
