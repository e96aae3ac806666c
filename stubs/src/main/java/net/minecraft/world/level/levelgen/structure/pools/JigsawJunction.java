// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.structure.pools.JigsawJunction (host API); not RealScale code.
package net.minecraft.world.level.levelgen.structure.pools;

/** Where a jigsaw piece joins its parent, at the parent's ground level. */
public class JigsawJunction {
    private final int sourceX, sourceGroundY, sourceZ;

    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY,
                          StructureTemplatePool.Projection destProjection) {
        this.sourceX = sourceX;
        this.sourceGroundY = sourceGroundY;
        this.sourceZ = sourceZ;
    }

    public int getSourceX() { return sourceX; }

    public int getSourceGroundY() { return sourceGroundY; }

    public int getSourceZ() { return sourceZ; }
}
