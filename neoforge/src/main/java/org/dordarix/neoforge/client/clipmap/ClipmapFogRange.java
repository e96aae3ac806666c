/*
 * Derives fog start and end distances from the clipmap grid size, finest cell spacing and level
 * count, and the constructor rejects any pair that is non-finite, non-positive or not increasing.
 */
package org.dordarix.neoforge.client.clipmap;

/**
 * Computes fog endpoints from the configured clipmap ring geometry: fog starts at 62% and ends at
 * 98% of the outermost ring's half extent.
 */
public record ClipmapFogRange(float startBlocks, float endBlocks) {
    public ClipmapFogRange {
        if (!Float.isFinite(startBlocks) || !Float.isFinite(endBlocks)
                || startBlocks <= 0.0f || endBlocks <= startBlocks) {
            throw new IllegalArgumentException("fog end must exceed positive start");
        }
    }

    public static ClipmapFogRange forGrid(int gridCells, int finestSpacingBlocks, int levelCount) {
        if (gridCells < 16 || (gridCells & (gridCells - 1)) != 0
                || finestSpacingBlocks < 1 || (finestSpacingBlocks & (finestSpacingBlocks - 1)) != 0
                || levelCount < 1 || levelCount > 8) {
            throw new IllegalArgumentException("invalid clipmap fog layout");
        }
        // Each level doubles the spacing, so the outermost half extent is gridCells/2 × spacing ×
        // 2^(levels−1); for example, 64 cells, spacing 1 and 4 levels give 256, so fog runs from
        // 158.72 to 250.88 blocks.
        double farHalfExtent = (gridCells / 2.0) * finestSpacingBlocks * (1L << (levelCount - 1));
        if (!Double.isFinite(farHalfExtent) || farHalfExtent > 1.7014117331926443E38) {
            throw new IllegalArgumentException("clipmap fog range overflow");
        }
        return new ClipmapFogRange((float) (farHalfExtent * 0.62), (float) (farHalfExtent * 0.98));
    }
}
