/*
 * Collects timing per worldgen section when enabled. Callers take a start time from begin and pass
 * it with a section to finish, which adds to that section's count, total, maximum and log2
 * histogram. On every 4096th call per section, and at JVM shutdown, a one-line summary is printed
 * to stderr. When disabled, both calls return at once and nothing is recorded.
 */
package org.dordarix.neoforge;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/** Opt-in worldgen timing.  Inactive unless explicitly enabled. */
final class WorldgenProfiler {
    /**
     * Read once at class load from the worldgenDiagnostics setting or the system property, so
     * toggling either later has no effect.
     */
    static final boolean ENABLED = RealScalePerformanceProfile.worldgenDiagnosticsEnabled()
            || Boolean.getBoolean("realscale.worldgen.profile");
    private static final long LOG_INTERVAL = 4096L;

    enum Section { RIVER, GRAND_ECOLOGY, SKY_ISLAND }
    /**
     * Indexed by Section ordinal, so it needs one entry for each Section constant.
     */
    private static final Metrics[] METRICS = {new Metrics(), new Metrics(), new Metrics()};

    static {
        if (ENABLED) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Section section : Section.values()) {
                if (calls(section) > 0L)
                    System.err.println("[RealScale worldgen profile] " + snapshot(section));
            }
        }, "realscale-worldgen-profile-summary"));
    }

    private WorldgenProfiler() {}

    /**
     * Returns 0 when disabled, so callers need no check of their own.
     */
    static long begin() { return ENABLED ? System.nanoTime() : 0L; }

    static void finish(Section section, long began) {
        if (!ENABLED) return;
        long elapsed = Math.max(0L, System.nanoTime() - began);
        Metrics m = METRICS[section.ordinal()];
        m.totalNanos.add(elapsed);
        m.maxNanos.accumulateAndGet(elapsed, Math::max);
        int bucket = bucketForNanos(elapsed);
        m.buckets.incrementAndGet(bucket);
        long n = m.count.incrementAndGet();
        // LOG_INTERVAL is a power of two, so the mask test is true on every 4096th call.
        if ((n & (LOG_INTERVAL - 1L)) == 0L)
            System.err.println("[RealScale worldgen profile] " + snapshot(section));
    }

    static String snapshot(Section section) {
        Metrics m = METRICS[section.ordinal()];
        long n = m.count.get();
        double meanMicros = n == 0L ? 0D : (m.totalNanos.sum() / (double) n) / 1_000D;
        long p95UpperMicros = p95UpperMicros(m, n);
        return section.name() + " calls=" + n
                + " mean_us=" + Math.round(meanMicros)
                + " p95_bucket_upper_us=" + p95UpperMicros
                + " max_us=" + (m.maxNanos.get() / 1_000L);
    }

    static long calls(Section section) { return METRICS[section.ordinal()].count.get(); }

    static int bucketForNanos(long nanos) {
        // The bucket is the bit length of whole microseconds, capped at 30. Under 1 µs goes to 0,
        // 1 µs to 1, and 5 µs (binary 101) to 3, which holds 4..7 µs.
        long micros = nanos / 1_000L;
        if (micros <= 0L) return 0;
        return Math.min(30, 64 - Long.numberOfLeadingZeros(micros));
    }

    private static long p95UpperMicros(Metrics m, long n) {
        if (n == 0L) return 0L;
        // Walks the histogram until it covers 95 percent of calls, rounded up (100 calls need 95).
        // It reports that bucket's upper edge, 2^i - 1 µs, rather than an exact percentile.
        long target = (long) Math.ceil(n * 0.95D);
        long observed = 0L;
        for (int i = 0; i < m.buckets.length(); i++) {
            observed += m.buckets.get(i);
            if (observed >= target) return i == 0 ? 0L : (1L << i) - 1L;
        }
        return (1L << 30) - 1L;
    }

    private static final class Metrics {
        final AtomicLong count = new AtomicLong();
        final LongAdder totalNanos = new LongAdder();
        final AtomicLong maxNanos = new AtomicLong();
        final AtomicLongArray buckets = new AtomicLongArray(31);
    }
}
