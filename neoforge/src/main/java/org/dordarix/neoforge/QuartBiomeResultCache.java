package org.dordarix.neoforge;

import java.util.Arrays;
import java.util.Objects;

/**
 * Two-way set-associative cache for resolved quart biomes, keyed by the packed quart coordinate.
 *
 * <p>Each coordinate hashes to a pair of slots. A store reuses a slot already holding the same
 * coordinate, then an idle slot, and otherwise alternates which slot of the full pair is replaced.
 * Null values are rejected, so a null slot means empty.
 */
final class QuartBiomeResultCache<V> {
    /**
     * Must stay a power of two: 2048 slots form 1024 pairs, and both masks below depend on that.
     */
    static final int SLOTS = 2048;

    private static final int BUCKETS = SLOTS >>> 1;
    private final long[] coordinates = new long[SLOTS];
    private final Object[] results = new Object[SLOTS];
    private final byte[] victim = new byte[BUCKETS];
    // Most recent hit or store, checked before the slot arrays.
    private long lastCoordinate;
    private Object lastValue;

    @SuppressWarnings("unchecked")
    V get(long coordinate) {
        // The memo is valid only while lastValue is non-null; clear nulls it and leaves
        // lastCoordinate as it is.
        if (lastValue != null && lastCoordinate == coordinate) return (V) lastValue;
        // The pair occupies slots index and index + 1, with index always even.
        int index = bucket(coordinate) << 1;
        Object result = results[index];
        if (result == null || coordinates[index] != coordinate) {
            result = results[index + 1];
            if (result == null || coordinates[index + 1] != coordinate) return null;
        }
        lastCoordinate = coordinate;
        lastValue = result;
        return (V) result;
    }

    void put(long coordinate, V value) {
        Objects.requireNonNull(value, "biome resolution must return a holder");
        int bucket = bucket(coordinate);
        int index = bucket << 1;
        // A matching slot must win over an idle one, or the same coordinate could be stored twice
        // in one pair.
        if (results[index] != null && coordinates[index] == coordinate) {
            // Overwrite the current key.
        } else if (results[index + 1] != null && coordinates[index + 1] == coordinate) {
            index += 1;
        } else if (results[index] == null) {
            // Use an idle slot before evicting.
        } else if (results[index + 1] == null) {
            index += 1;
        } else {
            // Both slots hold other coordinates: the first eviction replaces slot 0, the next slot
            // 1, alternating.
            index += victim[bucket] & 1;
            victim[bucket] ^= 1;
        }
        coordinates[index] = coordinate;
        results[index] = value;
        lastCoordinate = coordinate;
        lastValue = value;
    }

    /** Drops every cached result. */
    void clear() {
        // Presence is tracked by the results array alone, so coordinates need no reset.
        Arrays.fill(results, null);
        // Reset the replacement choices along with the slots.
        Arrays.fill(victim, (byte) 0);
        lastValue = null;
    }

    /** Index of the slot pair for a coordinate: the low ten bits of {@link #slot}. */
    static int bucket(long coordinate) {
        return slot(coordinate) & (BUCKETS - 1);
    }

    /** Folds the packed coordinate down to an index below {@link #SLOTS}. */
    static int slot(long coordinate) {
        // XOR in the coordinate shifted by 21 and 42 bits, then fold the upper 32 bits onto the
        // lower.
        long mixed = coordinate ^ (coordinate >>> 21) ^ (coordinate >>> 42);
        mixed ^= mixed >>> 32;
        int high = (int) mixed;
        // Fold the upper 16 bits in as well, then mask to 0..2047.
        return (high ^ (high >>> 16)) & (SLOTS - 1);
    }
}
