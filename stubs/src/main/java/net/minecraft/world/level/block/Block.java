// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block (host API); not RealScale code.
package net.minecraft.world.level.block;

public class Block {
}
