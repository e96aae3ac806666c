/*
 * Callers call lookup(x, z), read value() when it returns true, and otherwise compute the value
 * and call store(value). store writes to the coordinate and bucket saved by the last failed
 * lookup, so it must follow that miss with no other lookup in between. A single last-hit entry is
 * checked before the two-slot bucket, so repeated queries for one column skip hashing.
 */
package org.dordarix.neoforge;

/**
 * A two-way bucketed lookup cache for x/z columns. The fixed-size primitive arrays
 * avoid object allocation, while the rotating victim bit prevents two competing columns from
 * repeatedly evicting the same slot when they share a hash bucket.
 */
final class MeasuredColumnMemo {
    /**
     * 8192 slots form 4096 buckets of two, and the bucket mask depends on that count being a power
     * of two.
     */
    static final int SLOTS = 8192;
    private static final int BUCKETS = SLOTS / 2;

    private final long[] coordinates = new long[SLOTS];
    private final double[] values = new double[SLOTS];
    private final boolean[] valid = new boolean[SLOTS];
    private final byte[] victim = new byte[BUCKETS];

    private boolean lastValid;
    private long lastCoordinate;
    private double lastValue;
    private long missCoordinate;
    private int missFirstSlot;

    boolean lookup(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x: x=1, z=-1 gives 0x00000001FFFFFFFF.
        long coordinate = ((long) x << 32) | ((long) z & 0xffffffffL);
        if (lastValid && lastCoordinate == coordinate) return true;

        // Bucket b owns slots 2b and 2b+1.
        int first = bucket(x, z) << 1;
        if (valid[first] && coordinates[first] == coordinate) {
            lastCoordinate = coordinate;
            lastValue = values[first];
            lastValid = true;
            return true;
        }
        int second = first + 1;
        if (valid[second] && coordinates[second] == coordinate) {
            lastCoordinate = coordinate;
            lastValue = values[second];
            lastValid = true;
            return true;
        }

        missCoordinate = coordinate;
        missFirstSlot = first;
        return false;
    }

    double value() { return lastValue; }

    void store(double value) {
        int first = missFirstSlot, second = first + 1, target;
        if (!valid[first] || coordinates[first] == missCoordinate) {
            target = first; // empty or matching slot
        } else if (!valid[second] || coordinates[second] == missCoordinate) {
            target = second;
        } else {
            // When both slots hold other columns, the bucket's victim bit picks slot 0 or 1 and
            // then flips, so evictions alternate.
            int bucket = first >>> 1;
            target = first + (victim[bucket] & 1);
            victim[bucket] ^= 1;
        }
        coordinates[target] = missCoordinate;
        values[target] = value;
        valid[target] = true;
        lastCoordinate = missCoordinate;
        lastValue = value;
        lastValid = true;
    }

    static int bucket(int x, int z) {
        int hash = (x * 0x9E3779B9) ^ Integer.rotateLeft(z * 0x85EBCA6B, 13);
        // Folds the high half of the hash into the low half before masking to 0..4095.
        return (hash ^ (hash >>> 16)) & (BUCKETS - 1);
    }
}
