package org.dordarix.neoforge.client.clipmap;

/**
 * CPU-side math for the clipmap vertex morphing: an edge blend weight, the height on the coarser
 * parent lattice, and the blend between both heights.
 */
public final class ClipmapMorphMath {
    private ClipmapMorphMath() {}

    /**
     * Weight is 1 on the grid border and falls by smoothstep to 0 at morphRadius cells inward. For
     * example, with cells 64, radius 8 and nearest edge 4 cells away, distance is 0.5 and the
     * weight is 0.5.
     */
    public static double edgeWeight(int localX, int localZ, int cells, int morphRadius) {
        if (cells < 16 || morphRadius < 1 || morphRadius >= cells / 2
                || localX < 0 || localZ < 0 || localX > cells || localZ > cells) {
            throw new IllegalArgumentException("invalid geomorph grid");
        }
        int edgeDistance = Math.min(Math.min(localX, localZ), Math.min(cells - localX, cells - localZ));
        double distance = Math.max(0.0, Math.min(1.0, (double) edgeDistance / morphRadius));
        return 1.0 - (distance * distance * (3.0 - 2.0 * distance));
    }

    public static double parentHeight(int localX, int localZ, double southWest,
            double southEast, double northWest, double northEast) {
        if (localX < 0 || localZ < 0) throw new IllegalArgumentException("negative grid position");
        // u and v are 0 on even coordinates and 0.5 on odd ones. An even/even vertex returns
        // southWest, and an odd x with even z returns the southWest–southEast midpoint. Odd/odd
        // returns the southEast–northWest diagonal midpoint.
        double u = (localX & 1) * 0.5;
        double v = (localZ & 1) * 0.5;
        // Interpolate within one of the two triangles of the parent quad, split along its diagonal.
        if (u + v <= 1.0) return southWest + u * (southEast - southWest) + v * (northWest - southWest);
        return northEast + (1.0 - u) * (northWest - northEast) + (1.0 - v) * (southEast - northEast);
    }

    public static double morphHeight(double fineHeight, double parentHeight, double blendToParent) {
        if (!Double.isFinite(fineHeight) || !Double.isFinite(parentHeight)
                || !Double.isFinite(blendToParent) || blendToParent < 0.0 || blendToParent > 1.0) {
            throw new IllegalArgumentException("invalid geomorph blend");
        }
        // Blend 0 keeps the fine height and 1 gives the parent height.
        return fineHeight + (parentHeight - fineHeight) * blendToParent;
    }
}
