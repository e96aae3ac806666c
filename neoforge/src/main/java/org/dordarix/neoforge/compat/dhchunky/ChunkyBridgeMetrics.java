/*
 * Keeps process-wide counters for the Distant Horizons and Chunky bridge in static atomics and
 * renders them as text. Bridge code reports each provider probe with its duration, plus deferred
 * callbacks, backoff skips, ready signals and native bindings. status and advice read the counters
 * on demand for command output.
 */
package org.dordarix.neoforge.compat.dhchunky;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe aggregate diagnostics. Never contains paths or world coordinates. */
public final class ChunkyBridgeMetrics {
    private static final AtomicLong providerProbes = new AtomicLong();
    private static final AtomicLong failedProbes = new AtomicLong();
    private static final AtomicLong deferredCallbacks = new AtomicLong();
    private static final AtomicLong backoffSkips = new AtomicLong();
    private static final AtomicLong readyTransitions = new AtomicLong();
    private static final AtomicLong nativeBindings = new AtomicLong();
    private static final AtomicLong totalProbeNanos = new AtomicLong();
    private static final AtomicLong worstProbeNanos = new AtomicLong();

    private ChunkyBridgeMetrics() {}

    public static void probe(boolean available, long elapsedNanos) {
        providerProbes.incrementAndGet();
        if (!available) failedProbes.incrementAndGet();
        // Negative durations are clamped to zero so they cannot lower the total or the maximum.
        long bounded = Math.max(0L, elapsedNanos);
        totalProbeNanos.addAndGet(bounded);
        worstProbeNanos.accumulateAndGet(bounded, Math::max);
    }

    public static void deferred() { deferredCallbacks.incrementAndGet(); }

    public static void backoffSkipped() { backoffSkips.incrementAndGet(); }

    public static void ready() { readyTransitions.incrementAndGet(); }

    public static void bound() { nativeBindings.incrementAndGet(); }

    public static String status() {
        long checks = providerProbes.get();
        long binds = nativeBindings.get();
        // The average is taken only over recorded probes and is 0 before the first one.
        double avgUs = checks == 0 ? 0D : (totalProbeNanos.get() / (1_000D * checks));
        double maxUs = worstProbeNanos.get() / 1_000D;
        // The guard flag is read from the system property on each call and defaults to true when
        // unset. Locale.ROOT keeps decimals formatted with a dot.
        boolean enabled = Boolean.parseBoolean(System.getProperty("realscale.dhchunky.guard.enabled", "true"));
        return String.format(Locale.ROOT,
                "RealScale DH-Chunky Guard (embedded) enabled=%s probes=%d notReady=%d deferred=%d backoffSkips=%d readySignals=%d nativeBindsSinceLaunch=%d avgProbeUs=%.1f maxProbeUs=%.1f GPU_LOD=unverified",
                enabled, checks, failedProbes.get(), deferredCallbacks.get(), backoffSkips.get(), readyTransitions.get(), binds, avgUs, maxUs);
    }

    public static String advice() {
        // Checks run most specific first. No binding with deferred callbacks means Chunky was seen
        // not ready; no binding at all gets the version hint; any binding gets the caveat message.
        if (nativeBindings.get() == 0 && deferredCallbacks.get() > 0) {
            return "RealScale DH-Chunky Guard: Chunky was not ready; native DH listener binding has not yet been observed. Load or generate another chunk, then check status.";
        }
        if (nativeBindings.get() == 0) {
            return "RealScale DH-Chunky Guard: no native DH listener bind observed in this process. The embedded guard activates only for Distant Horizons 3.3.3 + Chunky 1.4.23.";
        }
        return "RealScale DH-Chunky Guard: native DH-to-Chunky listener binding was observed. This does NOT verify rendered LOD, Iris, Sodium, or shaderpack compatibility.";
    }
}
