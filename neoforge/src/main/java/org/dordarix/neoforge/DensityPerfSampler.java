/*
 * Times sampled calls of each density stage and counts hits and misses for several caches. begin
 * increments a per-thread, per-stage call counter and returns a start time only on every STRIDE-th
 * call. finish adds that sample's elapsed time to the stage's shared totals, maximum and
 * power-of-two microsecond histogram, and prints a snapshot every 4096 samples. Shared figures use
 * LongAdder and atomics so worker threads can record concurrently, while call counting stays
 * thread-local. When enabled, a shutdown hook prints each non-empty summary.
 */
package org.dordarix.neoforge;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Sampled density profiler, enabled by a system property or the worldgenDiagnostics setting.
 *
 * <p>Disabled sessions pay one static boolean test. Enabled sessions time one in every 1024 calls
 * per thread and stage, and print summaries to standard error.
 */
final class DensityPerfSampler {
    /**
     * Read once at class initialisation; changing either setting later has no effect.
     */
    static final boolean ENABLED = RealScalePerformanceProfile.worldgenDiagnosticsEnabled()
            || Boolean.getBoolean("realscale.density.profile");
    /** Sampling interval per thread and stage; must be a power of two. */
    static final int STRIDE = 1024;

    enum Stage {
        OVERWORLD_CAVE,
        NETHER_CAVE,
        ECOTONE_BIOME,
        SKY_BIOME,
        MOUNTAIN_RELIEF,
        TERRAIN_ARCHETYPE,
        NATURAL_AUTOMATE_BLEND,
        REAL_DEM_LEGACY,
        REAL_DEM_SEAMLESS
    }

    /**
     * Plain ints are enough here because each array is touched only by its owning thread.
     */
    private static final ThreadLocal<int[]> CALLS = ThreadLocal.withInitial(() -> new int[Stage.values().length]);
    /**
     * One Measurement per stage, indexed by ordinal, shared by all threads.
     */
    private static final Measurement[] METRICS = Arrays.stream(Stage.values())
        .map(ignored -> new Measurement())
        .toArray(Measurement[]::new);

    /** Cache hit and miss counters, kept for the lifetime of the process. */
    private static final LongAdder ECOTONE_RESULT_HITS = new LongAdder();
    private static final LongAdder ECOTONE_RESULT_MISSES = new LongAdder();
    private static final LongAdder ECOTONE_BASE_HITS = new LongAdder();
    private static final LongAdder ECOTONE_BASE_MISSES = new LongAdder();
    private static final LongAdder HORIZONTAL_MEMO_HITS = new LongAdder();
    private static final LongAdder HORIZONTAL_MEMO_MISSES = new LongAdder();
    private static final LongAdder CAVE_V2_COLUMN_HITS = new LongAdder();
    private static final LongAdder CAVE_V2_COLUMN_MISSES = new LongAdder();
    private static final LongAdder CAVE_V2_FEATURE_EVALUATIONS = new LongAdder();

    static {
        if (ENABLED) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (Stage stage : Stage.values()) {
                    // Stages that never produced a sample are left out of the summary.
                    if (METRICS[stage.ordinal()].samples.get() > 0L) {
                        System.err.println("[RealScale density profile] " + snapshot(stage));
                    }
                }
                if (ECOTONE_RESULT_HITS.sum() + ECOTONE_RESULT_MISSES.sum() > 0L) {
                    System.err.println("[RealScale ecotone cache profile] " + ecotoneCacheSnapshot());
                }
                if (HORIZONTAL_MEMO_HITS.sum() + HORIZONTAL_MEMO_MISSES.sum() > 0L) {
                    System.err.println("[RealScale horizontal memo profile] " + horizontalMemoSnapshot());
                }
                if (CAVE_V2_COLUMN_HITS.sum() + CAVE_V2_COLUMN_MISSES.sum() > 0L) {
                    System.err.println("[RealScale cave V2 memo profile] " + caveV2CacheSnapshot());
                }
            }, "realscale-density-profile-summary"));
        }
    }

    static void caveV2ColumnCacheProbe(boolean hit) {
        if (!ENABLED) return;
        (hit ? CAVE_V2_COLUMN_HITS : CAVE_V2_COLUMN_MISSES).increment();
    }
    static void caveV2FeatureEvaluations(int count) {
        // Zero and negative counts are ignored.
        if (ENABLED && count > 0) CAVE_V2_FEATURE_EVALUATIONS.add(count);
    }
    static String caveV2CacheSnapshot() {
        long hits = CAVE_V2_COLUMN_HITS.sum(), misses = CAVE_V2_COLUMN_MISSES.sum(), total = hits + misses;
        // An empty total reports 0 percent instead of dividing by zero.
        double rate = total == 0L ? 0d : hits * 100d / total;
        return "column_hits=" + hits + " column_misses=" + misses + " column_hit_rate_percent=" +
            String.format(Locale.ROOT, "%.2f", rate) + " exact_feature_evaluations=" +
            CAVE_V2_FEATURE_EVALUATIONS.sum();
    }

    static void horizontalMemoProbe(boolean hit) {
        if (!ENABLED) return;
        (hit ? HORIZONTAL_MEMO_HITS : HORIZONTAL_MEMO_MISSES).increment();
    }

    static String horizontalMemoSnapshot() {
        long hits = HORIZONTAL_MEMO_HITS.sum();
        long misses = HORIZONTAL_MEMO_MISSES.sum();
        long total = hits + misses;
        double rate = total == 0L ? 0.0 : hits * 100.0 / total;
        return "hits=" + hits + " misses=" + misses + " hit_rate_percent="
            + String.format(Locale.ROOT, "%.2f", rate);
    }

    static void ecotoneCacheProbe(boolean resolved, boolean hit) {
        if (!ENABLED) return;
        // resolved picks the result pair, otherwise the base pair; hit then picks hits or misses
        // within it.
        LongAdder counter = resolved
            ? hit ? ECOTONE_RESULT_HITS : ECOTONE_RESULT_MISSES
            : hit ? ECOTONE_BASE_HITS : ECOTONE_BASE_MISSES;
        counter.increment();
    }

    static String ecotoneCacheSnapshot() {
        return "resolved_hits=" + ECOTONE_RESULT_HITS.sum()
            + " resolved_misses=" + ECOTONE_RESULT_MISSES.sum()
            + " base_hits=" + ECOTONE_BASE_HITS.sum()
            + " base_misses=" + ECOTONE_BASE_MISSES.sum();
    }

    /** Returns zero for non-sampled calls; the matching {@link #finish} is then a no-op. */
    static long begin(Stage stage) {
        if (!ENABLED) return 0L;
        int[] calls = CALLS.get();
        int index = stage.ordinal();
        // Masking with STRIDE - 1 equals a modulo only because STRIDE is a power of two. Calls
        // 1024, 2048 and so on are timed.
        if ((++calls[index] & (STRIDE - 1)) != 0) return 0L;
        return System.nanoTime();
    }

    static void finish(Stage stage, long started) {
        if (!ENABLED || started == 0L) return;
        // Negative elapsed time is counted as zero.
        long nanos = Math.max(0L, System.nanoTime() - started);
        Measurement m = METRICS[stage.ordinal()];
        m.nanos.add(nanos);
        // Atomic maximum, so concurrent finishers cannot lose a larger value.
        m.max.accumulateAndGet(nanos, Math::max);
        int bucket = bucket(nanos);
        m.histogram.incrementAndGet(bucket);
        long n = m.samples.incrementAndGet();
        // Prints an intermediate snapshot at every 4096th sample of this stage.
        if ((n & 4095L) == 0L) System.err.println("[RealScale density profile] " + snapshot(stage));
    }

    static String snapshot(Stage stage) {
        Measurement m = METRICS[stage.ordinal()];
        long n = m.samples.get();
        // Both means divide the double sum; the microsecond mean is not derived from the rounded
        // nanosecond one.
        long meanNanos = n == 0L ? 0L : Math.round((double)m.nanos.sum() / n);
        long meanMicros = n == 0L ? 0L : Math.round((double)m.nanos.sum() / n / 1_000D);
        // Example: 100 samples gives a target of 95. The loop finds the first bucket whose
        // cumulative count reaches it.
        long target = (long)Math.ceil(n * 0.95D);
        long observed = 0L;
        long upper = 0L;
        for (int i = 0; i < m.histogram.length(); i++) {
            observed += m.histogram.get(i);
            if (observed >= target && n > 0L) {
                // Bucket i ≥ 1 holds microsecond values from 2^(i-1) to 2^i - 1, so its edge is
                // 2^i - 1; bucket 0 (under 1 µs) reports 0. If counters read mid-update never
                // reach the target, 0 is reported.
                upper = i == 0 ? 0L : (1L << i) - 1L;
                break;
            }
        }
        return stage.name() + " samples=" + n + " stride=" + STRIDE
            + " mean_ns=" + meanNanos + " mean_us=" + meanMicros
            + " p95_bucket_upper_us=" + upper
            + " max_us=" + (m.max.get() / 1_000L);
    }

    private static int bucket(long nanos) {
        long micros = nanos / 1_000L;
        if (micros <= 0L) return 0;
        // Bucket is the bit length of the microsecond value. Example: 3000 µs has 12 bits, giving
        // bucket 12 and an edge of 4095 µs. Values of 2^29 µs or more share bucket 30.
        return Math.min(30, 64 - Long.numberOfLeadingZeros(micros));
    }

    private DensityPerfSampler() {}

    private static final class Measurement {
        final LongAdder nanos = new LongAdder();
        final AtomicLong samples = new AtomicLong();
        final AtomicLong max = new AtomicLong();
        /**
         * 31 slots match the 0–30 range produced by bucket.
         */
        final AtomicLongArray histogram = new AtomicLongArray(31);
    }
}
