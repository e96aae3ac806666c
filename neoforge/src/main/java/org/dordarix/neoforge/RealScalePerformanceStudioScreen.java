/*
 * Shows a read-only diagnostics panel that, on every frame, reads new snapshots from the
 * performance profile, frame profiler, GPU timestamp profiler and chunk upload client and draws
 * them as label and value rows. Rendering moves a running y cursor down the screen, so a section
 * with no data takes fewer rows and every later section moves up. Nothing is cached between
 * frames. The bottom buttons either open the performance settings screen, passing this screen as
 * its parent, or return to the screen supplied at construction.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RealScalePerformanceStudioScreen extends Screen {
    /**
     * This is the screen that onClose restores, so the caller decides where Back leads.
     */
    private final Screen parent;

    public RealScalePerformanceStudioScreen(Screen parent) {
        super(Component.literal("RealScale Performance Studio"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int center = this.width / 2;
        // Both buttons share one row 30 px above the bottom edge and sit 6 px either side of the
        // centre, leaving a 12 px gap; for a width of 480 the settings button spans 86 to 234 and
        // Back spans 246 to 346.
        int y = this.height - 30;
        this.addRenderableWidget(Button.builder(Component.literal("Performance Settings"), button -> Minecraft.getInstance().setScreen(RealScaleTerrainLabClient.createPerformanceScreen(this))).bounds(center - 154, y, 148, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose()).bounds(center + 6, y, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background first, once a frame.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        // The label column starts 220 px left of centre but never closer than 12 px to the edge;
        // for a width of 320, 160 - 220 = -60 is clamped to 12.
        int left = Math.max(12, this.width / 2 - 220);
        int right = Math.min(this.width - 12, this.width / 2 + 18);
        int y = 34;
        RealScalePerformanceProfile.Profile profile = RealScalePerformanceProfile.activeProfile();
        this.line(graphics, left, y, "Active profile", profile.name().toLowerCase(Locale.ROOT));
        y += 16;
        long estimate = RealScalePerformanceProfile.estimatedCacheArrayBytesOneSet();
        // The estimate is in bytes and is divided by 1,048,576 to show MiB with two decimals, so
        // 3,145,728 bytes reads "3.00 MiB".
        this.line(graphics, left, y, "Estimated RealScale cache arrays / one cache set", String.format(Locale.ROOT, "%.2f MiB", estimate / 1_048_576.0D));
        y += 17;
        this.line(graphics, left, y, "Minecraft-reported FPS", Integer.toString(Minecraft.getInstance().getFps()));
        y += 18;
        graphics.drawString(this.font, Component.literal("FRAME INTERVAL TELEMETRY"), left, y, 0xFF80C8FF);
        y += 15;
        RealScaleClientFrameProfiler.FrameSnapshot frame = RealScaleClientFrameProfiler.snapshot();
        this.line(graphics, left, y, "Profiler enabled", frame.enabled() ? "yes" : "no");
        y += 15;
        // Percentile rows appear only once at least one frame has been sampled; otherwise a single
        // placeholder row is drawn, which starts the later sections 45 px higher (one 15 px row
        // instead of four).
        if (frame.frames() > 0L) {
            this.line(graphics, left, y, "Samples / mean FPS", frame.frames() + " / " + String.format(Locale.ROOT, "%.1f", frame.meanFps()));
            y += 15;
            this.line(graphics, left, y, "P50 / P95 / P99 interval", ms(frame.p50IntervalMs()) + " / " + ms(frame.p95IntervalMs()) + " / " + ms(frame.p99IntervalMs()));
            y += 15;
            this.line(graphics, left, y, "Frames over 50 ms / maximum", frame.slowFramesOver50ms() + " / " + ms(frame.maxIntervalMs()));
            y += 15;
        } else {
            this.line(graphics, left, y, "Samples", "No active-world interval window yet");
            y += 15;
        }
        y += 5;
        graphics.drawString(this.font, Component.literal("GPU TIMESTAMP SPAN"), left, y, 0xFF80C8FF);
        y += 15;
        RealScaleGpuTimestampProfiler.Snapshot gpu = RealScaleGpuTimestampProfiler.snapshot();
        // There are three states: disabled reads "off / unsupported", enabled but not yet
        // supported reads "initializing", and enabled and supported reads "available".
        this.line(graphics, left, y, "Timer queries", gpu.enabled() ? (gpu.supported() ? "available" : "initializing") : "off / unsupported");
        y += 15;
        // The GPU rows are drawn even with zero samples, and ms() renders any NaN statistic as
        // "256+ ms".
        this.line(graphics, left, y, "Samples / mean GPU span", gpu.samples() + " / " + ms(gpu.meanMs()));
        y += 15;
        this.line(graphics, left, y, "P50 / P95 / P99 GPU span", ms(gpu.p50Ms()) + " / " + ms(gpu.p95Ms()) + " / " + ms(gpu.p99Ms()));
        y += 15;
        y += 5;
        graphics.drawString(this.font, Component.literal("CHUNK QUEUE & MEMORY"), left, y, 0xFF80C8FF);
        y += 15;
        RealScaleChunkUploadClient.QueueSnapshot queue = RealScaleChunkUploadClient.snapshot();
        this.line(graphics, left, y, "Live queue available", queue.available() ? "yes" : "no active world");
        y += 15;
        // The detailed queue rows need a live world, but the heap and budget rows below are always
        // drawn from the same snapshot.
        if (queue.available()) {
            this.line(graphics, left, y, "Compile / upload pending", queue.compilePending() + " / " + queue.uploadPending());
            y += 15;
            this.line(graphics, left, y, "Free mesh buffers", Integer.toString(queue.freeMeshBuffers()));
            y += 15;
            this.line(graphics, left, y, "Average compile / upload pending", String.format(Locale.ROOT, "%.1f / %.1f", queue.averageCompilePending(), queue.averageUploadPending()));
            y += 15;
            this.line(graphics, left, y, "Peak compile / upload pending", queue.peakCompilePending() + " / " + queue.peakUploadPending());
            y += 15;
        }
        // A non-positive maximum yields 0 instead of dividing by it, and the ratio is capped at 1
        // so the bar never overruns its track; 512 MiB used of 2048 MiB gives 0.25, which fills 80
        // px of a 320 px bar.
        double heapFraction = queue.heapMaxBytes() <= 0L ? 0.0D : Math.min(1.0D, queue.heapUsedBytes() / (double) queue.heapMaxBytes());
        this.line(graphics, left, y, "JVM heap used / max", mib(queue.heapUsedBytes()) + " / " + mib(queue.heapMaxBytes()));
        y += 13;
        // The bar is at most 320 px wide and never wider than the space left between equal margins
        // on both sides.
        int barWidth = Math.min(320, this.width - 2 * left);
        graphics.fill(left, y, left + barWidth, y + 8, 0xFF303840);
        // The filled part is drawn over the grey track, so the order of the two fills matters.
        graphics.fill(left, y, left + (int) (barWidth * heapFraction), y + 8, 0xFF4F9BCA);
        y += 17;
        this.line(graphics, left, y, "Upload budget / adaptive / predictive", queue.budgetEnabled() + " / " + queue.adaptive() + " / " + queue.predictive());
        y += 15;
        this.line(graphics, left, y, "Deferred calls / tasks this frame", queue.deferredCalls() + " / " + queue.uploadedTasks());
        y += 15;
        // The notes start 5 px below the last row, but never lower than 55 px above the bottom
        // edge; the three note lines are spaced 13 px apart.
        int noteY = Math.min(this.height - 55, y + 5);
        graphics.drawCenteredString(this.font, Component.literal("Frame intervals include VSync; GPU timestamp spans are not GPU utilization and may include idle gaps."), this.width / 2, noteY, 0xFFB5C0C8);
        graphics.drawCenteredString(this.font, Component.literal("Heap is JVM heap, not VRAM; timestamp span is not GPU busy time. Upload pacing may delay terrain appearance."), this.width / 2, noteY + 13, 0xFF9EABB5);
        // This hint appears only when the frame profiler reports itself disabled.
        if (!frame.enabled()) {
            graphics.drawCenteredString(this.font, Component.literal("Enable Live Performance Diagnostics in Performance Settings, then restart."), this.width / 2, noteY + 26, 0xFFD7BB83);
        }
    }

    /**
     * Draws the label in a muted colour at x and the value 250 px to its right, with the value
     * clamped to 12 px inside the right edge on narrow windows.
     */
    private void line(GuiGraphics graphics, int x, int y, String label, String value) {
        graphics.drawString(this.font, Component.literal(label), x, y, 0xFFB7C9D6);
        int valueX = Math.min(this.width - 12, x + 250);
        graphics.drawString(this.font, Component.literal(value), valueX, y, 0xFFFFFFFF);
    }

    /**
     * NaN is shown as "256+ ms"; any other value is shown with one decimal.
     */
    private static String ms(double value) {
        return Double.isNaN(value) ? "256+ ms" : String.format(Locale.ROOT, "%.1f ms", value);
    }

    /**
     * Rounds to whole MiB, so 3,145,728 bytes becomes "3 MiB".
     */
    private static String mib(long bytes) {
        return String.format(Locale.ROOT, "%.0f MiB", bytes / 1_048_576.0D);
    }

    /**
     * The Back button calls this method as well, so both paths return to the parent.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }
}
