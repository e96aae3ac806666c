/*
 * Builds a rectangular grid of cells sampled every cellSize blocks from the origin and routes each
 * cell to its steepest downhill neighbour among eight. Diagonal drops are weighted by 1/√2. Cells
 * whose receiver lies inside the grid are then processed upstream-first by a queue-based
 * topological pass. That pass adds each cell's runoff into its receiver and derives a stream
 * order. The result is an immutable Tile of per-cell arrays indexed row * width + col.
 */
package org.dordarix.neoforge;

import java.util.ArrayDeque;

/** Deterministic bounded tile routing: D8 receivers with stable four-then-diagonal tie order. */
public final class WatershedRoutingMath {
    private WatershedRoutingMath() {}
    /**
     * Indices 0–3 are +X, −X, +Z, −Z and 4–7 are diagonals. Because a candidate replaces the best
     * only on a strictly higher score, ties go to the lowest index.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};
    private static final double DIAGONAL_INV = 1.0 / Math.sqrt(2.0);

    @FunctionalInterface public interface Elevation { int at(int x, int z); }
    @FunctionalInterface public interface Runoff { long at(int x, int z); }

    public static final class Tile {
        public final int originX, originZ, width, height, cellSize;
        private final int[] elevation, downstreamX, downstreamZ, downstreamIndex, streamOrder;
        private final long[] runoff, accumulatedRunoff;

        private Tile(int originX, int originZ, int width, int height, int cellSize, int[] elevation, int[] downstreamX, int[] downstreamZ, int[] downstreamIndex, int[] streamOrder, long[] runoff, long[] accumulatedRunoff) {
            this.originX = originX; this.originZ = originZ; this.width = width; this.height = height; this.cellSize = cellSize; this.elevation = elevation; this.downstreamX = downstreamX; this.downstreamZ = downstreamZ; this.downstreamIndex = downstreamIndex; this.streamOrder = streamOrder; this.runoff = runoff; this.accumulatedRunoff = accumulatedRunoff;
        }
        private int index(int col, int row) { if (col < 0 || col >= width || row < 0 || row >= height) throw new IndexOutOfBoundsException(col + "," + row); return row * width + col; }
        public int elevation(int col, int row) { return elevation[index(col, row)]; }
        public int downstreamX(int col, int row) { return downstreamX[index(col, row)]; }
        public int downstreamZ(int col, int row) { return downstreamZ[index(col, row)]; }
        public int downstreamIndex(int col, int row) { return downstreamIndex[index(col, row)]; }
        public long localRunoff(int col, int row) { return runoff[index(col, row)]; }
        public long accumulation(int col, int row) { return accumulatedRunoff[index(col, row)]; }
        public int streamOrder(int col, int row) { return streamOrder[index(col, row)]; }
        /**
         * Non-zero only when the cell has a receiver that lies outside the tile; sinks with no
         * lower neighbour report 0 here.
         */
        public long edgeOutflow(int col, int row) { int i = index(col, row); return downstreamIndex[i] < 0 && downstreamX[i] != Integer.MIN_VALUE ? accumulatedRunoff[i] : 0L; }
    }

    public static Tile solve(int originX, int originZ, int width, int height, int cellSize, Elevation elevation, Runoff runoff) {
        // The product is computed in long so oversized dimensions are rejected instead of
        // overflowing; the cap allows at most 512×512 cells.
        if (width < 1 || height < 1 || cellSize < 1 || (long) width * height > 262144L) throw new IllegalArgumentException("Expected bounded regional grid");
        if (elevation == null || runoff == null) throw new IllegalArgumentException("Elevation and runoff required");
        int n = width * height; int[] heights = new int[n], downstreamX = new int[n], downstreamZ = new int[n], receiver = new int[n], inDegree = new int[n], order = new int[n], topOrder = new int[n], topCount = new int[n];
        long[] local = new long[n], accumulated = new long[n];
        // World coordinates are computed in long and converted with toIntExact, so a grid reaching
        // beyond the int range throws ArithmeticException. Accumulation starts at each cell's own
        // runoff, and MIN_VALUE marks "no receiver".
        for (int row = 0; row < height; row++) for (int col = 0; col < width; col++) { int i = row * width + col, x = Math.toIntExact(originX + (long) col * cellSize), z = Math.toIntExact(originZ + (long) row * cellSize); heights[i] = elevation.at(x, z); local[i] = runoff.at(x, z); if (local[i] < 0L) throw new IllegalArgumentException("Negative runoff"); accumulated[i] = local[i]; downstreamX[i] = Integer.MIN_VALUE; downstreamZ[i] = Integer.MIN_VALUE; receiver[i] = -1; }
        for (int row = 0; row < height; row++) for (int col = 0; col < width; col++) {
            int i = row * width + col, x = Math.toIntExact(originX + (long) col * cellSize), z = Math.toIntExact(originZ + (long) row * cellSize); double best = 0.0; int chosen = -1;
            // Neighbours outside the grid are sampled through the elevation callback at world
            // coordinates. For example, from height 100, a cardinal neighbour at 97 scores 3 and
            // beats a diagonal at 96, which scores 4 × 0.707 ≈ 2.83. Flat or uphill neighbours
            // never qualify.
            for (int d = 0; d < 8; d++) { int nc = col + DX[d], nr = row + DZ[d], nx = Math.toIntExact(x + (long) DX[d] * cellSize), nz = Math.toIntExact(z + (long) DZ[d] * cellSize); int h = nc >= 0 && nc < width && nr >= 0 && nr < height ? heights[nr * width + nc] : elevation.at(nx, nz); long drop = (long) heights[i] - h; if (drop > 0L) { double score = drop * (d < 4 ? 1.0 : DIAGONAL_INV); if (score > best) { best = score; chosen = d; } } }
            // Only in-grid receivers get an index and an in-degree count; out-of-grid receivers
            // keep just their world coordinates.
            if (chosen >= 0) { int nc = col + DX[chosen], nr = row + DZ[chosen]; downstreamX[i] = Math.toIntExact(x + (long) DX[chosen] * cellSize); downstreamZ[i] = Math.toIntExact(z + (long) DZ[chosen] * cellSize); if (nc >= 0 && nc < width && nr >= 0 && nr < height) { receiver[i] = nr * width + nc; inDegree[receiver[i]]++; } }
        }
        // Seeds the queue with cells that nothing drains into, so every cell is dequeued only
        // after all its upstream cells.
        ArrayDeque<Integer> queue = new ArrayDeque<>(); for (int i = 0; i < n; i++) if (inDegree[i] == 0) queue.addLast(i);
        int processed = 0;
        while (!queue.isEmpty()) {
            int i = queue.removeFirst(); processed++;
            // A cell's order is 1 for a source. Otherwise it is the highest incoming order, plus
            // one when at least two inflows share that maximum. Two order-1 inflows give 2, while
            // inflows of 2 and 1 give 2.
            order[i] = topOrder[i] == 0 ? 1 : topOrder[i] + (topCount[i] >= 2 ? 1 : 0); int r = receiver[i];
            // addExact makes accumulated runoff throw on long overflow instead of wrapping.
            if (r < 0) continue; accumulated[r] = Math.addExact(accumulated[r], accumulated[i]);
            if (order[i] > topOrder[r]) { topOrder[r] = order[i]; topCount[r] = 1; } else if (order[i] == topOrder[r]) topCount[r]++;
            if (--inDegree[r] == 0) queue.addLast(r);
        }
        // Any cell never dequeued means the receiver links did not form an acyclic graph.
        if (processed != n) throw new IllegalStateException("Drainage contains a cycle");
        return new Tile(originX, originZ, width, height, cellSize, heights, downstreamX, downstreamZ, receiver, order, local, accumulated);
    }
}
