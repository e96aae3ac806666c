/*
 * Derives mountain relief sites from a grid of 2048-block cells and reshapes terrain height near
 * them. siteHash scrambles a cell's coordinates into one long. The offset, radius, kind and
 * plateau-level helpers each read a different bit range of that hash, so a given cell always
 * yields the same site. The definitelyOutside checks let callers skip points the relief cannot
 * reach. relief or reliefWithGate then pulls a height toward a basin, mesa or plateau profile,
 * scaled by distance fraction and an inland gate.
 */
package org.dordarix.neoforge;

/** Deterministic mountain-site geometry. */
final class MountainReliefMath {
    static final int CELL = 2048;
    static final int NONE = 0;
    static final int BASIN = 1;
    static final int PLATEAU = 2;
    static final int MESA = 3;

    private MountainReliefMath() {
    }

    /**
     * Scrambles all 64 bits with two xor-shift and multiply rounds and a final xor-shift, so
     * neighbouring inputs give unrelated outputs.
     */
    static long mix(long h) {
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    static long siteHash(int cx, int cz) {
        // Each int coordinate widens to long before multiplying by its own odd constant, so the
        // products wrap only in 64 bits before being mixed.
        return mix(cx * -7046029254386353131L ^ cz * -4417276706812531889L
                    ^ 0x4D3CDBE3F81907A5L);
    }

    static int centerOffsetX(long h) {
        // h >>> 11 is never negative, so the offset spans -150 to 150 inclusive; Z reads a
        // different shift so the two offsets vary independently.
        return (int) Math.floorMod(h >>> 11, 301L) - 150;
    }

    static int centerOffsetZ(long h) {
        return (int) Math.floorMod(h >>> 32, 301L) - 150;
    }

    static double radius(long h) {
        // Gives a radius of 470 to 700 blocks from the bits above 43.
        return 470.0 + Math.floorMod(h >>> 43, 231L);
    }

    static int kind(long h, double seedResolvedSignal) {
        // The signal is clamped to [-1, 1] and scaled, so it shifts the roll by -21 to 21.
        int perturb = (int) Math.round(GeoMath.clamp(seedResolvedSignal, -1.0, 1.0) * 21.0);
        // Example: h mod 100 of 90 and signal 0.5 give perturb round(10.5) = 11 and chance
        // floorMod(101, 100) = 1, which is BASIN; floorMod wraps the shifted roll back into 0..99.
        int chance = Math.floorMod((int) Math.floorMod(h, 100L) + perturb, 100);
        // Bands: 0-31 basin, 32-63 plateau, 64-79 mesa, 80-99 no relief.
        return chance < 32 ? BASIN : chance < 64 ? PLATEAU : chance < 80 ? MESA : NONE;
    }

    static double plateauLevel(long h, double seededSignal) {
        // 2.2 plus 0 to 799 steps of 0.0125 reaches at most 12.1875; the clamped signal then adds
        // up to ±0.5, keeping the level within 1.7 to 12.6875.
        return 2.2 + Math.floorMod(h >>> 19, 800L) * 0.0125
                + GeoMath.clamp(seededSignal, -1.0, 1.0) * 0.5;
    }

    /** True when the point lies beyond the slightly padded outer reach of any relief shape. */
    static boolean definitelyOutsideEnvelope(double dx, double dz, double radius) {
        // The 1.1 factor matches the fraction at which reliefWithGate stops changing height, and
        // the tiny extra margin keeps rounding from excluding a point right at that edge.
        double conservative = radius * (1.1 + 1.0e-9);
        return dx * dx + dz * dz >= conservative * conservative;
    }

    static boolean definitelyOutsideActiveRelief(int kind, double dx, double dz, double radius) {
        // Mesa and plateau crests fall to nothing at 0.58 and 1.0 radii, so points beyond them are
        // untouched; basin and other kinds get -1 and return false, because the basin rim reaches
        // out to 1.1.
        double support = kind == MESA ? 0.58 + 1.0e-9
                : kind == PLATEAU ? 1.0 + 1.0e-9 : -1.0;
        if (support < 0.0) return false;
        double maxDistance = radius * support;
        return dx * dx + dz * dz >= maxDistance * maxDistance;
    }

    static double basinCore(double radiusFraction) {
        return 1.0 - GeoMath.smoothstep(0.25, 0.78, radiusFraction);
    }

    static double raisedRim(double radiusFraction) {
        return GeoMath.smoothstep(0.62, 0.820, radiusFraction)
                * (1.0 - GeoMath.smoothstep(0.91, 1.10, radiusFraction));
    }

    static double plateauCrest(double radiusFraction) {
        return 1.0 - GeoMath.smoothstep(0.52, 1.0, radiusFraction);
    }

    static double mesaCrest(double radiusFraction) {
        return 1.0 - GeoMath.smoothstep(0.20, 0.58, radiusFraction);
    }

    static double inlandUplandGate(double continentalness, double baselineHeight) {
        return GeoMath.smoothstep(-0.10, 0.22, continentalness)
                * GeoMath.smoothstep(0.65, 1.70, baselineHeight);
    }

    static double relief(double original, double anchorHeight, double continent, int kind,
                         double radiusFraction, double basinDepth, double plateauRise) {
        double gate = inlandUplandGate(continent, original);
        return reliefWithGate(original, anchorHeight, continent, kind, radiusFraction,
                basinDepth, plateauRise, gate);
    }

    static double reliefWithGate(double original, double anchorHeight, double continent, int kind,
                                 double radiusFraction, double basinDepth, double plateauRise,
                                 double gate) {
        // Leaves height untouched for no-relief sites, a closed gate, or points at or past 1.1
        // radii.
        if (gate <= 0.0 || radiusFraction >= 1.10 || kind == NONE) return original;
        if (kind == BASIN) {
            // Basin: lowers height by up to basinDepth toward the center, while the rim adds back
            // up to 15 percent of that depth between about 0.62 and 1.10 radii; both are scaled by
            // the gate.
            double depression = basinDepth * basinCore(radiusFraction);
            double rim = basinDepth * 0.15 * raisedRim(radiusFraction);
            return original + gate * (rim - depression);
        }
        if (kind == MESA) {
            // Mesa: the target sits 0.65 of plateauRise above the anchor, which is floored at
            // 1.40; fit fades as the height strays 1.40 to 3.00 from the target, so terrain far
            // from that level is left alone.
            double target = Math.max(anchorHeight, 1.40) + plateauRise * 0.65;
            double fit = 1.0 - GeoMath.smoothstep(1.40, 3.00, Math.abs(original - target));
            return original + gate * fit * mesaCrest(radiusFraction) * (target - original);
        }
        // Every kind other than NONE, BASIN and MESA, including PLATEAU, lands here. Example:
        // anchor 1.0 and rise 0.5 give a target of 1.5; at the center, with gate 1 and original
        // 1.2, heightFit and crest are both 1 and the result is 1.5.
        double target = Math.max(anchorHeight, 0.90) + plateauRise;
        double heightFit = 1.0 - GeoMath.smoothstep(1.00, 2.40, Math.abs(original - target));
        return original + gate * heightFit * plateauCrest(radiusFraction) * (target - original);
    }
}
