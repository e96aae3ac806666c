/*
 * Times each frame on the GPU by writing an OpenGL timestamp query at the render-frame Pre event
 * and another at the Post event. Results are read back frames later from a ring of 16 query pairs,
 * so the CPU does not wait for the GPU. The Pre event creates the queries lazily, collects the
 * slot under the cursor if its end query is ready, then writes that slot's start stamp. The Post
 * event writes the end stamp into the same slot and marks it pending. Collected spans feed a stats
 * window that is printed about every 30 seconds, and any GL exception turns profiling off for the
 * rest of the session.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

/** Opt-in diagnostic: GPU timestamp span between the start and end of each frame. */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleGpuTimestampProfiler {
    private RealScaleGpuTimestampProfiler() {
    }

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    private static final boolean ENABLED =
            RealScalePerformanceProfile.diagnosticsEnabled()
                    || Boolean.getBoolean("realscale.client.gpu.profile");
    /**
     * Lets up to 16 frames of query results be in flight before a slot has to be reused.
     */
    private static final int SLOTS = 16;
    private static final int[] START = new int[SLOTS];
    private static final int[] END = new int[SLOTS];
    /**
     * A slot is pending from the Post event that writes its end stamp until the Pre event that
     * reads both results back.
     */
    private static final boolean[] PENDING = new boolean[SLOTS];
    private static final int GL_TIMESTAMP = 0x8E28;
    private static final int GL_QUERY_RESULT = 0x8866;
    private static final int GL_QUERY_RESULT_AVAILABLE = 0x8867;

    private static boolean initialized;
    private static boolean supported;
    private static boolean disabled;
    private static boolean frameActive;
    /**
     * cursor is the next slot to try. activeSlot is the slot a Pre event opened, which the
     * following Post event closes.
     */
    private static int cursor;
    private static int activeSlot;
    private static long skippedBusySlots;
    private static long lastReportNanos;
    private static GpuTimestampStats window = new GpuTimestampStats();

    /**
     * Needs a current GL context, which is why it is called from the render event rather than at
     * class load.
     */
    private static void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (!caps.OpenGL33 && !caps.GL_ARB_timer_query) {
                disabled = true;
                System.err.println("[RealScale GPU timestamp] timer queries unsupported; disabled");
                return;
            }
            for (int i = 0; i < SLOTS; ++i) {
                START[i] = GL15C.glGenQueries();
                END[i] = GL15C.glGenQueries();
            }
            supported = true;
        } catch (RuntimeException ex) {
            disabled = true;
            System.err.println("[RealScale GPU timestamp] initialization failed: "
                    + ex.getClass().getSimpleName());
        }
    }

    @SubscribeEvent
    public static void onFramePre(RenderFrameEvent.Pre event) {
        if (!ENABLED || disabled) return;
        initialize();
        if (!supported) return;
        try {
            int slot = cursor;
            if (PENDING[slot]) {
                // A slot whose end result is not ready is skipped: no start stamp is written,
                // frameActive stays false, and this frame goes unmeasured. The cursor moves on so
                // the next frame tries the following slot.
                if (GL15C.glGetQueryObjecti(END[slot], GL_QUERY_RESULT_AVAILABLE) == 0) {
                    ++skippedBusySlots;
                    cursor = (cursor + 1) % SLOTS;
                    return;
                }
                long start = GL33C.glGetQueryObjecti64(START[slot], GL_QUERY_RESULT);
                long end = GL33C.glGetQueryObjecti64(END[slot], GL_QUERY_RESULT);
                // GL timestamps are in nanoseconds; for example, start 1_000_000 and end 9_500_000
                // record a span of 8_500_000 ns.
                window.add(end - start);
                PENDING[slot] = false;
                reportIfReady();
            }
            // A slot is only rewritten once its earlier results have been read, so a pending pair
            // is never overwritten.
            GL33C.glQueryCounter(START[slot], GL_TIMESTAMP);
            activeSlot = slot;
            frameActive = true;
            cursor = (cursor + 1) % SLOTS;
        } catch (RuntimeException ex) {
            disable("sampling failed: " + ex.getClass().getSimpleName());
        }
    }

    @SubscribeEvent
    public static void onFramePost(RenderFrameEvent.Post event) {
        // frameActive ensures an end stamp is written only after a start stamp in the same frame.
        if (!ENABLED || disabled || !frameActive) return;
        try {
            GL33C.glQueryCounter(END[activeSlot], GL_TIMESTAMP);
            // Uses activeSlot because onFramePre has already moved the cursor past this slot.
            PENDING[activeSlot] = true;
            frameActive = false;
        } catch (RuntimeException ex) {
            frameActive = false;
            disable("completion failed: " + ex.getClass().getSimpleName());
        }
    }

    private static void reportIfReady() {
        long now = System.nanoTime();
        // The first call only sets the baseline, so the first report comes at least 30 s after the
        // first collected span.
        if (lastReportNanos == 0L) lastReportNanos = now;
        if (now - lastReportNanos < 30_000_000_000L || window.samples() < 30) return;
        System.err.println("[RealScale GPU timestamp] samples=" + window.samples()
                + " mean_ms=" + fmt(window.meanMs())
                + " p50_ms=" + fmt(window.percentileUpperMs(0.50))
                + " p95_ms=" + fmt(window.percentileUpperMs(0.95))
                + " p99_ms=" + fmt(window.percentileUpperMs(0.99))
                + " max_ms=" + fmt(window.maxMs())
                + " over_50ms=" + window.over50ms()
                + " skipped_busy_slots=" + skippedBusySlots
                + " method=GL_TIMESTAMP_span_not_GPU_utilization");
        window = new GpuTimestampStats();
        lastReportNanos = now;
        // The skip counter is cleared with the window, so each report shows only the skips from
        // its own period.
        skippedBusySlots = 0L;
    }
    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal point the same whatever the default locale is.
        return Double.isNaN(value) ? "256+" : String.format(Locale.ROOT, "%.2f", value);
    }

    private static void disable(String message) {
        // Repeated failures print only the first message.
        if (disabled) return;
        disabled = true;
        frameActive = false;
        System.err.println("[RealScale GPU timestamp] " + message + "; rendering remains unchanged");
    }

    public record Snapshot(boolean enabled, boolean supported, long samples, double meanMs,
                           double p50Ms, double p95Ms, double p99Ms, double maxMs,
                           long over50ms, long skippedBusySlots) {
    }

    public static Snapshot snapshot() {
        // enabled turns false once any failure has disabled sampling, even if the property is set.
        return new Snapshot(ENABLED && !disabled, supported, window.samples(), window.meanMs(),
                window.percentileUpperMs(0.50), window.percentileUpperMs(0.95),
                window.percentileUpperMs(0.99), window.maxMs(), window.over50ms(),
                skippedBusySlots);
    }
}
