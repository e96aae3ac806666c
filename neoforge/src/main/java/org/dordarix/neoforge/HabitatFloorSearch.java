package org.dordarix.neoforge;

import java.util.function.IntPredicate;

/** Finds the Y nearest to a centre, within bounds, that satisfies a predicate; lower wins ties. */
public final class HabitatFloorSearch {
    public static final int NOT_FOUND = Integer.MIN_VALUE;

    private HabitatFloorSearch() {}

    public static int nearest(int centerY, int minimumY, int maximumY, int radius,
                              IntPredicate supportedDryPocket) {
        if (minimumY > maximumY || radius < 0) return NOT_FOUND;
        // Each distance tests below before above, so lower wins ties: centre 64 matching at 62 and
        // 66 returns 62. Radius 0 tests only the centre.
        for (int delta = 0; delta <= radius; delta++) {
            int down = centerY - delta;
            if (down >= minimumY && down <= maximumY && supportedDryPocket.test(down)) return down;
            if (delta == 0) continue; // avoid testing the centre twice
            int up = centerY + delta;
            if (up >= minimumY && up <= maximumY && supportedDryPocket.test(up)) return up;
        }
        return NOT_FOUND;
    }
}
