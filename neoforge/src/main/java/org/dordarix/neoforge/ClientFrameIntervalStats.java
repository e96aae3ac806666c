/*
 * Records each positive frame interval into 513 counters: 512 half-millisecond buckets covering up
 * to 256 ms, plus one overflow bucket. It also keeps the frame count, a saturating total, the
 * maximum and a count above 50 ms. Percentiles walk the cumulative counts and report bucket upper
 * edges, and report combines them with mean FPS into one line.
 */
package org.dordarix.neoforge;

import java.util.Locale;

/**
 * Accumulates actual frame-to-frame intervals in a half-millisecond histogram.
 */
public final class ClientFrameIntervalStats {
    private static final long BUCKET_NANOS = 500_000L;
    private static final int LAST_FINITE_BIN = 511;
    private static final int OVERFLOW_BIN = 512;

    private final long[] histogram = new long[513];
    private long frames;
    private long totalNanos;
    private long maxNanos;
    private long over50ms;

    public void add(long intervalNanos) {
        if (intervalNanos <= 0L) return;
        // Subtracting one makes each bucket's upper edge inclusive: exactly 0.5 ms lands in bin 0,
        // 0.5 ms plus 1 ns in bin 1, and anything over 256 ms in the overflow bin.
        int bin = (int)Math.min(OVERFLOW_BIN, (intervalNanos - 1L) / BUCKET_NANOS);
        histogram[bin]++;
        frames++;
        // Pins the total at Long.MAX_VALUE rather than wrapping, which keeps fps positive.
        totalNanos = Long.MAX_VALUE - totalNanos < intervalNanos ? Long.MAX_VALUE : totalNanos + intervalNanos;
        maxNanos = Math.max(maxNanos, intervalNanos);
        if (intervalNanos > 50_000_000L) over50ms++;
    }

    public long frames() { return frames; }
    public long slowFramesOver50ms() { return over50ms; }
    public double fps() { return frames == 0 || totalNanos == 0 ? 0 : frames * 1e9 / totalNanos; }
    public double maxFrameMs() { return maxNanos / 1e6; }

    /** Upper edge of the half-millisecond histogram bucket containing the requested interval quantile. */
    public double percentileUpperMs(double quantile) {
        if (quantile <= 0 || quantile > 1) throw new IllegalArgumentException("Percentile must be in (0,1]");
        if (frames == 0) return 0;
        // Example: 200 frames at quantile 0.99 gives a threshold of 198, so the answer is the
        // bucket holding the 198th shortest interval.
        long threshold = (long)Math.ceil(frames * quantile);
        long accumulated = 0;
        for (int i = 0; i < histogram.length; i++) {
            accumulated += histogram[i];
            // Bin i reports (i + 1) × 0.5 ms. Reaching the threshold only in the overflow bin
            // yields NaN, because that bin has no upper edge.
            if (accumulated >= threshold) return i == OVERFLOW_BIN ? Double.NaN : (i + 1) * 0.5;
        }
        throw new AssertionError("Histogram count mismatch");
    }

    /** Conservative FPS implied by the p99 interval, not a literal first-percentile frame rate. */
    public double onePercentLowFpsLowerBound() {
        double upperMs = percentileUpperMs(0.99);
        // Example: a p99 edge of 20 ms gives 50 FPS. A p99 past 256 ms (NaN) gives 0.
        return upperMs <= 0 || Double.isNaN(upperMs) ? 0 : 1000.0 / upperMs;
    }

    private static String frameMs(double milliseconds) {
        // NaN comes only from the overflow bin, hence the open-ended label.
        return Double.isNaN(milliseconds) ? "256+" : String.format(Locale.ROOT, "%.1f", milliseconds);
    }

    public String report(String scene, String mode) {
        return String.format(Locale.ROOT,
            // p50/p95/p99 are bucketed interval upper bounds; low1 is a conservative
            // FPS interpretation of the p99 interval.
            "scene=%s mode=%s frames=%d mean_fps=%.2f p50_interval_ms=%s p95_interval_ms=%s " +
                "p99_interval_ms=%s low1pct_fps_lower=%.2f slow_over_50ms=%d max_interval_ms=%.2f " +
                "method=post_to_post_including_frame_pacing_not_gpu",
            scene, mode, frames(), fps(),
            frameMs(percentileUpperMs(0.50)), frameMs(percentileUpperMs(0.95)),
            frameMs(percentileUpperMs(0.99)), onePercentLowFpsLowerBound(),
            slowFramesOver50ms(), maxFrameMs());
    }
}
