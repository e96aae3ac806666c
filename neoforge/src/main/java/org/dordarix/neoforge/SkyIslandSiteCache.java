/*
 * Memoizes layout base sites per grid cell for one thread, with lazily built satellites and a
 * cached isolation tier on each entry. at maps block coordinates to cell coordinates with the same
 * rounding as SkyIslandLayout.at, then checks the most recent entry and the two slots of the
 * cell's bucket. On a miss it builds a new entry, filling an empty slot or replacing one. Nothing
 * is synchronized, so each cache must stay on a single thread.
 */
package org.dordarix.neoforge;

import java.util.Arrays;

/**
 * Thread-confined cache of recently resolved sky sites.
 *
 * <p>Each bucket holds two entries; when both are taken they are evicted alternately. Each
 * entry also caches the site's ocean isolation tier.
 */
final class SkyIslandSiteCache {
    static final int SLOTS = 256;
    /**
     * 128 buckets of two entries each; a power of two lets & (BUCKETS - 1) act as the modulo.
     */
    private static final int BUCKETS = SLOTS >>> 1;

    static final class Entry {
        final long gx, gz;
        private final SkyIslandLayout.Site base;
        // Index 0 is the base site; the other slots are built lazily on first use.
        private final SkyIslandLayout.Site[] satellites = new SkyIslandLayout.Site[SkyIslandLayout.SLOTS];
        /** -1 unresolved, 0 ineligible, 1..3 isolation tier. */
        int tier = -1;

        Entry(long gx, long gz, SkyIslandLayout.Site base) {
            this.gx = gx; this.gz = gz; this.base = base; this.satellites[0] = base;
        }

        SkyIslandLayout.Site base() { return base; }

        /**
         * slot must be in 0..SLOTS-1; a value outside the array's range throws.
         */
        SkyIslandLayout.Site satellite(int slot) {
            SkyIslandLayout.Site existing = satellites[slot];
            if (existing != null) return existing;
            SkyIslandLayout.Site created = SkyIslandLayout.satellite(base, slot);
            satellites[slot] = created;
            return created;
        }
    }

    private final Entry[] entries = new Entry[SLOTS];
    private final byte[] victim = new byte[BUCKETS];
    private Entry mostRecent;

    static int bucket(long gx, long gz) { return hash(gx, gz) & (BUCKETS - 1); }

    Entry at(int x, int z) {
        // Cells are centred on multiples of GRID: x -160..159 is cell 0 and x 160 is cell 1.
        long gx = Math.floorDiv(x + SkyIslandLayout.GRID / 2L, SkyIslandLayout.GRID);
        long gz = Math.floorDiv(z + SkyIslandLayout.GRID / 2L, SkyIslandLayout.GRID);
        Entry last = mostRecent;
        // Fast path for runs of lookups in the same cell, with no hashing.
        if (last != null && last.gx == gx && last.gz == gz) return last;
        int bucket = bucket(gx, gz), first = bucket << 1;
        Entry a = entries[first], b = entries[first + 1];
        if (a != null && a.gx == gx && a.gz == gz) return mostRecent = a;
        if (b != null && b.gx == gx && b.gz == gz) return mostRecent = b;
        // An empty slot is filled first; when both slots are taken, the bucket's victim bit
        // chooses one and is then flipped, so two misses in a row evict different slots.
        int slot = a == null ? first : b == null ? first + 1 : first + (victim[bucket] & 1);
        if (a != null && b != null) victim[bucket] ^= 1;
        // Replacing an entry drops its cached satellites and tier, which are recomputed on the
        // next use.
        Entry cached = new Entry(gx, gz, SkyIslandLayout.at(x, z));
        entries[slot] = cached;
        return mostRecent = cached;
    }

    /**
     * Empties every slot and resets the victim bits and the fast-path entry.
     */
    void clear() { Arrays.fill(entries, null); Arrays.fill(victim, (byte) 0); mostRecent = null; }

    private static int hash(long gx, long gz) {
        long v = gx * 0x9e3779b97f4a7c15L ^ gz * 0xc2b2ae3d27d4eb4fL;
        v ^= v >>> 33; v *= 0xff51afd7ed558ccdL; v ^= v >>> 33;
        return (int) v;
    }
}
