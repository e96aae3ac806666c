package org.dordarix.neoforge;

/** World-coordinate horizontal boundary mathematics for the virtual underground. */
public final class VirtualUndergroundBoundary {
    public static final int UNKNOWN_BOUNDARY = Integer.MIN_VALUE;
    public static final int MAX_LOCAL_SURFACE_SPREAD_BLOCKS = 24;
    public static final int MIN_ROOF_CLEARANCE_BLOCKS = 12;

    private VirtualUndergroundBoundary() {}

    /** Uses the conservative lowest valid sample and rejects frames whose local spread cannot support a safe roof. */
    public static int conservativeBoundaryY(int center, int east, int west, int south, int north) {
        int min = Math.min(center, Math.min(east, Math.min(west, Math.min(south, north))));
        int max = Math.max(center, Math.max(east, Math.max(west, Math.max(south, north))));
        // The long cast keeps the spread from overflowing. For example, samples 70, 80, 95, 72 and
        // 71 give a spread of 25, which is over 24, so the result is UNKNOWN_BOUNDARY.
        return (long) max - min > MAX_LOCAL_SURFACE_SPREAD_BLOCKS ? UNKNOWN_BOUNDARY : min;
    }

    public static boolean isBelowBoundary(int eyeY, int boundaryY) {
        return isBelowBoundary(eyeY, boundaryY, MIN_ROOF_CLEARANCE_BLOCKS);
    }

    public static boolean isBelowBoundary(int eyeY, int boundaryY, int clearanceBlocks) {
        // An unknown boundary or a negative clearance is never "below". For example, boundary 64
        // with eye 52 gives 12 and counts as below.
        return boundaryY != UNKNOWN_BOUNDARY && clearanceBlocks >= 0 && (long) boundaryY - eyeY >= clearanceBlocks;
    }
}
