/*
 * Holds back the target accessor's first-time setup until ChunkyProvider.get() returns a non-null
 * value, so the native listener is bound only after the provider exists. The head hook checks the
 * provider through a cached reflective getter and cancels setup on each deferred call, which
 * leaves listenerBound false so a later call retries. Probes are spaced by a shared nanoTime slot
 * whose width doubles after each failed probe. Once any probe succeeds, the static ready flag lets
 * every later call through. The return hook reports once per instance when listenerBound has
 * become true. All state except realscale$boundConfirmed is static and shared by every accessor
 * instance.
 */
package org.dordarix.neoforge.compat.dhchunky.mixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.dordarix.neoforge.compat.dhchunky.ChunkyBridgeMetrics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractChunkyAccessor",
        remap = false)
public abstract class ChunkyLifecycleSetupMixin {
    /**
     * Mirrors the target's own field. Once it is true, the head hook returns at once and the
     * return hook can report the binding.
     */
    @Shadow(remap = false)
    private boolean listenerBound;

    /**
     * Set when the first deferral message is printed and cleared on readiness, so the ready
     * message and metric appear only after a deferral was reported.
     */
    @Unique
    private static final AtomicBoolean realscale$warned = new AtomicBoolean();

    @Unique
    private static final AtomicBoolean realscale$hookSeen = new AtomicBoolean();

    @Unique
    private static final AtomicBoolean realscale$providerReady = new AtomicBoolean();

    /**
     * nanoTime deadline before which no new probe may run. Zero means no slot is scheduled, so the
     * very first call probes at once.
     */
    @Unique
    private static final AtomicLong realscale$nextProbeNanos = new AtomicLong();

    /**
     * Current probe spacing, doubled after each failed probe up to the maximum: 50, 100, 200, 400
     * and 800 ms, then capped at 1000 ms.
     */
    @Unique
    private static final AtomicLong realscale$probeBackoffNanos = new AtomicLong(50_000_000L);

    @Unique
    private static final long realscale$MIN_PROBE_INTERVAL_NANOS = 50_000_000L;

    @Unique
    private static final long realscale$MAX_PROBE_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Volatile so the unlocked first read in the resolver sees a fully published Method.
     */
    @Unique
    private static volatile Method realscale$providerGet;

    /**
     * Read once when the class initializes. Any value other than "true" (case-insensitive) turns
     * the guard off and lets setup run unmodified.
     */
    @Unique
    private static final boolean realscale$guardEnabled =
            Boolean.parseBoolean(System.getProperty("realscale.dhchunky.guard.enabled", "true"));

    /**
     * Per instance, so each accessor reports its binding at most once.
     */
    @Unique
    private boolean realscale$boundConfirmed;

    /**
     * Cancels DH's first-time setup while the Chunky provider is not yet available, so the
     * listener stays unbound and setup is retried on a later call. Probes of the provider are
     * rate-limited with an exponential backoff.
     */
    @Inject(method = "tryRunFirstTimeSetup()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void realscale$deferChunkyBindingUntilReady(CallbackInfo ci) {
        if (this.listenerBound) {
            return;
        }
        if (!realscale$guardEnabled) {
            return;
        }
        // Prints the entry marker only once per JVM, no matter how many instances or threads reach
        // this point.
        if (realscale$hookSeen.compareAndSet(false, true)) {
            System.err.println("REALSCALE_DH_CHUNKY_GUARD_HOOK_ENTERED");
        }
        if (!realscale$providerReady.get()) {
            long now = System.nanoTime();
            long scheduled = realscale$nextProbeNanos.get();
            // The subtraction compares nanoTime values safely across wraparound, and a negative
            // difference means the deadline has not passed yet. Otherwise a CAS claims the slot by
            // moving the deadline forward by the current backoff. A thread that loses that race is
            // deferred, unless another thread has meanwhile marked the provider ready.
            if (scheduled != 0L && now - scheduled < 0L) {
                // Rechecked because another thread may have set the ready flag after the first
                // read. In that case setup proceeds instead of being cancelled.
                if (!realscale$providerReady.get()) {
                    ChunkyBridgeMetrics.deferred();
                    ChunkyBridgeMetrics.backoffSkipped();
                    ci.cancel();
                    return;
                }
            } else if (!realscale$nextProbeNanos.compareAndSet(
                    scheduled,
                    now + realscale$probeBackoffNanos.get())
                    && !realscale$providerReady.get()) {
                ChunkyBridgeMetrics.deferred();
                ChunkyBridgeMetrics.backoffSkipped();
                ci.cancel();
                return;
            }
            // Only the thread that claimed the slot gets here. For example, with a 50 ms backoff
            // it set the next slot to now+50 ms, and on failure the doubled 100 ms applies to the
            // slot claimed after that.
            if (!realscale$providerReady.get()) {
                long started = System.nanoTime();
                boolean providerReady = realscale$isChunkyProviderReady();
                ChunkyBridgeMetrics.probe(providerReady, System.nanoTime() - started);
                if (!providerReady) {
                    realscale$probeBackoffNanos.updateAndGet(current -> Math.min(
                            realscale$MAX_PROBE_INTERVAL_NANOS,
                            current * 2L));
                    ChunkyBridgeMetrics.deferred();
                    if (realscale$warned.compareAndSet(false, true)) {
                        System.err.println("REALSCALE_DH_CHUNKY_GUARD_DEFERRED: Chunky provider not "
                                + "ready; leaving DH listener unbound until a later chunk event");
                    }
                    // Cancelling keeps listenerBound false, so the target will call
                    // tryRunFirstTimeSetup again and re-enter this check.
                    ci.cancel();
                    return;
                }
                // The flag is set before the schedule and backoff are reset. Concurrent callers
                // that read it as true stop probing even while the reset is still in progress.
                realscale$providerReady.set(true);
                realscale$nextProbeNanos.set(0L);
                realscale$probeBackoffNanos.set(realscale$MIN_PROBE_INTERVAL_NANOS);
                if (realscale$warned.compareAndSet(true, false)) {
                    ChunkyBridgeMetrics.ready();
                    System.err.println("REALSCALE_DH_CHUNKY_GUARD_READY: Chunky provider is now "
                            + "registered; allowing native DH event registration");
                }
            }
        }
    }

    @Inject(method = "tryRunFirstTimeSetup()V", at = @At("RETURN"), remap = false)
    private void realscale$confirmNativeDhListener(CallbackInfo ci) {
        // Runs after the original method, or right after the head hook if that hook cancelled.
        // Binding is reported only when the target actually set listenerBound.
        if (!this.realscale$boundConfirmed && this.listenerBound) {
            this.realscale$boundConfirmed = true;
            ChunkyBridgeMetrics.bound();
            System.err.println("REALSCALE_DH_CHUNKY_GUARD_BOUND: native DH listener initialized");
        }
    }

    /**
     * Resolves ChunkyProvider.get once with double-checked locking, using realscale$hookSeen as
     * the monitor. A missing class or method surfaces as ReflectiveOperationException, and nothing
     * is cached in that case.
     */
    @Unique
    private static Method realscale$resolveChunkyGetter() throws ReflectiveOperationException {
        Method getter = realscale$providerGet;
        if (getter != null) {
            return getter;
        }
        synchronized (realscale$hookSeen) {
            getter = realscale$providerGet;
            if (getter == null) {
                Class<?> provider = Class.forName("org.popcraft.chunky.ChunkyProvider");
                getter = provider.getMethod("get");
                realscale$providerGet = getter;
            }
        }
        return getter;
    }

    @Unique
    private static boolean realscale$isChunkyProviderReady() {
        try {
            // A static method, so it is invoked with a null receiver. Ready means the returned
            // provider is non-null.
            return realscale$resolveChunkyGetter().invoke(null) != null;
        } catch (InvocationTargetException ex) {
            Throwable root = ex.getCause();
            // Only this exact message counts as "not ready yet". Any other cause is rethrown, or
            // wrapped if it is checked, and propagates out of the setup call.
            if (root instanceof IllegalStateException
                    && "Chunky is not loaded.".equals(root.getMessage())) {
                return false;
            }
            if (root instanceof Error error) {
                throw error;
            }
            if (root instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Unexpected ChunkyProvider.get() invocation error", root);
        } catch (ReflectiveOperationException ex) {
            // A missing provider class or method is a hard failure that escapes the head hook
            // rather than a deferral.
            throw new IllegalStateException(
                    "Chunky 1.4.23 provider API was not found; check the installed mods",
                    ex);
        }
    }
}
