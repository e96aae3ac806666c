/*
 * Builds the vertex and index arrays for one clipmap ring, holding grid positions only and no
 * heights. vertices lays out the top layer followed by an identical bottom layer, so a bottom
 * vertex's index is its top index plus (cells+1)^2. surfaceIndices and indices both emit two
 * triangles per grid cell outside the centered hole, and indices then adds skirt quads that use
 * that offset to reach the bottom layer. All three require cells to be a power of two from 16 to
 * 256.
 */
package org.dordarix.neoforge.client.clipmap;

/**
 * Generates the clipmap ring mesh: a top and a bottom layer of {@code (cells + 1)^2} grid vertices.
 *
 * <p>Vertex attributes are {@code x, z, layer} where {@code layer} is 0 or 1. Skirt quads join both
 * layers along the outer edge and around the inner hole.
 */
public final class ClipmapRingMesh {
    private ClipmapRingMesh() {}

    public static float[] vertices(int cells) {
        validateCells(cells);
        int side = cells + 1;
        int vertexCountPerPlane = Math.multiplyExact(side, side);
        // Three floats per vertex across two layers; for example, cells 16 gives 289 vertices per
        // layer and 1734 floats.
        float[] values = new float[Math.multiplyExact(vertexCountPerPlane, 6)];
        for (int layer = 0; layer < 2; layer++) {
            int vertexOffset = layer * vertexCountPerPlane;
            for (int z = 0; z <= cells; z++) {
                for (int x = 0; x <= cells; x++) {
                    int target = (vertexOffset + z * side + x) * 3;
                    values[target] = x;
                    values[target + 1] = z;
                    values[target + 2] = layer;
                }
            }
        }
        return values;
    }

    /**
     * Triangle indices of the top layer only, leaving out the centered hole.
     */
    public static int[] surfaceIndices(int cells, int innerHalfCells) {
        validateCells(cells);
        if (innerHalfCells < 0 || innerHalfCells >= cells / 2) {
            throw new IllegalArgumentException("inner half cells must be 0..(cells/2-1)");
        }
        int side = cells + 1;
        // The hole covers cell columns and rows holeStart..holeEnd-1. For example, cells 16 with
        // innerHalfCells 4 gives 4..11, leaving 256 - 64 = 192 quads and 1152 indices;
        // innerHalfCells 0 leaves no hole at all.
        int holeStart = cells / 2 - innerHalfCells;
        int holeEnd = cells / 2 + innerHalfCells;
        int hole = holeEnd - holeStart;
        int quads = cells * cells - hole * hole;
        int[] indices = new int[Math.multiplyExact(6, quads)];
        int pointer = 0;
        for (int z = 0; z < cells; z++) {
            for (int x = 0; x < cells; x++) {
                if (x >= holeStart && x < holeEnd && z >= holeStart && z < holeEnd) continue;
                int southWest = z * side + x;
                int northWest = (z + 1) * side + x;
                int southEast = southWest + 1;
                int northEast = northWest + 1;
                // Both triangles share the southEast–northWest diagonal.
                indices[pointer++] = southWest;
                indices[pointer++] = northWest;
                indices[pointer++] = southEast;
                indices[pointer++] = southEast;
                indices[pointer++] = northWest;
                indices[pointer++] = northEast;
            }
        }
        if (pointer != indices.length) throw new IllegalStateException("surface index count mismatch");
        return indices;
    }

    /**
     * Top-layer triangles outside the centered hole, followed by skirt quads joining the top and bottom
     * layers along the outer edge and then around the inner hole.
     */
    public static int[] indices(int cells, int innerHalfCells) {
        validateCells(cells);
        // Unlike surfaceIndices, this rejects an inner half of zero, so the mesh always has a hole
        // with skirts around it.
        if (innerHalfCells < 1 || innerHalfCells >= cells / 2) {
            throw new IllegalArgumentException("inner half cells must be 1..(cells/2-1)");
        }
        int side = cells + 1;
        int vertexCountPerPlane = Math.multiplyExact(side, side);
        int holeStart = cells / 2 - innerHalfCells;
        int holeEnd = cells / 2 + innerHalfCells;
        int hole = holeEnd - holeStart;
        int fillQuads = cells * cells - hole * hole;
        // Four outer edges of cells segments each, plus four hole edges of hole segments each.
        // With cells 16 and innerHalfCells 4 that is 64 + 32 skirt quads plus 192 fill quads, 1728
        // indices in all.
        int skirtQuads = 4 * cells + 4 * hole;
        int[] values = new int[Math.multiplyExact(6, fillQuads + skirtQuads)];
        int pointer = 0;

        for (int z = 0; z < cells; z++) {
            for (int x = 0; x < cells; x++) {
                if (x >= holeStart && x < holeEnd && z >= holeStart && z < holeEnd) continue;
                int southWest = z * side + x;
                int northWest = (z + 1) * side + x;
                int southEast = southWest + 1;
                int northEast = northWest + 1;
                values[pointer++] = southWest;
                values[pointer++] = northWest;
                values[pointer++] = southEast;
                values[pointer++] = southEast;
                values[pointer++] = northWest;
                values[pointer++] = northEast;
            }
        }

        // Each step adds one segment to the z = 0 row, the z = cells row, the x = 0 column and the
        // x = cells column.
        for (int i = 0; i < cells; i++) {
            pointer = quad(values, pointer, i, i + 1, vertexCountPerPlane);
            pointer = quad(values, pointer, cells * side + i,
                    cells * side + i + 1, vertexCountPerPlane);
            pointer = quad(values, pointer, i * side, (i + 1) * side, vertexCountPerPlane);
            pointer = quad(values, pointer, i * side + cells,
                    (i + 1) * side + cells, vertexCountPerPlane);
        }
        // Hole edges run along rows z = holeStart and z = holeEnd and columns x = holeStart
        // and x = holeEnd. These vertices also belong to the surface triangles.
        for (int i = holeStart; i < holeEnd; i++) {
            // Each step adds one segment to each of the four sides of the hole.
            pointer = quad(values, pointer, holeStart * side + i,
                    holeStart * side + i + 1, vertexCountPerPlane);
            pointer = quad(values, pointer, holeEnd * side + i,
                    holeEnd * side + i + 1, vertexCountPerPlane);
            pointer = quad(values, pointer, i * side + holeStart,
                    (i + 1) * side + holeStart, vertexCountPerPlane);
            pointer = quad(values, pointer, i * side + holeEnd,
                    (i + 1) * side + holeEnd, vertexCountPerPlane);
        }
        if (pointer != values.length) throw new IllegalStateException("skirt index count mismatch");
        return values;
    }

    /**
     * Splits the vertical quad between the top edge topA–topB and its bottom-layer copy into two
     * triangles, advancing pointer by six.
     */
    private static int quad(int[] values, int pointer, int topA, int topB, int bottomOffset) {
        values[pointer++] = topA;
        values[pointer++] = topB;
        values[pointer++] = topA + bottomOffset;
        values[pointer++] = topB;
        values[pointer++] = topB + bottomOffset;
        values[pointer++] = topA + bottomOffset;
        return pointer;
    }

    private static void validateCells(int cells) {
        // cells & (cells - 1) is zero only for powers of two, so combined with the range this
        // allows 16, 32, 64, 128 and 256.
        if (cells < 16 || cells > 256 || (cells & (cells - 1)) != 0) {
            throw new IllegalArgumentException("cells must be a power of two, 16..256");
        }
    }
}
