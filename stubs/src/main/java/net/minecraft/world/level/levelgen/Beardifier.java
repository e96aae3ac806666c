// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.Beardifier (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/** Fits terrain to structures: per piece and junction, solid below its ground level, air above, 12 blocks out. */
public class Beardifier {
    private final ObjectListIterator<Beardifier.Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;

    public Beardifier(ObjectListIterator<Beardifier.Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
    }

    public double compute(DensityFunction.FunctionContext context) {
        int x = context.blockX(), y = context.blockY(), z = context.blockZ();
        double sum = 0.0;
        while (pieceIterator.hasNext()) {
            Rigid piece = pieceIterator.next();
            BoundingBox box = piece.box();
            // Every adjustment other than NONE gets this one falloff here, while the game handles
            // bury, beard thin, beard box and encapsulate each by its own rule.
            if (piece.terrainAdjustment() != TerrainAdjustment.NONE) {
                sum += term(Math.max(0, Math.max(box.minX() - x, x - box.maxX())),
                        y - (box.minY() + piece.groundLevelDelta()),
                        Math.max(0, Math.max(box.minZ() - z, z - box.maxZ())));
            }
        }
        pieceIterator.back(Integer.MAX_VALUE);
        while (junctionIterator.hasNext()) {
            JigsawJunction junction = junctionIterator.next();
            sum += 0.4 * term(x - junction.getSourceX(), y - junction.getSourceGroundY(), z - junction.getSourceZ());
        }
        junctionIterator.back(Integer.MAX_VALUE);
        return sum;
    }

    private static double term(double dx, double dy, double dz) {
        double fade = 1.0 - (dx * dx + dy * dy + dz * dz) / 144.0;
        return fade <= 0.0 ? 0.0 : (dy < 0 ? fade : -fade) * fade;
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
