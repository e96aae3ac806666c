/*
 * Draws a read-only statistics page. Each frame, the render override pulls fresh snapshots from
 * the profile, frame-interval, GPU-timestamp and chunk-upload classes and writes them as
 * label/value rows stacked downward from y = 34. The layout override adds two buttons along the
 * bottom: one opens the screen built by RealScaleTerrainLabClient.createScreen, and the other
 * returns to the stored parent. Nothing is cached between frames, so each redraw shows whatever
 * the snapshot methods report at that moment. The helpers line, ms and mib only place and format
 * text.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Lightweight diagnostics dashboard for RealScale performance work.
 *
 * <p>The screen shows live client statistics such as frame intervals, GPU timestamp spans,
 * chunk-upload queue pressure and JVM heap use.</p>
 */
public final class RealScalePerformanceStudioScreen extends class_437 {
    /**
     * Screen that method_25419 makes current again; it is held only so this page can return there.
     */
    private final class_437 parent;

    public RealScalePerformanceStudioScreen(class_437 parent) {
        super(class_2561.method_43470("RealScale Performance Studio"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The buttons sit 30 pixels above the bottom edge and straddle the centre: the left one
        // ends at centre - 6 (centre - 154 + 148) and the right one starts at centre + 6, leaving
        // a 12-pixel gap.
        final int centre = this.field_22789 / 2;
        final int buttonY = this.field_22790 - 30;
        // The settings screen is given this page as its argument, not the stored parent.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Performance Settings"),
                button -> class_310.method_1551().method_1507(RealScaleTerrainLabClient.createScreen(this))
        ).method_46434(centre - 154, buttonY, 148, 20).method_46431());
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> method_25419()
        ).method_46434(centre + 6, buttonY, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before super.method_25394 and the title, so the widgets and text
        // drawn afterwards land on top of it.
        this.method_25420(graphics, mouseX, mouseY, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFFFF);

        // The left column starts 220 pixels left of centre but never closer than 12 pixels to the
        // edge. On a 400-pixel-wide window, 200 - 220 = -20, so leftX becomes 12.
        final int leftX = Math.max(12, this.field_22789 / 2 - 220);
        final int rightX = Math.min(this.field_22789 - 12, this.field_22789 / 2 + 18);
        int y = 34;
        final RealScalePerformanceProfile.Profile profile = RealScalePerformanceProfile.activeProfile();
        line(graphics, leftX, y, "Active profile", profile.name().toLowerCase(Locale.ROOT));
        y += 16;
        // The byte estimate is divided by 1,048,576 to show MiB with two decimals; for example,
        // 3,145,728 bytes prints as 3.00 MiB.
        final long estimate = RealScalePerformanceProfile.estimatedCacheArrayBytesOneSet();
        line(graphics, leftX, y, "Estimated RealScale cache arrays / one cache set",
                String.format(Locale.ROOT, "%.2f MiB", estimate / 1_048_576.0D));
        y += 17;
        line(graphics, leftX, y, "Minecraft-reported FPS", Integer.toString(class_310.method_1551().method_47599()));
        y += 18;
        graphics.method_27535(this.field_22793, class_2561.method_43470("FRAME INTERVAL TELEMETRY"), leftX, y, 0xFF80C8FF);
        y += 15;
        final RealScaleClientFrameProfiler.FrameSnapshot frame = RealScaleClientFrameProfiler.snapshot();
        line(graphics, leftX, y, "Profiler enabled", frame.enabled() ? "yes" : "no");
        y += 15;
        // With zero samples, a single placeholder row replaces the three statistic rows, so every
        // later section moves up by 30 pixels (15 instead of 45).
        if (frame.frames() > 0L) {
            line(graphics, leftX, y, "Samples / mean FPS", frame.frames() + " / "
                    + String.format(Locale.ROOT, "%.1f", frame.meanFps()));
            y += 15;
            line(graphics, leftX, y, "P50 / P95 / P99 interval",
                    ms(frame.p50IntervalMs()) + " / " + ms(frame.p95IntervalMs())
                            + " / " + ms(frame.p99IntervalMs()));
            y += 15;
            line(graphics, leftX, y, "Frames over 50 ms / maximum",
                    frame.slowFramesOver50ms() + " / " + ms(frame.maxIntervalMs()));
            y += 15;
        } else {
            line(graphics, leftX, y, "Samples", "No active-world interval window yet");
            y += 15;
        }

        y += 5;
        graphics.method_27535(this.field_22793, class_2561.method_43470("GPU TIMESTAMP SPAN"), leftX, y, 0xFF80C8FF);
        y += 15;
        final RealScaleGpuTimestampProfiler.Snapshot gpu = RealScaleGpuTimestampProfiler.snapshot();
        // Disabled shows "off / unsupported" whatever supported() says; enabled but not yet
        // supported shows "initializing". The sample and span rows below are printed even when no
        // samples exist.
        line(graphics, leftX, y, "Timer queries", gpu.enabled()
                ? (gpu.supported() ? "available" : "initializing") : "off / unsupported");
        y += 15;
        line(graphics, leftX, y, "Samples / mean GPU span", gpu.samples()
                + " / " + ms(gpu.meanMs()));
        y += 15;
        line(graphics, leftX, y, "P50 / P95 / P99 GPU span",
                ms(gpu.p50Ms()) + " / " + ms(gpu.p95Ms()) + " / " + ms(gpu.p99Ms()));
        y += 15;

        y += 5;
        graphics.method_27535(this.field_22793, class_2561.method_43470("CHUNK QUEUE & MEMORY"), leftX, y, 0xFF80C8FF);
        y += 15;
        final RealScaleChunkUploadClient.QueueSnapshot queue = RealScaleChunkUploadClient.snapshot();
        line(graphics, leftX, y, "Live queue available", queue.available() ? "yes" : "no active world");
        y += 15;
        // The queue rows appear only for a live world, but the heap row below is always drawn,
        // because heap figures come from the same snapshot.
        if (queue.available()) {
            line(graphics, leftX, y, "Compile / upload pending",
                    queue.compilePending() + " / " + queue.uploadPending());
            y += 15;
            line(graphics, leftX, y, "Free mesh buffers", Integer.toString(queue.freeMeshBuffers()));
            y += 15;
            line(graphics, leftX, y, "Average compile / upload pending",
                    String.format(Locale.ROOT, "%.1f / %.1f", queue.averageCompilePending(), queue.averageUploadPending()));
            y += 15;
            line(graphics, leftX, y, "Peak compile / upload pending",
                    queue.peakCompilePending() + " / " + queue.peakUploadPending());
            y += 15;
        }

        // The fraction is clamped to at most 1 so the filled part never overruns the track, and a
        // non-positive max gives an empty bar instead of a division by zero. For example, 1,536
        // MiB used of 2,048 MiB gives 0.75, filling 240 pixels of a 320-pixel bar.
        final double heapFraction = queue.heapMaxBytes() <= 0L
                ? 0.0D : Math.min(1.0D, (double) queue.heapUsedBytes() / queue.heapMaxBytes());
        line(graphics, leftX, y, "JVM heap used / max",
                mib(queue.heapUsedBytes()) + " / " + mib(queue.heapMaxBytes()));
        y += 13;
        // The bar is at most 320 pixels wide; otherwise it is the window width minus a margin of
        // leftX on each side.
        final int barWidth = Math.min(320, this.field_22789 - leftX * 2);
        // The dark track is filled first and the used portion is drawn over it from the same left
        // edge.
        graphics.method_25294(leftX, y, leftX + barWidth, y + 8, 0xFF303840);
        graphics.method_25294(leftX, y, leftX + (int) (barWidth * heapFraction), y + 8, 0xFF4F9BCA);
        y += 17;

        line(graphics, leftX, y, "Upload budget / adaptive / predictive",
                queue.budgetEnabled() + " / " + queue.adaptive() + " / " + queue.predictive());
        y += 15;
        line(graphics, leftX, y, "Deferred calls / tasks this frame",
                queue.deferredCalls() + " / " + queue.uploadedTasks());

        y += 15;
        // The notes start 5 pixels below the last row but are pulled up to no lower than 55 pixels
        // above the bottom, so on short windows they can rise into the statistic rows.
        final int noteY = Math.min(this.field_22790 - 55, y + 5);
        graphics.method_27534(this.field_22793, class_2561.method_43470(
                "Frame intervals include VSync; GPU timestamp spans are not GPU utilization "
                        + "and may include idle gaps."), this.field_22789 / 2, noteY, 0xFFB5C0C8);
        graphics.method_27534(this.field_22793, class_2561.method_43470(
                "Heap is JVM heap, not VRAM; timestamp span is not GPU busy time. Upload pacing "
                        + "may delay terrain appearance."), this.field_22789 / 2, noteY + 13, 0xFF9EABB5);
        // This hint shows only while the frame profiler reports disabled, in the slot below the
        // two fixed notes.
        if (!frame.enabled()) {
            graphics.method_27534(this.field_22793, class_2561.method_43470(
                    "Enable Live Performance Diagnostics in Performance Settings, then restart."),
                    this.field_22789 / 2, noteY + 26, 0xFFD7BB83);
        }
    }

    /**
     * Draws one row: the label at x and the value in a second column 250 pixels to the right. That
     * column is clamped to 12 pixels from the right edge, so on narrow windows a long label can
     * run under the value.
     */
    private void line(class_332 graphics, int x, int y, String label, String value) {
        graphics.method_27535(this.field_22793, class_2561.method_43470(label), x, y, 0xFFB7C9D6);
        final int valueX = Math.min(this.field_22789 - 12, x + 250);
        graphics.method_27535(this.field_22793, class_2561.method_43470(value), valueX, y, 0xFFFFFFFF);
    }

    /**
     * NaN prints as "256+ ms". Any other value, including negative or infinite ones, goes through
     * %.1f; for example, 16.666 becomes "16.7 ms".
     */
    private static String ms(double value) {
        return Double.isNaN(value) ? "256+ ms"
                : String.format(Locale.ROOT, "%.1f ms", value);
    }

    /**
     * Rounds to whole MiB with %.0f, so 1,572,864 bytes (1.5 MiB) prints as "2 MiB".
     */
    private static String mib(long bytes) {
        return String.format(Locale.ROOT, "%.0f MiB", bytes / 1_048_576.0D);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
