/*
 * Measures the GPU time between a frame's start and end with OpenGL timestamp queries held in a
 * ring of 16 slot pairs, and prints rolling statistics to stderr. onFramePre lazily creates the
 * queries, harvests a finished slot's span into the current GpuTimestampStats window, then writes
 * a start timestamp. onFramePost writes the matching end timestamp and marks the slot pending, so
 * the two calls must bracket each frame. Any GL exception disables profiling for the rest of the
 * run. All state is static and unsynchronized, and each call needs the current GL context.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

/** Rolling GPU timestamp spans for the optional client diagnostics path. */
public final class RealScaleGpuTimestampProfiler
{
    /**
     * Fixed at class load, from the diagnostics profile or the realscale.client.gpu.profile system
     * property.
     */
    private static final boolean ENABLED = RealScalePerformanceProfile.diagnosticsEnabled()
        || Boolean.getBoolean("realscale.client.gpu.profile");
    /**
     * A slot is read again only when the cursor wraps back to it, 16 frames later, which gives the
     * GPU that long to finish.
     */
    private static final int SLOTS = 16;
    private static final int[] START = new int[SLOTS];
    private static final int[] END = new int[SLOTS];
    /**
     * Set once a slot's end timestamp is issued, and cleared after its result is read.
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
     * activeSlot is the slot started by the latest onFramePre and finished by the next
     * onFramePost.
     */
    private static int cursor;
    private static int activeSlot;
    /**
     * Counts frames left unmeasured because a slot's result was not ready. It resets after each
     * report.
     */
    private static long skippedBusySlots;
    private static long lastReportNanos;
    private static GpuTimestampStats window = new GpuTimestampStats();

    private RealScaleGpuTimestampProfiler()
    {
    }

    private static void initialize()
    {
        if (initialized)
        {
            return;
        }
        // Set before the try so that an unsupported or failed setup is not retried every frame.
        initialized = true;
        try
        {
            GLCapabilities caps = GL.getCapabilities();
            if (!caps.OpenGL33 && !caps.GL_ARB_timer_query)
            {
                disabled = true;
                System.err.println("[RealScale GPU timestamp] timer queries unsupported; disabled");
                return;
            }
            for (int i = 0; i < SLOTS; ++i)
            {
                START[i] = GL15C.glGenQueries();
                END[i] = GL15C.glGenQueries();
            }
            supported = true;
        }
        catch (RuntimeException ex)
        {
            disabled = true;
            System.err.println("[RealScale GPU timestamp] initialization failed: " + ex.getClass().getSimpleName());
        }
    }

    public static void onFramePre()
    {
        if (!ENABLED || disabled)
        {
            return;
        }
        initialize();
        if (!supported)
        {
            return;
        }
        try
        {
            int slot = cursor;
            // A pending slot must be drained before it is reused, or its unread timestamps would
            // be overwritten.
            if (PENDING[slot])
            {
                if (GL15C.glGetQueryObjecti(END[slot], GL_QUERY_RESULT_AVAILABLE) == 0)
                {
                    // Never stall the game thread waiting for diagnostics.
                    ++skippedBusySlots;
                    // Skipping advances the cursor without writing a start timestamp. frameActive
                    // stays false, so the matching onFramePost does nothing.
                    cursor = (cursor + 1) % SLOTS;
                    return;
                }
                long start = GL33C.glGetQueryObjecti64(START[slot], GL_QUERY_RESULT);
                long end = GL33C.glGetQueryObjecti64(END[slot], GL_QUERY_RESULT);
                // The span is the difference between two GL timestamps, which are in nanoseconds.
                window.add(end - start);
                PENDING[slot] = false;
                reportIfReady();
            }
            GL33C.glQueryCounter(START[slot], GL_TIMESTAMP);
            activeSlot = slot;
            frameActive = true;
            cursor = (cursor + 1) % SLOTS;
        }
        catch (RuntimeException ex)
        {
            disable("sampling failed: " + ex.getClass().getSimpleName());
        }
    }

    public static void onFramePost()
    {
        if (!ENABLED || disabled || !frameActive)
        {
            return;
        }
        try
        {
            GL33C.glQueryCounter(END[activeSlot], GL_TIMESTAMP);
            PENDING[activeSlot] = true;
            frameActive = false;
        }
        catch (RuntimeException ex)
        {
            frameActive = false;
            disable("completion failed: " + ex.getClass().getSimpleName());
        }
    }

    private static void reportIfReady()
    {
        long now = System.nanoTime();
        if (lastReportNanos == 0L)
        {
            lastReportNanos = now;
        }
        // A report needs both 30 seconds since the last one and at least 30 samples. For example,
        // 40 seconds with 12 samples keeps accumulating.
        if (now - lastReportNanos < 30_000_000_000L || window.samples() < 30)
        {
            return;
        }
        System.err.println("[RealScale GPU timestamp] samples=" + window.samples()
            + " mean_ms=" + fmt(window.meanMs()) + " p50_ms=" + fmt(window.percentileUpperMs(0.50))
            + " p95_ms=" + fmt(window.percentileUpperMs(0.95)) + " p99_ms=" + fmt(window.percentileUpperMs(0.99))
            + " max_ms=" + fmt(window.maxMs()) + " over_50ms=" + window.over50ms()
            + " skipped_busy_slots=" + skippedBusySlots
            + " method=GL_TIMESTAMP_span_not_GPU_utilization");
        // Each report starts a fresh window, timer and skip count.
        window = new GpuTimestampStats();
        lastReportNanos = now;
        skippedBusySlots = 0L;
    }

    private static String fmt(double value)
    {
        // A NaN from the stats window prints as the literal "256+". Other values print with two
        // decimals and a dot separator.
        return Double.isNaN(value) ? "256+" : String.format(Locale.ROOT, "%.2f", value);
    }

    private static void disable(String message)
    {
        // The first failure alone is logged. Later calls return at once.
        if (disabled)
        {
            return;
        }
        disabled = true;
        frameActive = false;
        System.err.println("[RealScale GPU timestamp] " + message + "; rendering remains unchanged");
    }

    public record Snapshot(
        boolean enabled, boolean supported, long samples, double meanMs, double p50Ms,
        double p95Ms, double p99Ms, double maxMs, long over50ms, long skippedBusySlots)
    {
    }

    public static Snapshot snapshot()
    {
        // Reads the live window, so figures cover only samples since the last report. enabled also
        // turns false after a runtime failure.
        return new Snapshot(
            ENABLED && !disabled, supported, window.samples(), window.meanMs(),
            window.percentileUpperMs(0.50), window.percentileUpperMs(0.95),
            window.percentileUpperMs(0.99), window.maxMs(), window.over50ms(), skippedBusySlots);
    }
}
