package org.dordarix.neoforge;

/** Pure large-dimension formulas. */
public final class GrandDimensionMath {
    public static final int HEIGHT = 512;
    public static final int DRAGON_PROTECTION_RADIUS = 1200;
    public static final int DRAGON_FADE_END_RADIUS = 1700;

    private GrandDimensionMath() {
    }

    /** Zero inside the protected dragon radius, then smoothly ramps to one. */
    public static double outerEndBlend(int x, int z) {
        double d = Math.hypot(x, z);
        if (d <= DRAGON_PROTECTION_RADIUS) return 0;
        if (d >= DRAGON_FADE_END_RADIUS) return 1;
        // Example: d = 1450 is halfway through the 500-block fade, so t = 0.5 and the blend is
        // 0.5.
        double t = (d - DRAGON_PROTECTION_RADIUS)
                / (DRAGON_FADE_END_RADIUS - DRAGON_PROTECTION_RADIUS);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Density of two island layers, a lower and an upper one; the larger value wins. */
    public static double outerEndIslandDensity(int y, double n, double m) {
        double lowerCenter = 195.0 + 48.0 * m;
        double upperCenter = 356.0 + 28.0 * n;
        // Each layer loses density linearly with vertical distance from its centre; m shifts the
        // lower centre and n shifts the upper one.
        double lower = (n - 0.27) * 1.7 - Math.abs(y - lowerCenter) / 65.0;
        double upperSignal = Math.max((n - 0.20) * 1.8 + 0.1 * m, (m - 0.5) * 1.1);
        double upper = upperSignal - Math.abs(y - upperCenter) / 60.0;
        return Math.max(lower, upper);
    }
}
