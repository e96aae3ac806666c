/*
 * Turns a square height grid of (cells+1)² vertices into unit normals using finite differences
 * along X and Z. compute visits every vertex and asks axisSlope for the slope on each axis.
 * axisSlope reads neighbours through sample, which returns NaN for vertices off the grid or in the
 * hole. insideHole supplies the same hole test to both.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.Objects;

/**
 * Reconstructs display normals from the authoritative clipmap height grid.
 *
 * <p>Normals use world-space {@code Y} as the height value and are returned as unit float
 * vectors; vertices without a finite height or inside the hole get {@code (0, 1, 0)}.
 */
public final class ClipmapSurfaceNormals {
    private ClipmapSurfaceNormals() {}

    /** Packed X/Y/Z unit normals in row-major vertex order. */
    public static float[] compute(float[] heights, int cells, int spacingBlocks,
                                  int holeHalfCells, int radiusCells) {
        Objects.requireNonNull(heights, "heights");
        // holeHalfCells below cells/2 keeps the hole strictly inside the grid, and radiusCells
        // caps how far axisSlope searches for neighbours.
        if (cells < 1 || spacingBlocks < 1 || holeHalfCells < 0 || holeHalfCells >= cells / 2
                || radiusCells < 1 || radiusCells > 8) {
            throw new IllegalArgumentException("invalid surface-normal grid parameters");
        }
        int side = cells + 1;
        // multiplyExact throws on overflow instead of letting a wrapped size match by accident.
        if (heights.length != Math.multiplyExact(side, side)) {
            throw new IllegalArgumentException("height array does not match grid dimensions");
        }
        float[] normals = new float[Math.multiplyExact(heights.length, 3)];
        for (int z = 0; z <= cells; z++) {
            for (int x = 0; x <= cells; x++) {
                int index = z * side + x;
                float centre = heights[index];
                int out = index * 3;
                // Only the Y component is written; X and Z keep the zeros the new array starts
                // with, giving (0, 1, 0).
                if (!Float.isFinite(centre) || insideHole(x, z, cells, holeHalfCells)) {
                    normals[out + 1] = 1.0F;
                    continue;
                }

                float slopeX = axisSlope(heights, cells, spacingBlocks, holeHalfCells,
                        radiusCells, x, z, centre, true);
                float slopeZ = axisSlope(heights, cells, spacingBlocks, holeHalfCells,
                        radiusCells, x, z, centre, false);
                // The surface y = h(x, z) has the normal (-dh/dx, 1, -dh/dz); slopes (1, 0)
                // normalise to about (-0.707, 0.707, 0). The length is at least 1, so the division
                // is never by zero.
                float nx = -slopeX;
                float ny = 1.0F;
                float nz = -slopeZ;
                float inverseLength = 1.0F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                normals[out] = nx * inverseLength;
                normals[out + 1] = ny * inverseLength;
                normals[out + 2] = nz * inverseLength;
            }
        }
        return normals;
    }

    private static float axisSlope(float[] heights, int cells, int spacing, int innerHalfCells,
                                   int maxGap, int x, int z, float centre, boolean xAxis) {
        int side = cells + 1;
        // Centred differences are tried from the widest radius down, so the widest span with both
        // neighbours finite wins, e.g. radius 2, spacing 4, heights 10 and 18 give (18 - 10) / 16
        // = 0.5.
        for (int radius = maxGap; radius >= 1; radius--) {
            float low = sample(heights, cells, innerHalfCells,
                    xAxis ? x - radius : x, xAxis ? z : z - radius);
            float high = sample(heights, cells, innerHalfCells,
                    xAxis ? x + radius : x, xAxis ? z : z + radius);
            if (Float.isFinite(low) && Float.isFinite(high)) {
                return (high - low) / (2.0F * radius * spacing);
            }
        }
        // One-sided fallback, nearest radius first and the forward neighbour before the backward
        // one, measured against the vertex's own height.
        for (int radius = 1; radius <= maxGap; radius++) {
            float high = sample(heights, cells, innerHalfCells,
                    xAxis ? x + radius : x, xAxis ? z : z + radius);
            if (Float.isFinite(high)) return (high - centre) / (radius * spacing);
            float low = sample(heights, cells, innerHalfCells,
                    xAxis ? x - radius : x, xAxis ? z : z - radius);
            if (Float.isFinite(low)) return (centre - low) / (radius * spacing);
        }
        // With no usable neighbour within maxGap the axis counts as flat.
        return 0.0F;
    }

    private static float sample(float[] heights, int cells, int innerHalfCells, int x, int z) {
        if (x < 0 || z < 0 || x > cells || z > cells || insideHole(x, z, cells, innerHalfCells)) {
            // NaN marks a missing sample, which callers detect with Float.isFinite.
            return Float.NaN;
        }
        return heights[z * (cells + 1) + x];
    }

    private static boolean insideHole(int x, int z, int cells, int innerHalfCells) {
        // A vertex is in the hole when both distances to the centre are below innerHalfCells, e.g.
        // cells 64 and half 4 exclude x and z 29..35; a half of 0 disables the hole.
        int centre = cells / 2;
        return innerHalfCells > 0
                && Math.abs(x - centre) < innerHalfCells
                && Math.abs(z - centre) < innerHalfCells;
    }
}
