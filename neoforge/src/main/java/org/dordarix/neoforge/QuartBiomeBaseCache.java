package org.dordarix.neoforge;

import java.util.Arrays;
import java.util.Objects;

/**
 * Two-way set-associative cache for a biome source's raw quart query.
 *
 * <p>Each key hashes to a pair of slots. {@code get} checks the most recent hit, then both slots
 * of the pair. {@code put} reuses a matching or idle slot and otherwise alternates which slot of
 * a full pair is replaced. Null values are rejected, so a null slot means empty.
 */
final class QuartBiomeBaseCache<V> {
    /**
     * Must stay a power of two so the bucket mask reaches every pair: 8192 slots give 4096 pairs.
     */
    static final int SLOTS = 8192;
    private static final int BUCKETS = SLOTS >>> 1;
    private final long[] keys = new long[SLOTS];
    private final Object[] values = new Object[SLOTS];
    private final byte[] victim = new byte[BUCKETS];
    private long lastKey;
    private Object lastValue;

    @SuppressWarnings("unchecked")
    V get(long key) {
        // A null lastValue means nothing is memoised, because stored values are never null.
        if (lastValue != null && lastKey == key) return (V) lastValue;
        // Pairs start at even indices, so slots index and index + 1 belong to this bucket.
        int index = bucket(key) << 1;
        Object value = values[index];
        if (value != null && keys[index] == key) { lastKey = key; lastValue = value; return (V) value; }
        value = values[index + 1];
        if (value != null && keys[index + 1] == key) { lastKey = key; lastValue = value; return (V) value; }
        return null;
    }

    void put(long key, V value) {
        Objects.requireNonNull(value, "biome source must return a holder");
        int bucket = bucket(key);
        int index = bucket << 1;
        if (values[index] == null || keys[index] != key) {
            if (values[index] == null) {
                // Use the idle first slot.
            } else if (values[index + 1] != null && keys[index + 1] == key) {
                index += 1;
            } else if (values[index + 1] == null) {
                index += 1;
            } else {
                // A full pair with no match replaces slot 0 first, then slot 1, flipping on each
                // eviction.
                index += victim[bucket] & 1;
                victim[bucket] ^= 1;
            }
        }
        keys[index] = key;
        values[index] = value;
        lastKey = key;
        lastValue = value;
    }

    void clear() {
        // Nulling the values is enough to empty every slot, because a stale key never matches a
        // null value.
        Arrays.fill(values, null);
        lastValue = null;
    }

    private static int bucket(long key) {
        // Fold the high bits down, then multiply and fold again so that nearby keys scatter across
        // pairs.
        long h = key ^ (key >>> 21) ^ (key >>> 42);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return (int) h & (BUCKETS - 1);
    }
}
