/*
 * Memoizes Site objects, one per mountain grid cell, in a fixed table of 64 slots grouped into 32
 * two-slot buckets. get first checks the site it returned last, then both slots of the cell's
 * bucket. On a miss it builds a new Site and fills an empty slot, or else replaces the slot picked
 * by that bucket's alternating victim bit. A replaced Site is dropped, so anything stored on it is
 * lost, and a later get for that cell returns a fresh Site.
 */
package org.dordarix.neoforge;

/** A compact two-way set-associative lookup of mountain relief sites. */
final class MountainReliefSiteCache {
    static final int SLOTS = 64;
    /**
     * BUCKETS must stay a power of two for the mask in bucket to cover every bucket.
     */
    private static final int BUCKETS = SLOTS / 2;

    static final class Site {
        final int gx, gz;
        final long hash;
        final double centerX, centerZ, radius, envelopeSquared;
        /**
         * The constructor leaves classified, kind and anchorHeight at false, NONE and 0 for
         * callers to fill.
         */
        boolean classified;
        int kind = MountainReliefMath.NONE;
        double anchorHeight;

        Site(int gx, int gz) {
            this.gx = gx;
            this.gz = gz;
            hash = MountainReliefMath.siteHash(gx, gz);
            // The center is cell * 2048 + 1024, shifted by -150..150; the math is done in long,
            // and toIntExact throws ArithmeticException if the center leaves int range.
            long x = (long) gx * MountainReliefMath.CELL + MountainReliefMath.CELL / 2
                    + MountainReliefMath.centerOffsetX(hash);
            long z = (long) gz * MountainReliefMath.CELL + MountainReliefMath.CELL / 2
                    + MountainReliefMath.centerOffsetZ(hash);
            centerX = Math.toIntExact(x);
            centerZ = Math.toIntExact(z);
            radius = MountainReliefMath.radius(hash);
            // Uses the same padded 1.1-radius envelope as
            // MountainReliefMath.definitelyOutsideEnvelope, squared once here so each check is a
            // single comparison.
            double r = radius * (1.1 + 1.0e-9);
            envelopeSquared = r * r;
        }

        boolean definitelyOutside(double dx, double dz) {
            return dx * dx + dz * dz >= envelopeSquared;
        }
    }

    private final Site[] sites = new Site[SLOTS];
    private final byte[] victim = new byte[BUCKETS];
    private Site last;

    private static int bucket(int gx, int gz) {
        // The int products wrap, and the mask keeps the low five bits.
        int hash = gx * 0x9E3779B9 ^ gz * 0x85EBCA6B;
        return hash & (BUCKETS - 1);
    }

    Site get(int gx, int gz) {
        Site prev = last;
        if (prev != null && prev.gx == gx && prev.gz == gz) return prev;
        int bucket = bucket(gx, gz), first = bucket << 1;
        Site a = sites[first], b = sites[first + 1];
        if (a != null && a.gx == gx && a.gz == gz) return last = a;
        if (b != null && b.gx == gx && b.gz == gz) return last = b;
        // Example: with both slots full and victim 0, the first slot is overwritten and the bit
        // flips to 1, so the next full-bucket miss replaces the second slot.
        int slot = a == null ? first : b == null ? first + 1 : first + (victim[bucket] & 1);
        if (a != null && b != null) victim[bucket] ^= 1;
        Site site = new Site(gx, gz);
        sites[slot] = site;
        return last = site;
    }
}
