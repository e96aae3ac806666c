/*
 * Places at most one circular site per 256-block grid cell for each kind, with position, radius
 * and seed derived from a hash of the cell and the kind. It then tests chunks and blocks against
 * each site.
 */
package org.dordarix.neoforge;

public final class GeoWonderGeometry {
    public static final int GRID = 256;

    private GeoWonderGeometry() {
    }

    public static final class Site {
        public final int x;
        public final int z;
        public final int r;
        public final long seed;

        public Site(int x, int z, int r, long seed) {
            this.x = x;
            this.z = z;
            this.r = r;
            this.seed = seed;
        }
    }

    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * 0xbf58476d1ce4e5b9L;
        n = (n ^ (n >>> 27)) * 0x94d049bb133111ebL;
        // SplitMix64-style finalizer that spreads the bits of n across the whole result.
        return n ^ (n >>> 31);
    }

    public static Site surfaceSite(int gx, int gz, int kindOrdinal) {
        long hash = mix(gx * 0x9e3779b97f4a7c15L ^ gz * 0xc2b2ae3d27d4eb4fL
                ^ (kindOrdinal + 1) * 0x165667b19e3779f9L);
        // Only hashes divisible by 21 make a site, so about one cell in 21 gets one of a given
        // kind.
        if (Math.floorMod(hash, 21) != 0) {
            return null;
        }
        int x = gx * GRID + Math.floorMod(hash >>> 9, 65) - 32;
        int z = gz * GRID + Math.floorMod(hash >>> 25, 65) - 32;
        // The centre lies within ±32 blocks of the cell origin, and the radius falls in 56–91.
        int r = 56 + Math.floorMod(hash >>> 43, 36);
        return new Site(x, z, r, hash);
    }

    public static boolean intersects(Site s, int minX, int minZ) {
        // Tests the circle's bounding square against the 16×16 chunk, so this can be true for a
        // chunk near a corner that the circle misses.
        return s.x + s.r >= minX && s.x - s.r < minX + 16 && s.z + s.r >= minZ && s.z - s.r < minZ + 16;
    }

    public static boolean contains(Site s, int x, int z) {
        long dx = (long) x - s.x;
        long dz = (long) z - s.z;
        // The long arithmetic keeps the squared distances from overflowing int.
        return dx * dx + dz * dz <= (long) s.r * s.r;
    }

    public static int gridAtChunk(int chunkMin) {
        // Picks the cell whose origin is nearest the chunk centre: chunkMin 112 gives (248) → 0,
        // and chunkMin 128 gives (264) → 1.
        return (int) Math.floorDiv(chunkMin + 8L + 128L, GRID);
    }
}
