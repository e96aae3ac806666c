package org.dordarix.neoforge;

/** Conservative vertical influence extent of a Beardifier. */
public final class BeardifierYExtent {
    // Margin added below and above the included extent.
    private static final int GUARD = 256;
    /**
     * The sentinel lo = MAX_VALUE means nothing has been included yet. canSkip then allows every y
     * unless the extent is disabled.
     */
    private long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
    private boolean disabled;

    /** Includes a piece's box and the box shifted by its ground-level delta. */
    public void includePiece(int minY, int maxY, int groundLevelDelta) {
        include(minY); include(maxY);
        // Widening to long keeps the shift from overflowing int.
        include((long) minY + groundLevelDelta); include((long) maxY + groundLevelDelta);
    }

    /** Includes a jigsaw junction's source ground level. */
    public void includeJunction(int sourceGroundY) { include(sourceGroundY); }

    private void include(long y) { lo = Math.min(lo, y); hi = Math.max(hi, y); }
    public void disable() { disabled = true; }
    /**
     * Example: an included extent of 10..50 allows skipping only below -246 or above 306. Long
     * arithmetic keeps the guard from overflowing.
     */
    public boolean canSkip(int y) { return !disabled && (lo == Long.MAX_VALUE || y < lo - GUARD || y > hi + GUARD); }
    public int guard() { return GUARD; }
}
