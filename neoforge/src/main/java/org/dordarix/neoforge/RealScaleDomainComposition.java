package org.dordarix.neoforge;

/** Density composition of the surface with small and underground caves. */
public final class RealScaleDomainComposition {
    /** Surface densities at or below this value are left untouched by cave carving. */
    static final double SURFACE_ROOF_PROTECTION_DENSITY = 0.24;
    /** Factor turning positive underground cave strength into a negative (carving) density. */
    static final double GIANT_CAVE_DENSITY_SCALE = 2.4;

    private RealScaleDomainComposition() {}

    /**
     * Takes the minimum of the surface density with a negative small-cave density and with the
     * scaled underground cave strength, unless the surface density is at or below the roof
     * protection threshold.
     */
    public static double compose(double surfaceDensity, double smallCaveDensity, double undergroundCaveStrength) {
        // Roof protection: surface densities at or below 0.24 are returned untouched, for example
        // 0.2 stays 0.2.
        if (surfaceDensity <= SURFACE_ROOF_PROTECTION_DENSITY) return surfaceDensity;
        double result = surfaceDensity;
        // Only negative small-cave densities carve. Positive ones never raise the surface.
        if (smallCaveDensity < 0.0) result = Math.min(result, smallCaveDensity);
        if (undergroundCaveStrength > 0.0) {
            // Example: a strength of 0.5 gives a cap of -1.2.
            result = Math.min(result, -GIANT_CAVE_DENSITY_SCALE * undergroundCaveStrength);
        }
        return result;
    }
}
