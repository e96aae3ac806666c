// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (host API); not RealScale code.
package net.minecraft.world.level.levelgen.structure.pools;

/** Shell: only the projection a jigsaw junction carries. */
public class StructureTemplatePool {
    public enum Projection { RIGID }
}
