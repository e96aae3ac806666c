// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.structure.TerrainAdjustment (host API); not RealScale code.
package net.minecraft.world.level.levelgen.structure;

/** How a structure piece reshapes the terrain around it. */
public enum TerrainAdjustment {
    NONE, BEARD_THIN
}
