package org.dordarix.neoforge;

/**
 * Decides which transition zone, if any, forms where two habitats meet, and measures whether a
 * point lies in that zone's band and how strongly it blends. compatible looks up an unordered
 * habitat pair. insideBand and withinRadialBand test a distance against half the band width, using
 * block distances or quart steps. weight fades from the centreline to the edge.
 */
public final class EcotoneMath {
    private EcotoneMath() {}

    public enum Habitat {
        FOREST, MEADOW, DESERT, GRASSLAND, TAIGA, ALPINE, RIVER, OCEAN,
        SWAMP, PLAINS, SNOW, BIRCH_FOREST, OTHER
    }

    public enum Transition {
        NONE, WOODLAND_MEADOW, SEMI_ARID_SCRUBLAND, SUBALPINE_WOODLAND,
        FOREST_STEPPE, MARSHY_WOODLAND, ROCKY_ALPINE_MEADOW,
        SNOWY_TREELINE, FLOODPLAIN_MARGIN, BIRCH_CONIFER_TRANSITION,
        WET_MEADOW
    }

    /** Oceans never form ecotones; rivers only form a floodplain margin with plains. */
    public static Transition compatible(Habitat first, Habitat second) {
        // Identical habitats and any pairing with OCEAN give NONE ahead of the other rules, so
        // these checks must stay first.
        if (first == second || first == Habitat.OCEAN || second == Habitat.OCEAN) {
            return Transition.NONE;
        }
        // A river paired with anything but PLAINS, such as SWAMP, gives NONE without reaching the
        // later pairs.
        if (first == Habitat.RIVER || second == Habitat.RIVER) {
            return pair(first, second, Habitat.RIVER, Habitat.PLAINS)
                    ? Transition.FLOODPLAIN_MARGIN : Transition.NONE;
        }
        if (pair(first, second, Habitat.FOREST, Habitat.MEADOW)) {
            return Transition.WOODLAND_MEADOW;
        }
        if (pair(first, second, Habitat.DESERT, Habitat.GRASSLAND)) {
            return Transition.SEMI_ARID_SCRUBLAND;
        }
        if (pair(first, second, Habitat.TAIGA, Habitat.ALPINE)) {
            return Transition.SUBALPINE_WOODLAND;
        }
        if (pair(first, second, Habitat.FOREST, Habitat.GRASSLAND)) {
            return Transition.FOREST_STEPPE;
        }
        if (pair(first, second, Habitat.FOREST, Habitat.SWAMP)) {
            return Transition.MARSHY_WOODLAND;
        }
        if (pair(first, second, Habitat.MEADOW, Habitat.ALPINE)) {
            return Transition.ROCKY_ALPINE_MEADOW;
        }
        if (pair(first, second, Habitat.TAIGA, Habitat.SNOW)) {
            return Transition.SNOWY_TREELINE;
        }
        if (pair(first, second, Habitat.BIRCH_FOREST, Habitat.TAIGA)) {
            return Transition.BIRCH_CONIFER_TRANSITION;
        }
        if (pair(first, second, Habitat.PLAINS, Habitat.SWAMP)) {
            return Transition.WET_MEADOW;
        }
        return Transition.NONE;
    }

    /**
     * Matches the pair in either order, which makes compatible symmetric in its arguments.
     */
    private static boolean pair(Habitat a, Habitat b, Habitat c, Habitat d) {
        return (a == c && b == d) || (a == d && b == c);
    }

    /**
     * True when the distance lies within the band. Widths outside 16..64,
     * protected channels and slopes of 50 degrees or more are rejected;
     * slopes of 30 degrees or more halve the band width.
     */
    public static boolean insideBand(double distanceBlocks, double widthBlocks,
                                     double slopeDegrees, boolean protectedChannel) {
        if (!Double.isFinite(distanceBlocks) || !Double.isFinite(widthBlocks)
                || !Double.isFinite(slopeDegrees) || widthBlocks < 16.0
                || widthBlocks > 64.0 || protectedChannel || slopeDegrees >= 50.0) {
            return false;
        }
        // The band reaches half the effective width on each side. Width 40 at slope 35 halves to
        // 20, so distances up to 10 pass; at slope 10, distances up to 20 pass.
        double effectiveWidth = widthBlocks * (slopeDegrees >= 30.0 ? 0.5 : 1.0);
        return Math.abs(distanceBlocks) <= effectiveWidth * 0.5;
    }

    /**
     * Squared block distance for an axis or diagonal unit heading taken
     * {@code step} biome quarts (four blocks each) far. All operands are integers.
     */
    public static int quartDistanceSquared(int dx, int dz, int step) {
        if (step < 1 || (dx == 0 && dz == 0) || Math.abs(dx) > 1 || Math.abs(dz) > 1) {
            throw new IllegalArgumentException("Expected nonzero unit heading and positive step");
        }
        // Each quart is four blocks, so one axis step squared is 16, and a diagonal heading
        // doubles it: step 3 diagonal gives 16 * 9 * 2 = 288.
        return 16 * step * step * (dx * dx + dz * dz);
    }

    public static boolean withinRadialBand(int dx, int dz, int step, int widthBlocks) {
        // Comparing 4·d² with width² tests d ≤ width/2 without a square root. The width check
        // comes first, so a bad width returns false before the heading is validated. With width 32
        // on a diagonal, step 2 gives 512 ≤ 1024 and passes, while step 3 gives 1152 and fails.
        return widthBlocks >= 16 && widthBlocks <= 64
                && 4L * quartDistanceSquared(dx, dz, step) <= (long) widthBlocks * widthBlocks;
    }

    /** Smoothstep weight: one at the centreline, zero at the band edge. */
    public static double weight(double distanceBlocks, double widthBlocks) {
        if (!Double.isFinite(distanceBlocks) || !Double.isFinite(widthBlocks)
                || widthBlocks <= 0.0) {
            return 0.0;
        }
        // t falls from 1 at the centre to 0 at half the width: width 32 and distance 8 give t 0.5
        // and weight 0.5. Unlike insideBand, any positive width is accepted.
        double t = Math.max(0.0, Math.min(1.0, 1.0 - 2.0 * Math.abs(distanceBlocks) / widthBlocks));
        return t * t * (3.0 - 2.0 * t);
    }
}
