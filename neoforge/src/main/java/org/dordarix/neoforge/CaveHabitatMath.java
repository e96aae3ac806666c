/*
 * Picks at most one cave habitat for a block from its cover depth, air state, clamped humidity and
 * nearby features. Rules are tested in a fixed priority, so the first match wins and anything
 * unmatched yields NONE.
 */
package org.dordarix.neoforge;

public final class CaveHabitatMath {
    private CaveHabitatMath() {}

    public enum CaveHabitat {
        NONE,
        DAMP_LIMESTONE,
        DEEP_FUNGAL,
        DRY_KARST,
        UNDERGROUND_SPRINGS,
        VOLCANIC,
        GLACIAL
    }

    public static CaveHabitat select(
            int y,
            int surfaceY,
            boolean caveAir,
            double humidity,
            boolean limestone,
            boolean lavaNearby,
            boolean flowingSpring,
            boolean cold) {
        // At least 12 blocks of cover are needed: with surfaceY 64, a block at y 55 is only 9 deep
        // and yields NONE. NaN or infinite humidity also yields NONE.
        if (!caveAir || surfaceY - y < 12 || !Double.isFinite(humidity)) {
            return CaveHabitat.NONE;
        }

        double moisture = Math.max(0.0, Math.min(1.0, humidity));
        // Lava is tested before cold, so a cold spot near lava at y 0 or below is VOLCANIC.
        if (lavaNearby && y <= 0) {
            return CaveHabitat.VOLCANIC;
        }
        if (cold && y >= -16) {
            return CaveHabitat.GLACIAL;
        }
        if (flowingSpring && moisture >= 0.65) {
            return CaveHabitat.UNDERGROUND_SPRINGS;
        }
        if (limestone && moisture >= 0.62) {
            return CaveHabitat.DAMP_LIMESTONE;
        }
        if (limestone && moisture <= 0.28) {
            return CaveHabitat.DRY_KARST;
        }
        if (moisture >= 0.83 && y <= 20) {
            return CaveHabitat.DEEP_FUNGAL;
        }
        return CaveHabitat.NONE;
    }
}
