/*
 * Turns a block Z coordinate into geodetic latitude along a WGS84 meridian, sorts that latitude
 * into climate belts and boundary notes, and estimates daily solar figures from latitude, block
 * height and game time. geodeticLatitudeDeg feeds the label methods and estimateSolar. classify is
 * the shared range check, so belt labels and solar estimates throw on latitudes that are not
 * finite or lie beyond ±90°. Every method is static and keeps no state.
 */
package org.dordarix.neoforge;

import java.util.Locale;

/** Pure latitude, solar-geometry, and altitude-lapse model for the 1:20 scale. */
final class GeographicClimateMath {
    /**
     * The axial tilt; it is both the tropic limit and the peak solar declination in estimateSolar.
     */
    static final double TROPIC_LIMIT_DEGREES = 23.4366;
    static final double SUBTROPICAL_LIMIT_DEGREES = 35.0;
    static final double SUBPOLAR_LIMIT_DEGREES = 55.0;
    /**
     * Equals 90 - TROPIC_LIMIT_DEGREES, the polar circle for the same tilt.
     */
    static final double POLAR_CIRCLE_DEGREES = 66.5634;
    static final double BOUNDARY_TOLERANCE_DEGREES = 0.5;

    // WGS84 meridional geometry.
    private static final double WGS84_SEMIMAJOR_METRES = 6_378_137.0;
    private static final double WGS84_ECCENTRICITY_SQUARED = 0.00669437999014;
    private static final double WGS84_QUARTER_MERIDIAN_METRES = 10_001_965.7290;

    // Length of the virtual year in game days; each season spans a quarter of it.
    static final int SOLAR_YEAR_DAYS = 96;
    private static final double SOLAR_CONSTANT_WATTS_PER_M2 = 1361.0;
    private static final double LAPSE_RATE_C_PER_METRE = 0.0065;
    private static final int REFERENCE_SEA_LEVEL_Y = 63;

    enum Belt {
        TROPICAL,
        SUBTROPICAL,
        TEMPERATE,
        SUBPOLAR,
        POLAR
    }

    private GeographicClimateMath() {}

    static Belt classify(double latitudeDegrees) {
        // The tiny margin above 90 lets rounding at the pole through, while NaN and infinities are
        // rejected.
        if (!Double.isFinite(latitudeDegrees) || Math.abs(latitudeDegrees) > 90.000001) {
            throw new IllegalArgumentException("Latitude must be finite and within -90..90 degrees");
        }
        double latitude = Math.abs(latitudeDegrees);
        // Each limit is exclusive for the belt below it: exactly 23.4366 is subtropical and
        // exactly 55.0 is subpolar.
        if (latitude < TROPIC_LIMIT_DEGREES) {
            return Belt.TROPICAL;
        }
        if (latitude < SUBTROPICAL_LIMIT_DEGREES) {
            return Belt.SUBTROPICAL;
        }
        if (latitude < SUBPOLAR_LIMIT_DEGREES) {
            return Belt.TEMPERATE;
        }
        if (latitude < POLAR_CIRCLE_DEGREES) {
            return Belt.SUBPOLAR;
        }
        return Belt.POLAR;
    }

    static String beltLabel(double latitudeDegrees) {
        return switch (classify(latitudeDegrees)) {
            case TROPICAL -> "Tropical belt";
            case SUBTROPICAL -> "Subtropical belt (approx.)";
            case TEMPERATE -> "Temperate belt";
            case SUBPOLAR -> "Subpolar belt (approx.)";
            case POLAR -> "Polar belt";
        };
    }

    static String hemisphereLabel(double latitudeDegrees) {
        // A ±1e-6 band counts as the equator, so rounding noise near Z = 0 does not pick a
        // hemisphere.
        if (latitudeDegrees > 1.0e-6) {
            return "Northern Hemisphere";
        }
        if (latitudeDegrees < -1.0e-6) {
            return "Southern Hemisphere";
        }
        return "Equator";
    }

    static String boundaryLabel(double latitudeDegrees) {
        double latitude = Math.abs(latitudeDegrees);
        // Limits are tested in order with a 0.5° window, and they lie more than 1° apart, so at
        // most one matches; for example, -23.0 is 0.4366 from the tropic and reads as the Tropic
        // of Capricorn.
        if (Math.abs(latitude - TROPIC_LIMIT_DEGREES) <= BOUNDARY_TOLERANCE_DEGREES) {
            return latitudeDegrees >= 0.0 ? "Near the Tropic of Cancer" : "Near the Tropic of Capricorn";
        }
        if (Math.abs(latitude - SUBTROPICAL_LIMIT_DEGREES) <= BOUNDARY_TOLERANCE_DEGREES) {
            return "Near the approximate subtropical–temperate transition";
        }
        if (Math.abs(latitude - SUBPOLAR_LIMIT_DEGREES) <= BOUNDARY_TOLERANCE_DEGREES) {
            return "Near the approximate temperate–subpolar transition";
        }
        if (Math.abs(latitude - POLAR_CIRCLE_DEGREES) <= BOUNDARY_TOLERANCE_DEGREES) {
            return latitudeDegrees >= 0.0 ? "Near the Arctic Circle" : "Near the Antarctic Circle";
        }
        return "No major latitude boundary nearby";
    }

    static String latitudeLabel(double latitudeDegrees) {
        // Uses the same band as hemisphereLabel, so the text and the hemisphere agree at the
        // equator.
        if (Math.abs(latitudeDegrees) < 1.0e-6) {
            return "0.00° (Equator)";
        }
        return String.format(Locale.ROOT, "%.2f° %s",
                Math.abs(latitudeDegrees), latitudeDegrees > 0.0 ? "N" : "S");
    }

    /**
     * Maps the public Z coordinate (Z=0 on the equator) to the north pole,
     * equator, south pole, and back to the equator over one synthetic circumference.
     */
    static double geodeticLatitudeDeg(int z) {
        int poleDistance = GeoMath.CLIMATE_POLE_DISTANCE_BLOCKS;
        // Negative Z gives a positive phase, so north lies toward negative Z: z = -poleDistance
        // gives phase 1 and 90°. Java's % keeps the dividend's sign, hence the +4 that brings z =
        // poleDistance from -1 to phase 3 and -90°.
        double phase = (0.0 - z) / poleDistance % 4.0;
        if (phase < 0.0) {
            phase += 4.0;
        }
        // Phase 0–1 climbs to the north pole, 1–2 returns to the equator, 2–3 falls to the south
        // pole as a negative fraction, and 3–4 comes back; phase 2.5 gives -0.5.
        double signedArcFraction = phase <= 1.0 ? phase
                : (phase <= 2.0 ? 2.0 - phase : (phase <= 3.0 ? 2.0 - phase : phase - 4.0));
        double fraction = Math.abs(signedArcFraction);
        // The equator and the poles are returned exactly, without the series.
        if (fraction == 0.0) {
            return 0.0;
        }
        if (fraction >= 1.0) {
            return Math.copySign(90.0, signedArcFraction);
        }

        double e2 = WGS84_ECCENTRICITY_SQUARED;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        // mu is the rectifying latitude: the arc fraction times the quarter meridian, divided by
        // the meridian length per radian; the sine series below converts it to geodetic latitude.
        double mu = fraction * WGS84_QUARTER_MERIDIAN_METRES
                / (WGS84_SEMIMAJOR_METRES * (1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0));
        double e1 = (1.0 - Math.sqrt(1.0 - e2)) / (1.0 + Math.sqrt(1.0 - e2));
        double e1_2 = e1 * e1;
        double e1_3 = e1_2 * e1;
        double e1_4 = e1_2 * e1_2;
        double radians = mu
                + (3.0 * e1 / 2.0 - 27.0 * e1_3 / 32.0) * Math.sin(2.0 * mu)
                + (21.0 * e1_2 / 16.0 - 55.0 * e1_4 / 32.0) * Math.sin(4.0 * mu)
                + (151.0 * e1_3 / 96.0) * Math.sin(6.0 * mu)
                + (1097.0 * e1_4 / 512.0) * Math.sin(8.0 * mu);
        double latitude = Math.toDegrees(radians);
        // The min keeps series rounding from passing 90°, and copySign restores the hemisphere.
        return Math.copySign(Math.min(90.0, latitude), signedArcFraction);
    }

    record SolarEstimate(
            int virtualDay,
            double declinationDegrees,
            double daylightHours,
            double meanToaWattsPerM2,
            double altitudeTemperatureOffsetC,
            String season) {}

    static SolarEstimate estimateSolar(double latitudeDegrees, int y, long gameTimeTicks) {
        // Called only for its check, so an invalid latitude throws before any calculation.
        classify(latitudeDegrees);
        // Counts whole 24,000-tick days and wraps them into 0..95; the floor operations keep
        // negative times in range. For example, 1,200,000 ticks is day 50.
        int day = Math.floorMod(Math.floorDiv(gameTimeTicks, 24_000L), SOLAR_YEAR_DAYS);
        double theta = 2.0 * Math.PI * day / SOLAR_YEAR_DAYS;
        // Declination follows a sine over the year: 0 on day 0, +23.44° on day 24, 0 on day 48 and
        // -23.44° on day 72.
        double declination = Math.asin(Math.sin(Math.toRadians(TROPIC_LIMIT_DEGREES)) * Math.sin(theta));
        double latitude = Math.toRadians(latitudeDegrees);
        double cosHourAngle = -Math.tan(latitude) * Math.tan(declination);
        // Clamping handles polar day and night: when tanφ·tanδ exceeds 1 in size, the hour angle
        // becomes π (24 h of light) or 0 (none).
        double hourAngle = Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle)));
        double daylightHours = 24.0 * hourAngle / Math.PI;
        // Gives the daily mean top-of-atmosphere insolation; at the equator on day 0 it is 1361/π
        // ≈ 433 W/m², with 12 h of daylight.
        double irradiance = (SOLAR_CONSTANT_WATTS_PER_M2 / Math.PI)
                * (hourAngle * Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.sin(hourAngle));
        // Each block above Y 63 counts as a metre, so Y 163 gives -0.65°C.
        double relativeCooling = -(y - REFERENCE_SEA_LEVEL_Y) * LAPSE_RATE_C_PER_METRE;
        String season;
        // Latitudes inside the tropics get no named season.
        if (Math.abs(latitudeDegrees) < TROPIC_LIMIT_DEGREES) {
            season = "Equatorial/tropical solar cycle";
        } else {
            // For the north, days 0–23 are spring, 24–47 summer, 48–71 autumn and 72–95 winter;
            // the southern branch swaps in the opposite season.
            String northern = switch (day / 24) {
                case 0 -> "Spring";
                case 1 -> "Summer";
                case 2 -> "Autumn";
                default -> "Winter";
            };
            season = (latitudeDegrees > 0 ? northern : switch (northern) {
                case "Spring" -> "Autumn";
                case "Summer" -> "Winter";
                case "Autumn" -> "Spring";
                default -> "Summer";
            }) + " (virtual)";
        }
        // The max keeps rounding from reporting negative irradiance.
        return new SolarEstimate(day, Math.toDegrees(declination), daylightHours,
                Math.max(0.0, irradiance), relativeCooling, season);
    }
}
