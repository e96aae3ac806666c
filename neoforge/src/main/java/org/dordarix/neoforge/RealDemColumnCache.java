/*
 * Caches per-column elevation-model samples (influence and solid surface height) keyed by block x,
 * z and blend width, in a direct-mapped table whose size is a power of two. A one-entry memory of
 * the last hit answers repeated queries for the same column before any hashing. On a miss it asks
 * the tile for influence and fetches elevation only when influence is positive. A new key that
 * hashes to an occupied slot overwrites it.
 */
package org.dordarix.neoforge;

import java.util.Objects;

final class RealDemColumnCache {
    private static final int SLOTS = 4096;
    /**
     * Shared result for columns with no influence; its NaN elevation marks that no height was
     * looked up.
     */
    private static final Column OUTSIDE = new Column(0.0, Double.NaN);

    private final RealDemTile dem;
    private final int capacity;
    private final int slotMask;
    private final long[] coordinates;
    private final int[] blendWidths;
    private final Column[] values;
    private long lastCoordinate;
    private int lastBlendMeters;
    private Column lastColumn;

    record Column(double influence, double elevation) {}

    RealDemColumnCache(RealDemTile dem) { this(dem, RealScalePerformanceProfile.cacheSlots("real_dem_column", SLOTS)); }

    RealDemColumnCache(RealDemTile dem, int slots) {
        // A power of two lets slotMask pick low hash bits directly, e.g. 4096 slots give mask
        // 4095.
        if (slots < 16 || Integer.bitCount(slots) != 1) throw new IllegalArgumentException("Cache slots must be a power of two >= 16");
        this.dem = Objects.requireNonNull(dem);
        this.capacity = slots;
        this.slotMask = slots - 1;
        this.coordinates = new long[slots];
        this.blendWidths = new int[slots];
        this.values = new Column[slots];
    }

    int capacity() { return capacity; }

    Column sample(int x, int z, int blendMeters) {
        long coordinate = pack(x, z);
        Column last = lastColumn;
        // lastColumn is null only before the first sample, so this check rejects the zeroed
        // coordinate and blend fields.
        if (last != null && lastCoordinate == coordinate && lastBlendMeters == blendMeters) return last;
        int index = index(x, z, blendMeters);
        Column value = values[index];
        // The null check matters because empty slots hold coordinate 0 and blend 0, which would
        // otherwise match column (0, 0) at blend 0.
        if (value != null && coordinates[index] == coordinate && blendWidths[index] == blendMeters)
            return remember(coordinate, blendMeters, value);
        double influence = dem.influence(x, z, blendMeters);
        value = influence <= 0.0 ? OUTSIDE : new Column(influence, dem.worldSolidYAt(x, z));
        coordinates[index] = coordinate;
        blendWidths[index] = blendMeters;
        values[index] = value;
        return remember(coordinate, blendMeters, value);
    }

    private Column remember(long coordinate, int blendMeters, Column column) {
        lastCoordinate = coordinate;
        lastBlendMeters = blendMeters;
        lastColumn = column;
        return column;
    }

    /**
     * Masking z stops sign extension from overwriting x, so x=1, z=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long pack(int x, int z) { return ((long)x << 32) | (z & 0xffff_ffffL); }
    private int index(int x, int z, int blendMeters) {
        int h = x * -1640531527;
        h ^= Integer.rotateLeft(z * -2048144789, 13);
        h ^= blendMeters * -1028477387;
        // Folding the high half into the low half lets all hash bits affect the masked slot.
        return (h ^ (h >>> 16)) & slotMask;
    }
}
