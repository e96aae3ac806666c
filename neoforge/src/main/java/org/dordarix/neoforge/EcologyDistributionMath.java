/*
 * Turns a habitat, block position and world seed into a placement chance, and separately gates
 * shallow aquatic habitats by water depth. The chance comes from seeded two-scale value noise, a
 * per-habitat base density and an altitude curve. Lattice corners are hashed to values, sample
 * blends them bilinearly, patchIndex mixes two lattice sizes, and placementProbability reshapes
 * and multiplies that signal. Each result depends only on its arguments.
 */
package org.dordarix.neoforge;

public final class EcologyDistributionMath {
    private EcologyDistributionMath() {}

    public enum Habitat {
        TEMPERATE_RAINFOREST,
        SAVANNA_CANOPY,
        CHAPARRAL_SCRUB,
        GRASSLAND_MOSAIC,
        ALPINE_TUNDRA,
        FLOODPLAIN_BANK,
        TROPICAL_RAINFOREST,
        TEMPERATE_SEASONAL_FOREST,
        BOREAL_TAIGA,
        DESERT_OUTCROPS,
        ARCTIC_TUNDRA,
        FRESHWATER_BED,
        COASTAL_SEAGRASS,
        CORAL_REEF_FLOOR,
        ESTUARY_SHALLOWS
    }

    /**
     * Alternates xor-shifts and multiplies over all 64 bits, so that nearby inputs give unrelated
     * outputs.
     */
    private static long mix64(long x) {
        x ^= x >>> 30;
        x *= 0xbf58476d1ce4e5b9L;
        x ^= x >>> 27;
        x *= 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    /**
     * Keeps the top 53 mixed bits and scales them by 2^-53, giving a value in [0,1) for each
     * lattice corner and salt.
     */
    private static double at(int gx, int gz, long salt) {
        long v = gx * 0x9e3779b97f4a7c15L ^ gz * 0xd1b54a32d192ed03L ^ salt;
        return (mix64(v) >>> 11) * (1.0 / (1L << 53));
    }

    private static double smooth(double value) {
        double v = Math.max(0.0, Math.min(1.0, value));
        return v * v * (3.0 - 2.0 * v);
    }

    private static double between(double lo, double hi, double value) {
        return smooth((value - lo) / (hi - lo));
    }

    /**
     * floorDiv and floorMod keep negative coordinates continuous: x -1 with period 128 lies in
     * cell -1 at fraction 127/128. The eased fractions then blend the four corner values
     * bilinearly.
     */
    private static double sample(int x, int z, int period, long salt) {
        int gx = Math.floorDiv(x, period);
        int gz = Math.floorDiv(z, period);
        double tx = smooth((double) Math.floorMod(x, period) / period);
        double tz = smooth((double) Math.floorMod(z, period) / period);
        double a = at(gx, gz, salt);
        double b = at(gx + 1, gz, salt);
        double c = at(gx, gz + 1, salt);
        double d = at(gx + 1, gz + 1, salt);
        return (a + (b - a) * tx) * (1.0 - tz)
                + (c + (d - c) * tx) * tz;
    }

    /** Deterministic multi-scale patch signal in [0,1]. Requires no allocation. */
    public static double patchIndex(Habitat habitat, int x, int z) {
        return patchIndex(habitat, x, z, 0L);
    }

    public static double patchIndex(Habitat habitat, int x, int z, long worldSeed) {
        // Adding one to the ordinal keeps the first habitat's salt from collapsing to the mixed
        // seed alone. Inserting or reordering Habitat constants changes every habitat's pattern.
        long salt = mix64(worldSeed ^ 0x53eac019c6b11e2dL)
                ^ (habitat.ordinal() + 1) * 0x9e3779b97f4a7c15L;
        double broad = sample(x, z, 768, salt);
        // The small layer gets its own salt so it does not repeat the broad one. Weights of 0.76
        // and 0.24 keep the sum in [0,1).
        double local = sample(x, z, 128, salt ^ 0x679f5fdef4a5186dL);
        return broad * 0.76 + local * 0.24;
    }

    /** Altitude factor in [0,1]. */
    public static double altitudeFactor(Habitat habitat, int y) {
        // Most habitats fade with height down to a floor, but ALPINE_TUNDRA rises instead, from
        // 0.18 to 1. For TROPICAL_RAINFOREST at y 310 the ramp is 0.5, giving 1 - 0.41 = 0.59.
        return switch (habitat) {
            case TROPICAL_RAINFOREST -> 1.0 - 0.82 * between(160.0, 460.0, y);
            case SAVANNA_CANOPY, CHAPARRAL_SCRUB -> 1.0 - 0.72 * between(210.0, 600.0, y);
            case TEMPERATE_RAINFOREST -> 1.0 - 0.48 * between(330.0, 870.0, y);
            case TEMPERATE_SEASONAL_FOREST -> 1.0 - 0.62 * between(260.0, 730.0, y);
            case BOREAL_TAIGA -> 1.0;
            case GRASSLAND_MOSAIC -> 1.0 - 0.40 * between(500.0, 1100.0, y);
            case ALPINE_TUNDRA -> 0.18 + 0.82 * between(105.0, 375.0, y);
            case DESERT_OUTCROPS -> 1.0 - 0.45 * between(550.0, 1400.0, y);
            default -> 1.0;
        };
    }

    /** Bounded placement probability in [0, 0.98]. */
    public static double placementProbability(Habitat habitat, int x, int y, int z) {
        return placementProbability(habitat, x, y, z, 0L);
    }

    public static double placementProbability(
            Habitat habitat, int x, int y, int z, long worldSeed) {
        double density = switch (habitat) {
            case TROPICAL_RAINFOREST, TEMPERATE_RAINFOREST -> 0.94;
            case SAVANNA_CANOPY -> 0.72;
            case CHAPARRAL_SCRUB -> 0.73;
            case GRASSLAND_MOSAIC -> 0.98;
            case ALPINE_TUNDRA, ARCTIC_TUNDRA -> 0.83;
            case FLOODPLAIN_BANK -> 0.76;
            case TEMPERATE_SEASONAL_FOREST -> 0.85;
            case BOREAL_TAIGA -> 0.90;
            case DESERT_OUTCROPS -> 0.58;
            case FRESHWATER_BED, COASTAL_SEAGRASS -> 0.82;
            case CORAL_REEF_FLOOR, ESTUARY_SHALLOWS -> 0.70;
        };
        // Patch values up to 0.13 give no clump and values from 0.81 give full clump, yet 12% of
        // density remains in the weakest patches. For DESERT_OUTCROPS, patch 0.47 gives clump 0.5,
        // so the result is 0.58 * 0.56 = 0.3248 before altitude.
        double clump = between(0.13, 0.81, patchIndex(habitat, x, z, worldSeed));
        double probability = density * (0.12 + 0.88 * clump)
                * altitudeFactor(habitat, y);
        return Math.max(0.0, Math.min(0.98, probability));
    }

    /** Water-depth band for shallow aquatic habitats; other habitats always pass. */
    public static boolean aquaticDepthSuitable(
            Habitat habitat, int bottomY, int seaLevel) {
        // Depth counts blocks from the bottom up to sea level, so a bottom at sea level gives
        // depth 0 and fails each band. With sea level 63 and bottom 50, depth 13 suits seagrass
        // and reef but not estuary.
        int depth = seaLevel - bottomY;
        return switch (habitat) {
            case FRESHWATER_BED -> true;
            case COASTAL_SEAGRASS -> depth >= 1 && depth <= 16;
            case CORAL_REEF_FLOOR -> depth >= 1 && depth <= 28;
            case ESTUARY_SHALLOWS -> depth >= 1 && depth <= 10;
            default -> true;
        };
    }
}
