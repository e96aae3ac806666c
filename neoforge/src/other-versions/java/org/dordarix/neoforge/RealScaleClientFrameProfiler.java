/*
 * Measures the time between rendered frames while the player is in game and prints frame-interval
 * statistics every 30 seconds, labelled with a scene name and the current visibility mode. Each
 * reset starts a 10-second warm-up and discards the current window. A reset happens on a level
 * change, a visibility mode change, a paused or menu frame, or an interval that is non-positive or
 * longer than two seconds.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Frame-interval profiler. Enabled with -Drealscale.client.fps.profile=true. */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleClientFrameProfiler {
    private RealScaleClientFrameProfiler() {}

    private static final boolean ENABLED = Boolean.parseBoolean(
        System.getProperty("realscale.client.fps.profile", "false"));
    private static final long WARMUP_NANOS = 10_000_000_000L;
    private static final long REPORT_NANOS = 30_000_000_000L;
    private static final String SCENE = safeLabel(
        System.getProperty("realscale.client.fps.scene", "unspecified"));

    private static ClientLevel lastLevel;
    private static long warmupUntil;
    private static long previousFrameNanos;
    private static long windowStarted;
    private static int reportIndex;
    private static AdaptiveVisibilityBudget.Mode lastMode;

    /**
     * Other characters become underscores and the result is cut to 48 characters; for example
     * "cave test!" becomes "cave_test_".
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
        if (world == null || client.player == null || client.screen != null) {
            // Once the state has been cleared, later paused frames skip the reset.
            if (world != lastLevel || previousFrameNanos != 0L || window.frames() > 0L) reset(world, now);
            return;
        }
        if (world != lastLevel) {
            reset(world, now);
            return;
        }
        AdaptiveVisibilityBudget.Mode mode = RealScaleAdaptiveVisibilityClient.currentModeFor(world, client.player);
        // After any reset lastMode is null, so the first frame afterwards only records the mode.
        if (lastMode != mode) {
            // A visibility mode change restarts the measurement window.
            reset(world, now);
            lastMode = mode;
            return;
        }
        // The first frame after that only sets the timestamp the next interval is measured from.
        if (previousFrameNanos == 0L) {
            previousFrameNanos = now;
            return;
        }

        long delta = now - previousFrameNanos;
        previousFrameNanos = now;
        if (delta <= 0L || delta > 2_000_000_000L) {
            reset(world, now); // stalls longer than two seconds restart measurement
            return;
        }
        if (now < warmupUntil) return;

        window.add(delta);
        // A report needs both 30 seconds of data and at least 30 frames.
        if (now - windowStarted >= REPORT_NANOS && window.frames() >= 30) {
            System.err.println("[RealScale fps profile] interval=" + (++reportIndex) + " "
                + window.report(SCENE, mode.name()));
            window = new ClientFrameIntervalStats();
            windowStarted = now;
        }
    }

    private static void reset(ClientLevel world, long now) {
        lastLevel = world;
        warmupUntil = now + WARMUP_NANOS;
        previousFrameNanos = 0L;
        // The window clock starts at the end of the warm-up, so the first report comes about 40
        // seconds after a reset.
        windowStarted = warmupUntil;
        window = new ClientFrameIntervalStats();
        lastMode = null;
    }
}
