/*
 * Plans how one level's wrapped height texture of (gridCells+1)² samples is refreshed after its
 * origin moves. between turns the origin change into whole-sample shifts and advances the wrap
 * offsets with floorMod. It lists the strips that scroll into view, plus the parts of the former
 * hole that are no longer covered. It falls back to fullUpload when the old offsets are out of
 * range, the move is not a multiple of spacing, the shift exceeds the grid, or the upload would
 * reach 70 % of the samples. Plan and Rect check their own fields on construction.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes which height-texture rectangles a recentring clipmap level must re-sample.
 */
public final class ClipmapTextureUpdatePlan {
    /**
     * Coordinates and sizes are in texture samples; construction fails for a negative origin or a
     * zero size.
     */
    public record Rect(int x, int z, int width, int height) {
        public Rect {
            if (x < 0 || z < 0 || width < 1 || height < 1) {
                throw new IllegalArgumentException("texture update rectangle must be positive");
            }
        }
    }

    public record Plan(boolean fullRefresh, int offsetX, int offsetZ,
                       List<Rect> rectangles, long uploadedSamples) {
        public Plan {
            // Copied before validation, so a Plan never shares the caller's list.
            rectangles = List.copyOf(rectangles);
            if (offsetX < 0 || offsetZ < 0 || uploadedSamples < 0L) {
                throw new IllegalArgumentException("invalid texture update plan");
            }
        }
    }

    private ClipmapTextureUpdatePlan() {}

    /** First-window upload or worst-case fallback for one level. */
    public static Plan fullUpload(int gridCells) {
        validateGrid(gridCells);
        // For example, 64 cells give 65 × 65 = 4225 samples.
        int side = gridCells + 1;
        return new Plan(true, 0, 0, List.of(new Rect(0, 0, side, side)),
                (long) side * side);
    }

    /** Builds a wrapped update for a level whose world origin moved by whole sample spacings. */
    public static Plan between(int gridCells, int spacing,
                               long previousOriginX, long previousOriginZ,
                               int previousOffsetX, int previousOffsetZ,
                               long nextOriginX, long nextOriginZ) {
        return between(gridCells, spacing, previousOriginX, previousOriginZ,
                previousOffsetX, previousOffsetZ, nextOriginX, nextOriginZ, 0);
    }

    /**
     * Builds a wrapped update for a level with a central hole of {@code innerHalfCells}; cells
     * exposed where the previous hole lay are re-sampled as well.
     */
    public static Plan between(int gridCells, int spacing,
                               long previousOriginX, long previousOriginZ,
                               int previousOffsetX, int previousOffsetZ,
                               long nextOriginX, long nextOriginZ, int innerHalfCells) {
        validateGrid(gridCells);
        if (spacing <= 0) {
            throw new IllegalArgumentException("spacing must be positive");
        }
        if (innerHalfCells < 0 || innerHalfCells >= gridCells / 2) {
            throw new IllegalArgumentException("inner hole must fit inside height grid");
        }
        int side = gridCells + 1;
        // An offset outside 0..side-1 means the existing texture layout is unusable, so everything
        // is re-sampled.
        if (previousOffsetX < 0 || previousOffsetX >= side
                || previousOffsetZ < 0 || previousOffsetZ >= side) {
            return fullUpload(gridCells);
        }

        long deltaBlocksX;
        long deltaBlocksZ;
        try {
            deltaBlocksX = Math.subtractExact(nextOriginX, previousOriginX);
            deltaBlocksZ = Math.subtractExact(nextOriginZ, previousOriginZ);
        } catch (ArithmeticException overflow) {
            return fullUpload(gridCells);
        }
        // A move that is not a whole multiple of spacing would misalign every cached sample.
        if (Math.floorMod(deltaBlocksX, spacing) != 0L
                || Math.floorMod(deltaBlocksZ, spacing) != 0L) {
            return fullUpload(gridCells);
        }
        // For example, a move of 96 blocks at spacing 32 is a shift of 3 samples.
        long shiftX = deltaBlocksX / spacing;
        long shiftZ = deltaBlocksZ / spacing;
        long absX = Math.abs(shiftX);
        long absZ = Math.abs(shiftZ);
        if (absX > gridCells || absZ > gridCells) return fullUpload(gridCells);

        // The X strip plus the Z strip minus their overlap, e.g. side 65 with shifts 3 and 2 gives
        // 195 + 130 - 6 = 319.
        long dirtySamples = absX * side + absZ * side - absX * absZ;
        long fullSamples = (long) side * side;
        // For side 65 the limit is 4225 × 7 = 29575, so an incremental plan needs fewer than 2958
        // dirty samples.
        if (dirtySamples * 10L >= fullSamples * 7L) {
            // At or above 70 % of the grid, one complete replacement is used instead of
            // several wrapped strips.
            return fullUpload(gridCells);
        }

        // Keeps offsets in 0..side-1, e.g. offset 63 shifted by +3 with side 65 becomes 1.
        int nextOffsetX = (int) Math.floorMod(
                previousOffsetX + shiftX, (long) side);
        int nextOffsetZ = (int) Math.floorMod(
                previousOffsetZ + shiftZ, (long) side);
        if (dirtySamples == 0L) {
            return new Plan(false, nextOffsetX, nextOffsetZ, List.of(), 0L);
        }

        List<Rect> rectangles = new ArrayList<>(6);
        if (shiftX > 0L) {
            int width = Math.toIntExact(shiftX);
            // A positive shift refreshes the last columns, e.g. shift 3 with 64 cells gives
            // columns 62..64.
            rectangles.add(new Rect(gridCells - width + 1, 0, width, side));
        } else if (shiftX < 0L) {
            int width = Math.toIntExact(-shiftX);
            rectangles.add(new Rect(0, 0, width, side));
        }

        // The Z strip leaves out the columns the X strip already covers, so the outer rectangles
        // never overlap.
        if (shiftZ != 0L) {
            int height = Math.toIntExact(absZ);
            int z = shiftZ > 0L ? gridCells - height + 1 : 0;
            int x = 0;
            int width = side;
            if (shiftX > 0L) {
                width = side - Math.toIntExact(absX);
            } else if (shiftX < 0L) {
                x = Math.toIntExact(absX);
                width = side - x;
            }
            if (width > 0) rectangles.add(new Rect(x, z, width, height));
        }

        if (innerHalfCells > 0) {
            // Cells that lay inside the previous hole were never sampled and must be uploaded
            // once they fall outside the current hole.
            appendFormerHoleExposures(rectangles, gridCells, innerHalfCells,
                    Math.toIntExact(shiftX), Math.toIntExact(shiftZ));
        }
        // Former-hole rectangles are included, so the planned count can exceed dirtySamples but
        // never fall below it.
        long plannedSamples = rectangles.stream()
                .mapToLong(rect -> (long) rect.width() * rect.height())
                .sum();
        if (plannedSamples < dirtySamples) {
            throw new IllegalStateException("outer dirty strips are missing");
        }
        // The 70 % limit is checked again, because the hole exposures may have pushed the plan
        // past it.
        if (plannedSamples * 10L >= fullSamples * 7L) {
            return fullUpload(gridCells);
        }
        return new Plan(false, nextOffsetX, nextOffsetZ, rectangles, plannedSamples);
    }

    private static void appendFormerHoleExposures(List<Rect> out, int cells,
                                                  int holeHalf, int shiftX,
                                                  int shiftZ) {
        int side = cells + 1;
        int centre = cells / 2;
        // The hole spans holeMin..holeMaxExclusive-1, e.g. 64 cells with half 4 give 29..35,
        // matching ClipmapSurfaceNormals.insideHole.
        int holeMin = centre - holeHalf + 1;
        int holeMaxExclusive = centre + holeHalf;
        // The old hole moved in the opposite direction to the shift, clamped to the grid.
        int ax0 = Math.max(0, Math.min(side, holeMin - shiftX));
        int ax1 = Math.max(0, Math.min(side, holeMaxExclusive - shiftX));
        int az0 = Math.max(0, Math.min(side, holeMin - shiftZ));
        int az1 = Math.max(0, Math.min(side, holeMaxExclusive - shiftZ));
        // If the old hole now lies entirely off the grid, nothing inside it needs sampling.
        if (ax1 <= ax0 || az1 <= az0) return;

        // If the old and new holes do not overlap, the exposed area is this full rectangle.
        int mx0 = Math.max(ax0, holeMin);
        int mx1 = Math.min(ax1, holeMaxExclusive);
        int mz0 = Math.max(az0, holeMin);
        int mz1 = Math.min(az1, holeMaxExclusive);
        if (mx0 >= mx1 || mz0 >= mz1) {
            addRectangle(out, ax0, az0, ax1, az1);
            return;
        }
        // The old hole minus the new one, as left and right columns plus top and bottom pieces
        // between them. For shiftX 2 and shiftZ 0 only the left piece, columns 27..28 over rows
        // 29..35, is non-empty.
        addRectangle(out, ax0, az0, mx0, az1);
        addRectangle(out, mx1, az0, ax1, az1);
        addRectangle(out, mx0, az0, mx1, mz0);
        addRectangle(out, mx0, mz1, mx1, az1);
    }

    private static void addRectangle(List<Rect> rectangles, int x0, int z0,
                                     int x1, int z1) {
        // Empty pieces from the subtraction are skipped, because Rect does not accept a zero size.
        if (x1 > x0 && z1 > z0) rectangles.add(new Rect(x0, z0, x1 - x0, z1 - z0));
    }

    private static void validateGrid(int gridCells) {
        // Only the powers of two 16, 32, 64, 128 and 256 pass.
        if (gridCells < 16
                || gridCells > 256
                || (gridCells & (gridCells - 1)) != 0) {
            throw new IllegalArgumentException(
                    "gridCells must be a power of two in 16..256");
        }
    }
}
