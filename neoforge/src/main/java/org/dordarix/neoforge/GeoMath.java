/*
 * Pure static math helpers for climate, terrain and latitude shaping, all deterministic and
 * without shared state. Terrain helpers adjust a base noise value. The latitude functions turn
 * block coordinates into degrees, and the temperature helpers then shift a temperature using that
 * latitude, local relief and height. climateBudget can cap the total shift.
 */
package org.dordarix.neoforge;

final class GeoMath {
    static final int EARTH_QUARTER_MERIDIAN_METERS = 10_001_966;
    static final int CLIMATE_LATITUDE_COMPRESSION = 20;
    static final int CLIMATE_EQUATOR_Z = 0;
    /**
     * 10,001,966 / 20 = 500,098.3, rounded to 500,098 blocks from the equator to a pole.
     */
    static final int CLIMATE_POLE_DISTANCE_BLOCKS =
            (int) Math.round(EARTH_QUARTER_MERIDIAN_METERS / (double) CLIMATE_LATITUDE_COMPRESSION);

    private GeoMath() {
    }

    static double clamp(double x, double low, double high) {
        return Math.max(low, Math.min(high, x));
    }

    static double ridgeErosion(double base, double ridge, double erosion, double ridgeGain, double erosionGain) {
        // Crest is 1 on the ridge line (ridge 0) and falls to 0 at |ridge| ≥ 1; erosivity maps
        // erosion from [-1, 1] onto [0, 1].
        double crest = 1.0 - clamp(Math.abs(ridge), 0.0, 1.0);
        double erosivity = clamp((erosion + 1.0) * 0.5, 0.0, 1.0);
        // Squaring both terms sharpens peaks and makes removal grow quickly with erosion, e.g.
        // ridge 0 and erosion -1 give base + ridgeGain.
        return base + ridgeGain * crest * crest * (1.0 - erosivity * 0.5) - erosionGain * erosivity * erosivity;
    }

    static double smoothstep(double low, double high, double x) {
        double t = clamp((x - low) / (high - low), 0.0, 1.0);
        // Hermite curve 3t² − 2t³: it is 0 below low, 1 above high and 0.5 at the midpoint, with a
        // flat slope at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    static double valleyTemperature(
            double base,
            double center,
            double neighborsMean,
            double continent,
            int y,
            double strength) {
        // Warming needs all three factors: neighbours on average at least 0.36 above the centre,
        // continent at least 0.22, and y at or below 112; it fades out by y 256.
        double valley = smoothstep(0.04, 0.36, neighborsMean - center);
        double inland = smoothstep(-0.04, 0.22, continent);
        double lowerLand = 1.0 - smoothstep(112.0, 256.0, y);
        return base + strength * valley * inland * lowerLand;
    }

    static double latitudeDeg(int z, int equatorZ, int quarterMeridianDistance) {
        // Phase counts quarter-meridians from the equator and is positive for z below equatorZ, so
        // that side reads as north.
        double phase = ((double) equatorZ - z) / quarterMeridianDistance;
        phase %= 4.0;
        // Java's % keeps the sign, so a negative phase is moved into [0, 4).
        if (phase < 0.0) {
            phase += 4.0;
        }
        if (phase <= 1.0) {
            return 90.0 * phase;
        }
        // Phase 0→1 rises 0→90°, 1→3 falls 90°→−90°, and 3→4 climbs back to 0°. For example z =
        // equatorZ + half a quarter gives phase 3.5 and −45°.
        if (phase <= 3.0) {
            return 90.0 * (2.0 - phase);
        }
        return 90.0 * (phase - 4.0);
    }

    static double radialLatitudeDeg(int x, int z, int centerX, int centerZ, int poleDistance) {
        double radius = Math.hypot(x - (double) centerX, z - (double) centerZ);
        // Latitude is 0° at the centre, 90° at poleDistance and 0° again at twice poleDistance,
        // then repeats; it is never negative.
        double phase = (radius / poleDistance) % 2.0;
        return 90.0 * (phase <= 1.0 ? phase : 2.0 - phase);
    }

    static double balancedRadialLatitudeDeg(int x, int z, int centerX, int centerZ, int poleDistance) {
        double radius = Math.hypot(x - (double) centerX, z - (double) centerZ);
        double phase = (radius / poleDistance) % 2.0;
        double outward = phase <= 1.0 ? phase : 2.0 - phase;
        // The exponent 1.15 pulls mid latitudes toward the equator: halfway out gives 0.5^1.15 ≈
        // 0.45, about 40.6° rather than 45°.
        return 90.0 * Math.pow(outward, 1.15);
    }

    static double areaBalancedRadialLatitudeDeg(int x, int z, int centerX, int centerZ, int poleDistance) {
        double radius = Math.hypot(x - (double) centerX, z - (double) centerZ);
        double period = 2.0 * poleDistance;
        double periodIndex = Math.floor(radius / period);
        double inner = periodIndex * period;
        double fraction = (radius - inner) / period;
        // Share of the ring's area that lies inside the radius, from ((inner+offset)² − inner²) /
        // ((inner+period)² − inner²) with inner = k·period. In the first ring this is fraction²,
        // so radius = poleDistance gives 0.25.
        double areaPhase = (2.0 * periodIndex * fraction + fraction * fraction)
                / (2.0 * periodIndex + 1.0);
        // Each ring's area splits into four equal parts, 0→90→0→90→0°, so outer rings, with more
        // area, spread their bands over less radius.
        double quarter = 4.0 * areaPhase;
        if (quarter <= 1.0) {
            return 90.0 * quarter;
        }
        if (quarter <= 2.0) {
            return 90.0 * (2.0 - quarter);
        }
        if (quarter <= 3.0) {
            return 90.0 * (quarter - 2.0);
        }
        return 90.0 * (4.0 - quarter);
    }

    static double singlePoleAreaRadialLatitudeDeg(int x, int z, int centerX, int centerZ, int poleDistance) {
        double radius = Math.hypot(x - (double) centerX, z - (double) centerZ);
        double period = 2.0 * poleDistance;
        double cycle = Math.floor(radius / period);
        double inner = cycle * period;
        double offset = radius - inner;
        // Same area share as above, but each ring holds one pole: 90° at half the ring's area,
        // which in the first ring falls at about 1.414 × poleDistance.
        double fraction = offset * (2.0 * inner + offset) / (period * (2.0 * inner + period));
        // The clamp guards against rounding pushing the share outside [0, 1].
        fraction = clamp(fraction, 0.0, 1.0);
        return 90.0 * (1.0 - Math.abs(2.0 * fraction - 1.0));
    }

    static double balancedRadialTemperature(
            double original,
            double latitude,
            double strength,
            double altitudeCooling,
            int y) {
        double baseline = latitudeTemperature(original, latitude, strength);
        // Tropical weight is full below 12° and gone by 37°; the temperate weight rises over
        // 18–38° and falls over 47–67°.
        double tropical = 1.0 - smoothstep(12.0, 37.0, latitude);
        double temperate = smoothstep(18.0, 38.0, latitude) * (1.0 - smoothstep(47.0, 67.0, latitude));
        double altitude = smoothstep(96.0, 320.0, y);
        double latitudeBuffer = strength * (0.06 * tropical + 0.13 * temperate);
        // High ground (full by y 320) in these bands gets back part of the altitude cooling: 75%
        // in the tropics and 40% in the temperate band.
        double coolingRefund = altitudeCooling * altitude * (0.75 * tropical + 0.4 * temperate);
        return baseline + latitudeBuffer + coolingRefund;
    }

    static double climateBudget(double original, double adjusted, double maxCooling, double maxWarming) {
        // Caps only the change. For example original 0.5, adjusted 0.1 and maxCooling 0.2 give
        // 0.3.
        return original + clamp(adjusted - original, -maxCooling, maxWarming);
    }

    /** Warms low latitudes slightly and cools increasingly toward the poles. */
    static double latitudeTemperature(double original, double latDeg, double strength) {
        double polar = Math.sin(Math.toRadians(Math.abs(latDeg)));
        // At 0° the shift is +0.22 × strength, at 90° it is −0.68 × strength, and it crosses zero
        // near 21°.
        double adjustment = 0.22 - 0.90 * Math.pow(Math.max(0.0, polar), 1.35);
        return original + strength * adjustment;
    }

    static double basinTemperature(
            double original,
            double center,
            double[] neighbors,
            double continent,
            int y,
            double strength) {
        if (neighbors.length == 0 || strength == 0.0) {
            return original;
        }
        double nearestRim = Double.POSITIVE_INFINITY;
        for (double neighbor : neighbors) {
            // The lowest rim above the centre; if any neighbour lies below the centre this is
            // negative and enclosure is 0.
            nearestRim = Math.min(nearestRim, neighbor - center);
        }
        double enclosure = smoothstep(0.04, 0.28, nearestRim);
        double inland = smoothstep(-0.03, 0.25, continent);
        // This rises with height: nothing at y 48 or below, full effect from y 80 up.
        double nearSurface = smoothstep(48.0, 80.0, y);
        return original + strength * enclosure * inland * nearSurface;
    }

    static double strata(double base, double warp, int y, double strength, int period) {
        // Warp moves the bands by at most a sixth of a period, e.g. period 12 and warp 1 give 2
        // blocks.
        double warpOffset = clamp(warp, -1.0, 1.0) * (period / 6.0);
        return base + Math.sin(Math.PI * 2.0 * (y + warpOffset) / period) * strength;
    }
}
