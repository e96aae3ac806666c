/*
 * Accumulates timing and mode counts for visibility probes and formats them into a one-line
 * summary. Each recordSample call updates the sample and mode counters, a saturating nanosecond
 * total, a running maximum, and a fixed 24-bucket power-of-two histogram of microseconds. The
 * getters, the mean and the p95 estimate read that shared state without changing it, so any number
 * of reads can follow any number of records.
 */
package org.dordarix.neoforge;

/** Bounded diagnostics for visibility probes. */
public final class AdaptiveVisibilityTelemetry {
    /**
     * Bucket 0 holds samples under one microsecond; bucket i holds microsecond values of bit
     * length i, that is 2^(i-1) to 2^i − 1, and the last bucket also absorbs everything longer.
     */
    private final long[] histogram = new long[24];
    private long totalSamples;
    private long unknownSamples;
    private long totalNanos;
    private long maxNanos;
    private final long[] modeSamples = new long[AdaptiveVisibilityBudget.Mode.values().length];

    public void recordSample(AdaptiveVisibilityBudget.Mode mode, boolean known,
            long elapsedNanos) {
        if (mode == null) throw new IllegalArgumentException("Missing mode");
        // Negative elapsed times are clamped to zero, so they are counted but add no time.
        long nanos = Math.max(0L, elapsedNanos);
        // The nanosecond total saturates instead of wrapping negative.
        totalSamples += 1L;
        if (!known) unknownSamples += 1L;
        modeSamples[mode.ordinal()] += 1L;
        if (nanos > Long.MAX_VALUE - totalNanos) totalNanos = Long.MAX_VALUE;
        else totalNanos += nanos;
        maxNanos = Math.max(maxNanos, nanos);
        long micros = nanos / 1_000L;
        // Example: 1,500,000 ns is 1500 µs, whose bit length is 11, so it lands in bucket 11
        // (1024–2047 µs).
        int bucket = micros == 0L ? 0
                : Math.min(histogram.length - 1, 64 - Long.numberOfLeadingZeros(micros));
        histogram[bucket]++;
    }

    public long samples() { return totalSamples; }
    public long unknownSamples() { return unknownSamples; }
    public long samplesInMode(AdaptiveVisibilityBudget.Mode mode) {
        return modeSamples[mode.ordinal()];
    }
    public long maxMicroseconds() { return maxNanos / 1_000L; }
    public long averageMicroseconds() {
        // Rounds to the nearest whole microsecond and reports zero before any sample.
        return totalSamples == 0L ? 0L
                : Math.round((double) totalNanos / totalSamples / 1_000.0);
    }

    /** Conservative power-of-two percentile upper bound from the bounded histogram. */
    public long p95BucketUpperMicroseconds() {
        if (totalSamples == 0L) return 0L;
        // With 100 samples the threshold is 95, so the first bucket whose running total reaches 95
        // is reported.
        long threshold = (long) Math.ceil(totalSamples * 0.95);
        long observed = 0L;
        for (int i = 0; i < histogram.length; i++) {
            observed += histogram[i];
            // Reports the top of that bucket, 2^i − 1 µs; bucket 0 reports 0 because its samples
            // are all under one microsecond.
            if (observed >= threshold) return i == 0 ? 0L : (1L << i) - 1L;
        }
        return (1L << (histogram.length - 1)) - 1L;
    }

    public String summary() {
        return "detector_samples=" + samples()
                + " unknown=" + unknownSamples()
                + " surface=" + samplesInMode(AdaptiveVisibilityBudget.Mode.OPEN_SURFACE)
                + " cave=" + samplesInMode(AdaptiveVisibilityBudget.Mode.SEALED_CAVE)
                + " transition=" + samplesInMode(AdaptiveVisibilityBudget.Mode.TRANSITION)
                + " mean_probe_us=" + averageMicroseconds()
                + " p95_bucket_upper_us=" + p95BucketUpperMicroseconds()
                + " max_probe_us=" + maxMicroseconds()
                + " (probe overhead only, NOT FPS or GPU time)";
    }
}
