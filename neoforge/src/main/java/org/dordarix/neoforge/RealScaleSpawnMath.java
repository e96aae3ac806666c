/*
 * Picks a per-world spawn target height and ranks candidate spots using only numbers, with no game
 * state involved. profileFor turns a noise-settings id into a Profile, and targetQuantilePermille
 * hashes the world seed with that profile into a fixed quantile. targetHeight applies that
 * quantile to the sampled surface heights, while score and isHeightAllowed rank and filter the
 * candidates. The same seed and profile always give the same target.
 */
package org.dordarix.neoforge;

import java.util.Arrays;
import java.util.Locale;

public final class RealScaleSpawnMath {
    /**
     * Quantiles are in thousandths, from 0 to 1000 inclusive. candidateCount must be 1 to 40 and
     * searchRadius at least 32, so a bad profile fails at construction.
     */
    public record Profile(int minQuantilePermille, int maxQuantilePermille, int searchRadius, int candidateCount) {
        public Profile {
            if (minQuantilePermille < 0 || maxQuantilePermille < minQuantilePermille
                    || maxQuantilePermille > 1000 || searchRadius < 32
                    || candidateCount < 1 || candidateCount > 40) {
                throw new IllegalArgumentException("Invalid RealScale spawn profile");
            }
        }
    }

    private static final Profile NATURAL = new Profile(320, 420, 2048, 32);

    private RealScaleSpawnMath() {
    }

    public static Profile profileFor(String settingsId) {
        // A null id becomes empty and falls through to NATURAL. Any namespace before the first
        // colon is dropped, so "realscale:alpine" and "alpine" match alike.
        String id = settingsId == null ? "" : settingsId.toLowerCase(Locale.ROOT);
        int separator = id.indexOf(':');
        if (separator >= 0) {
            id = id.substring(separator + 1);
        }
        // The checks run in this order and the first hit wins, so an id holding both "mountain"
        // and "canyon" gets the mountain profile.
        if (containsAny(id, "alpine", "himalayan", "mountain")) {
            return new Profile(180, 300, 2048, 40);
        }
        if (containsAny(id, "canyon", "grand_canyon")) {
            return new Profile(350, 500, 1536, 32);
        }
        if (id.contains("glacial")) {
            return new Profile(280, 400, 2048, 32);
        }
        if (id.contains("volcanic")) {
            return new Profile(220, 350, 2048, 32);
        }
        if (id.contains("karst")) {
            return new Profile(300, 420, 2048, 32);
        }
        if (id.contains("dune")) {
            return new Profile(300, 450, 2048, 32);
        }
        if (containsAny(id, "usgs", "measured", "big_sur")) {
            return new Profile(280, 400, 2560, 40);
        }
        return NATURAL;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public static int targetQuantilePermille(long seed, Profile profile) {
        long profileBits = ((long) profile.minQuantilePermille() << 48)
                ^ ((long) profile.maxQuantilePermille() << 32)
                ^ ((long) profile.searchRadius() << 16)
                ^ profile.candidateCount();
        long mixed = mix64(seed ^ profileBits ^ 0x52534c535041574eL);
        // The span is inclusive: for 320..420 it is 101, so the result is anywhere from 320 to
        // 420. The unsigned remainder keeps a negative hash from giving a negative offset.
        int span = profile.maxQuantilePermille() - profile.minQuantilePermille() + 1;
        return profile.minQuantilePermille() + (int) Long.remainderUnsigned(mixed, span);
    }

    public static int targetHeight(long seed, Profile profile, int[] sampledHeights) {
        if (sampledHeights == null || sampledHeights.length == 0) {
            throw new IllegalArgumentException("At least one safe terrain sample is required");
        }
        int[] sorted = Arrays.copyOf(sampledHeights, sampledHeights.length);
        Arrays.sort(sorted);
        int quantile = targetQuantilePermille(seed, profile);
        // With 11 samples and quantile 350, the index is round(0.35 × 10) = round(3.5) = 4. It
        // never passes length - 1 because the quantile is at most 1000.
        int index = (int) Math.round(quantile / 1000.0 * (sorted.length - 1));
        return sorted[index];
    }

    public static double score(int surfaceY, int targetY, int localRelief, int distanceSquared) {
        // Lower is better. For surface 70, target 64, relief 3 and distance squared 10000 the
        // score is 6×3 + 3×4 + 100×0.02 = 32, so height mismatch and roughness far outweigh
        // distance.
        return Math.abs(surfaceY - targetY) * 3.0
                + Math.max(0, localRelief) * 4.0
                + Math.sqrt(Math.max(0, distanceSquared)) * 0.02;
    }

    public static boolean isHeightAllowed(int surfaceY, int minY, int maxY) {
        // This keeps a block of margin at each end: with minY -64 and maxY 320, heights from -62
        // to 318 pass.
        return surfaceY > minY + 1 && surfaceY + 1 < maxY;
    }

    static long mix64(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }
}
