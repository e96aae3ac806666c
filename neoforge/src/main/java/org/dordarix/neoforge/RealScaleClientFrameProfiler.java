/*
 * Measures the wall-clock gap between rendered client frames when profiling is switched on, and
 * prints a percentile summary to standard error about every 30 seconds. On each post-render event,
 * onFrame either resets all the static state or adds one interval to the current stats window. It
 * resets on a level change, when there is no player, when a screen is open, when the visibility
 * mode changes, and on any gap over 2 seconds. After a reset, recording waits through a 10-second
 * warmup. snapshot() exposes whatever window is current, including one that is still filling or
 * was just emptied by a reset.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Client-only frame-interval profiler. */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleClientFrameProfiler {
    private RealScaleClientFrameProfiler() {
    }

    /**
     * Evaluated once at class load, so changing the property later has no effect.
     */
    private static final boolean ENABLED =
            RealScalePerformanceProfile.diagnosticsEnabled()
                    || Boolean.parseBoolean(System.getProperty("realscale.client.fps.profile", "false"));
    private static final long WARMUP_NANOS = 10_000_000_000L;
    private static final long REPORT_NANOS = 30_000_000_000L;
    private static final String SCENE = safeLabel(System.getProperty("realscale.client.fps.scene", "unspecified"));

    private static ClientLevel lastLevel;
    private static long warmupUntil;
    private static long previousFrameNanos;
    private static long windowStarted;
    private static int reportIndex;
    private static AdaptiveVisibilityBudget.Mode lastMode;

    /**
     * Replaces each character outside letters, digits, underscore and hyphen with an underscore,
     * then cuts to 48 characters; for example "my scene!" becomes "my_scene_".
     */
    private static String safeLabel(String raw) {
        String normalized = raw.replaceAll("[^A-Za-z0-9_-]", "_");
        return normalized.substring(0, Math.min(48, normalized.length()));
    }

    private static ClientFrameIntervalStats window = new ClientFrameIntervalStats();

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Post event) {
        if (!ENABLED) return;
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        long now = System.nanoTime();
        // After the first reset here, lastLevel matches and the counters are zero, so later paused
        // frames skip reset and the warmup deadline stays where the pause began.
        if (world == null || client.player == null || client.screen != null) {
            if (world != lastLevel || previousFrameNanos != 0L || window.frames() > 0) reset(world, now);
            return;
        }
        if (world != lastLevel) {
            reset(world, now);
            return;
        }
        AdaptiveVisibilityBudget.Mode mode = RealScaleAdaptiveVisibilityClient.currentModeFor(world, client.player);
        // reset clears lastMode, so it must be set again afterwards. As a result, the first frame
        // after any other reset triggers this second reset too.
        if (lastMode != mode) {
            reset(world, now);
            lastMode = mode;
            return;
        }
        // The first frame after a reset only stores its timestamp, since there is no earlier frame
        // to measure against.
        if (previousFrameNanos == 0L) {
            previousFrameNanos = now;
            return;
        }
        long delta = now - previousFrameNanos;
        previousFrameNanos = now;
        // A non-positive or stalled gap, for example 3 s while loading, throws away the whole
        // window and restarts the warmup.
        if (delta <= 0L || delta > 2_000_000_000L) {
            reset(world, now);
            return;
        }
        // During warmup previousFrameNanos still advances, so the first recorded delta is a real
        // single-frame interval.
        if (now < warmupUntil) return;
        window.add(delta);
        // windowStarted begins at warmupUntil, so the first report comes at least 40 s after a
        // reset: 10 s of warmup plus 30 s of window. It also needs at least 30 frames.
        if (now - windowStarted >= REPORT_NANOS && window.frames() >= 30) {
            // reportIndex is never cleared by reset, so report numbers keep counting across levels
            // and modes.
            System.err.println("[RealScale fps profile] interval=" + ++reportIndex + " "
                    + window.report(SCENE, mode.name()));
            window = new ClientFrameIntervalStats();
            windowStarted = now;
        }
    }

    public record FrameSnapshot(boolean enabled, long frames, double meanFps,
            double p50IntervalMs, double p95IntervalMs, double p99IntervalMs,
            long slowFramesOver50ms, double maxIntervalMs) {
    }

    public static FrameSnapshot snapshot() {
        // Reading the field once means every snapshot value comes from the same stats object, even
        // if onFrame swaps in a new window.
        ClientFrameIntervalStats current = window;
        return new FrameSnapshot(ENABLED, current.frames(), current.fps(),
                current.percentileUpperMs(0.50), current.percentileUpperMs(0.95),
                current.percentileUpperMs(0.99), current.slowFramesOver50ms(),
                current.maxFrameMs());
    }

    private static void reset(ClientLevel world, long now) {
        lastLevel = world;
        warmupUntil = now + WARMUP_NANOS;
        previousFrameNanos = 0L;
        windowStarted = warmupUntil;
        window = new ClientFrameIntervalStats();
        lastMode = null;
    }
}
