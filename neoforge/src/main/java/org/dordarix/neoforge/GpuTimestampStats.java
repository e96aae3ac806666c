/*
 * Collects positive GPU durations into bucket counts plus a running count, capped sum, maximum and
 * a count above 50 ms, so the mean and bucket-edge percentiles can be read until reset clears
 * them.
 */
package org.dordarix.neoforge;

import java.util.Arrays;

/**
 * Fixed histogram of GPU timestamp durations in 0.5 ms buckets up to 256 ms, plus one overflow bucket,
 * held in a fixed bucket array of about 4 KiB.
 */
final class GpuTimestampStats {
    private static final long BUCKET_NANOS = 500_000L;
    private static final int FINITE_BUCKETS = 512;
    private static final int OVERFLOW_BUCKET = FINITE_BUCKETS;

    private final long[] histogram = new long[FINITE_BUCKETS + 1];
    private long samples;
    private long totalNanos;
    private long maxNanos;
    private long over50ms;

    void add(long elapsedNanos) {
        if (elapsedNanos <= 0L) return;
        // Subtracting one makes bucket i hold (i*0.5, (i+1)*0.5] ms: 500000 ns lands in bucket 0,
        // 500001 ns in bucket 1, and anything above 256 ms goes to overflow.
        int bucket = (int) Math.min(OVERFLOW_BUCKET, (elapsedNanos - 1L) / BUCKET_NANOS);
        histogram[bucket]++;
        samples++;
        totalNanos = saturatingAdd(totalNanos, elapsedNanos);
        maxNanos = Math.max(maxNanos, elapsedNanos);
        if (elapsedNanos > 50_000_000L) over50ms++;
    }

    long samples() { return samples; }

    long over50ms() { return over50ms; }

    double meanMs() {
        return samples == 0L ? 0.0 : totalNanos / (double) samples / 1_000_000.0;
    }

    double maxMs() {
        return maxNanos / 1_000_000.0;
    }

    /** Quantile in (0,1], for example 0.999 for p99.9. Overflow is reported as NaN. */
    double percentileUpperMs(double quantile) {
        if (quantile <= 0.0 || quantile > 1.0) throw new IllegalArgumentException("Percentile must be in (0,1]");
        if (samples == 0L) return 0.0;
        // With 1000 samples and 0.999 the target is 999, and the result is the upper edge of the
        // first bucket whose running count reaches it.
        long target = (long) Math.ceil(samples * quantile);
        long seen = 0L;
        for (int i = 0; i < histogram.length; i++) {
            seen += histogram[i];
            if (seen >= target) {
                return i == OVERFLOW_BUCKET ? Double.NaN : (i + 1) * (BUCKET_NANOS / 1_000_000.0);
            }
        }
        throw new AssertionError("GPU timestamp histogram count mismatch");
    }

    void reset() {
        Arrays.fill(histogram, 0L);
        samples = totalNanos = maxNanos = over50ms = 0L;
    }

    private static long saturatingAdd(long a, long b) {
        // Both values are non-negative here, so the sum stops at Long.MAX_VALUE instead of
        // wrapping negative.
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}
