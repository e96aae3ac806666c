/*
 * Runs the client profilers and the section-upload budget through a test client from
 * ClientWorld.enter, driving frames with runTick, ticks with tick and render events through the
 * NeoForge bus, and capturing the text printed meanwhile with printed. Several tests overwrite
 * private static fields through setStatic to skip warm-ups or report windows, so they depend on
 * those field names and on the order of frames. The later tests check the rule classes directly
 * with fixed numbers: budget multipliers, the frame governor, the visibility tracker and the
 * half-millisecond interval statistics. Results rest on the shared static state in the profiler
 * classes between tests.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.ClientWorld.enter;
import static org.dordarix.neoforge.ClientWorld.printed;
import static org.dordarix.neoforge.ClientWorld.setStatic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.dordarix.neoforge.AdaptiveVisibilityBudget.Mode;
import org.dordarix.neoforge.AdaptiveVisibilityBudget.Observation;
import org.dordarix.neoforge.ClientChunkUploadBudget.VisibilityMode;
import org.dordarix.neoforge.RealScaleDomainManager.Domain;
import org.dordarix.neoforge.mixin.VanillaSectionUploadBudgetMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** The client profilers and upload pacing, driven by frames and ticks; then the rules they rest on. */
class ClientProfilersTest {
    private static void ticks(Minecraft mc, int n) {
        for (int i = 0; i < n; i++) mc.tick();
    }

    @Test
    void frameProfilerReportsIntervalWindowsAndFeedsItsSnapshot() throws Exception {
        // Each test enters a client first; the frame and tick loops below need its level and
        // player.
        Minecraft mc = enter();
        // New level, then the mode, then the first interval's start: each of the first three frames resets or baselines.
        for (int i = 0; i < 3; i++) mc.runTick(true);
        // These two only skip the 10 s warm-up and the 30 s report window.
        setStatic(RealScaleClientFrameProfiler.class, "warmupUntil", 0L);
        setStatic(RealScaleClientFrameProfiler.class, "windowStarted", System.nanoTime() - 31_000_000_000L);
        // Forty frames after the window is forced open: the report must cover 30 frames, and the
        // snapshot must show 10 in the new interval.
        String report = printed(true, () -> { for (int i = 0; i < 40; i++) mc.runTick(true); });
        assertTrue(report.contains("[RealScale fps profile] interval=") && report.contains(" scene=unspecified mode=TRANSITION frames=30 "), report);
        RealScaleClientFrameProfiler.FrameSnapshot frame = RealScaleClientFrameProfiler.snapshot();
        assertTrue(frame.enabled() && frame.frames() == 10 && frame.meanFps() > 0, frame.toString());
    }

    @Test
    void gpuProfilerReportsUnsupportedWithoutAGlContext() throws Exception {
        // The test client has no OpenGL context, so the forced re-initialization fails and is
        // printed.
        Minecraft mc = enter();
        // These two only undo an earlier test's one-time set-up, so this frame sets up again.
        setStatic(RealScaleGpuTimestampProfiler.class, "initialized", false);
        setStatic(RealScaleGpuTimestampProfiler.class, "disabled", false);
        String err = printed(true, () -> mc.runTick(true));
        assertTrue(err.contains("[RealScale GPU timestamp] initialization failed: "), err);
        RealScaleGpuTimestampProfiler.Snapshot gpu = RealScaleGpuTimestampProfiler.snapshot();
        // After the failed start the snapshot is neither enabled nor supported and holds no
        // samples.
        assertFalse(gpu.enabled() || gpu.supported());
        assertEquals(0, gpu.samples());
    }

    @Test
    void visibilityClassifierFollowsThePlayerFromCaveToSurface() {
        Minecraft mc = enter();
        // Stone up to Y 100 all around, with a two-block pocket for the player at Y 70.
        for (int x = -40; x < 40; x++) for (int z = -40; z < 40; z++) for (int y = 0; y <= 100; y++)
            mc.level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        mc.level.setBlock(new BlockPos(0, 70, 0), Blocks.AIR.defaultBlockState(), 3);
        mc.level.setBlock(new BlockPos(0, 71, 0), Blocks.AIR.defaultBlockState(), 3);
        // Forty ticks give the tracker enough samples to leave TRANSITION and promote to
        // SEALED_CAVE.
        String cave = printed(true, () -> ticks(mc, 40));
        assertEquals(Mode.SEALED_CAVE, RealScaleAdaptiveVisibilityClient.currentModeFor(mc.level, mc.player));
        assertTrue(cave.contains("[RealScale adaptive visibility] TRANSITION -> SEALED_CAVE at 0, 71, 0"), cave);
        // Y 101 is just above the stone top at Y 100; the jump first drops the mode to TRANSITION,
        // then OPEN_SURFACE follows.
        mc.player.setPos(0.5, 101, 0.5);
        String surface = printed(true, () -> ticks(mc, 40));
        assertTrue(surface.contains("SEALED_CAVE -> TRANSITION (teleport/move beyond sample range)")
                && surface.contains("TRANSITION -> OPEN_SURFACE at 0, 102, 0"), surface);
        assertEquals(Domain.SURFACE, RealScaleAdaptiveVisibilityClient.currentDomainFor(mc.level, mc.player));
    }

    @Test
    void uploadBudgetPacesSectionUploadsAndReportsTheQueue() throws Exception {
        Minecraft mc = enter();
        // Ticks let the classifier settle on the open surface before the frame opens.
        ticks(mc, 40);
        ClientChunkUploadBudget budget = RealScaleChunkUploadClient.BUDGET;
        // A Pre render event opens the budget frame; on the surface the multiplier stays 1.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ZERO));
        assertTrue(budget.active() && budget.activeDomain() == Domain.SURFACE && budget.activeUploadMultiplier() == 1);

        // The mixin's handler, called as SectionRenderDispatcher.uploadAllPendingUploads would: 20 uploads wait.
        VanillaSectionUploadBudgetMixin dispatcher = new VanillaSectionUploadBudgetMixin() {};
        Queue<Runnable> toUpload = new ConcurrentLinkedQueue<>();
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 20; i++) toUpload.add(ran::incrementAndGet);
        Field queue = VanillaSectionUploadBudgetMixin.class.getDeclaredField("toUpload");
        queue.setAccessible(true);
        queue.set(dispatcher, toUpload);
        Method handler = VanillaSectionUploadBudgetMixin.class.getDeclaredMethod("realscale$limitPendingUploadFrame", CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo callback = new CallbackInfo("uploadAllPendingUploads", true);
        // Of 20 waiting uploads the handler runs 8, leaves 12 queued and cancels the vanilla call
        // so it does not drain the rest.
        handler.invoke(dispatcher, callback);
        assertTrue(callback.isCancelled());
        assertEquals(8, ran.get());
        assertEquals(12, toUpload.size());

        // Only skips the 30 s report window.
        setStatic(RealScaleChunkUploadClient.class, "lastReportNanos", System.nanoTime() - 31_000_000_000L);
        String report = printed(true, () -> NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ZERO)));
        // The report must count the 8 budgeted uploads, one budget frame and one deferred vanilla
        // call.
        assertTrue(report.contains("REALSCALE_CLIENT_CHUNK_QUEUE mode=mode_aware_upload_budget visibility=OPEN_SURFACE ")
                && report.contains(" uploaded_by_budget=8 budget_frames=1 deferred_calls=1 "), report);
        RealScaleChunkUploadClient.QueueSnapshot snapshot = RealScaleChunkUploadClient.snapshot();
        assertTrue(snapshot.available() && snapshot.budgetEnabled() && snapshot.modeAware() && snapshot.activeDomain() == Domain.SURFACE);

        // Outside a budget frame the handler leaves the vanilla upload alone.
        CallbackInfo idle = new CallbackInfo("uploadAllPendingUploads", true);
        handler.invoke(dispatcher, idle);
        assertFalse(idle.isCancelled());
    }

    @Test
    void uploadBudgetMultipliesByDomainBacklogAndPressure() {
        // Base budget of 2 ms and 8 tasks per frame.
        ClientChunkUploadBudget budget = new ClientChunkUploadBudget(2_000_000L, 8);
        // A sealed cave maps to the UNDERGROUND domain with a multiplier of 2, doubling both
        // limits to 16 tasks and 4 ms.
        budget.beginModeAwareFrame(true, VisibilityMode.SEALED_CAVE, 0);
        assertTrue(budget.active() && budget.activeDomain() == Domain.UNDERGROUND && budget.activeUploadMultiplier() == 2);
        assertEquals(16, budget.frameMaxTasks());
        assertEquals(4_000_000L, budget.frameMaxNanos());
        // A backlog of 64 raises the surface multiplier to 2, and the extra true flag on the next
        // call brings the cave back to 1.
        budget.beginModeAwareFrame(true, VisibilityMode.OPEN_SURFACE, 64);
        assertEquals(2, budget.activeUploadMultiplier());
        budget.beginModeAwareFrame(true, VisibilityMode.SEALED_CAVE, 64, true);
        assertEquals(1, budget.activeUploadMultiplier());
        budget.beginModeAwareFrame(true, VisibilityMode.TRANSITION, 0);
        // A disabled frame leaves the budget inactive with multiplier 0 and the domain from the
        // earlier TRANSITION frame, and completing a task then throws.
        budget.beginModeAwareFrame(false, VisibilityMode.SEALED_CAVE, 0);
        assertTrue(!budget.active() && budget.activeDomain() == Domain.TRANSITION && budget.activeUploadMultiplier() == 0);
        assertThrows(IllegalStateException.class, () -> budget.completed(1L));
        // The TRANSITION frame counts as one bypass.
        assertEquals(1, budget.transitionBypasses());

        // Predictive: after a 1.5 ms upload, a second one would overrun the 2 ms frame.
        budget.beginModeAwareFrame(true, VisibilityMode.OPEN_SURFACE, 0, false, true);
        assertTrue(budget.canTakeTask());
        // With 1.5 ms of the 2 ms spent, a second task of the same length would overrun, so the
        // predictive check refuses it and counts one stop.
        budget.completed(1_500_000L);
        assertFalse(budget.canTakeTask());
        assertEquals(1, budget.predictiveStops());
        // A 50 µs frame limit is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new ClientChunkUploadBudget(50_000L, 8));
    }

    @Test
    void smoothRenderProfileTurnsOnDistantHorizonsCaveCulling() throws Exception {
        Path config = Path.of("config", "realscale-performance.json");
        Files.createDirectories(config.getParent());
        // The performance config is written before the class is loaded through
        // DensityRulesTest.fresh, and deleted in finally so later tests do not see the
        // smooth_render profile.
        Files.writeString(config, "{\"profile\":\"smooth_render\"}");
        try {
            Method enabled = DensityRulesTest.fresh("DistantHorizonsCaveLodController").getDeclaredMethod("enabled");
            enabled.setAccessible(true);
            assertEquals(true, enabled.invoke(null));
        } finally {
            Files.delete(config);
        }
    }

    @Test
    void governorConstrainsAfterTwoSlowFramesAndReleasesAfterFourHealthyOnes() {
        ClientUploadFrameGovernor governor = new ClientUploadFrameGovernor();
        // A 30 ms frame is slow: one alone does not constrain, the second in a row does.
        governor.observe(30_000_000L);
        assertFalse(governor.constrained());
        governor.observe(30_000_000L);
        assertTrue(governor.constrained());
        for (int i = 0; i < 3; i++) governor.observe(10_000_000L);
        // The 600 ms frame is not counted in slowFrames, yet the release waits for four healthy
        // frames after it, so it breaks the healthy run.
        governor.observe(600_000_000L);
        for (int i = 0; i < 3; i++) governor.observe(10_000_000L);
        assertTrue(governor.constrained());
        governor.observe(10_000_000L);
        assertFalse(governor.constrained());
        assertEquals(2, governor.slowFrames());
    }

    @Test
    void visibilityTrackerPromotesAfterThreeAgreeingSamplesAndFailsOpenAtOnce() {
        AdaptiveVisibilityBudget.Tracker tracker = new AdaptiveVisibilityBudget.Tracker();
        // Three agreeing cave observations promote to SEALED_CAVE; the seven-argument observation
        // with the extra true drops straight back to TRANSITION.
        Observation cave = new Observation(true, false, false, true, false, false);
        assertEquals(Mode.TRANSITION, tracker.observe(cave));
        assertEquals(Mode.TRANSITION, tracker.observe(cave));
        assertEquals(Mode.SEALED_CAVE, tracker.observe(cave));
        assertEquals(Mode.TRANSITION, tracker.observe(new Observation(true, false, false, true, false, false, true)));
        assertEquals(Mode.TRANSITION, AdaptiveVisibilityBudget.classify(new Observation(true, true, false, false, false, false)));
        assertEquals(Mode.OPEN_SURFACE, AdaptiveVisibilityBudget.classify(new Observation(true, true, true, false, false, false)));
        assertFalse(AdaptiveVisibilityBudget.freshForUpload(true, true, true, false, 20, 0, 20));
        assertTrue(AdaptiveVisibilityBudget.freshForUpload(true, true, true, false, 16, -24, 16));
        // The sampling interval is 20 ticks at 16.0 and falls to 10 ticks for NaN.
        assertEquals(20, AdaptiveVisibilityBudget.distantHorizonSamplingIntervalTicks(Mode.OPEN_SURFACE, 16.0));
        assertEquals(10, AdaptiveVisibilityBudget.distantHorizonSamplingIntervalTicks(Mode.OPEN_SURFACE, Double.NaN));
    }

    @Test
    void frameAndGpuStatsBucketHalfMillisecondsWithAnOverflowBucket() {
        ClientFrameIntervalStats frames = new ClientFrameIntervalStats();
        GpuTimestampStats gpu = new GpuTimestampStats();
        // A zero interval is not counted, leaving 4 samples.
        for (long nanos : new long[] {500_000L, 500_001L, 16_000_000L, 300_000_000L, 0L}) {
            frames.add(nanos);
            gpu.add(nanos);
        }
        assertEquals(4, frames.frames());
        assertEquals(4, gpu.samples());
        // 500 000 ns lands in the 0.5 ms bucket and 500 001 ns in the 1.0 ms bucket, so the second
        // of four samples gives a p50 upper edge of 1.0 ms.
        assertEquals(1.0, frames.percentileUpperMs(0.5));
        assertEquals(1.0, gpu.percentileUpperMs(0.5));
        // The top sample, 300 ms, is in the overflow bucket, so a percentile of 1.0 has no upper
        // edge and gives NaN, shown as 256+ in the report.
        assertTrue(Double.isNaN(frames.percentileUpperMs(1.0)) && Double.isNaN(gpu.percentileUpperMs(1.0)));
        assertEquals(1, frames.slowFramesOver50ms());
        assertEquals(1, gpu.over50ms());
        assertEquals(300.0, gpu.maxMs());
        // The mean interval is (0.5 + 0.500001 + 16 + 300) / 4 ≈ 79.25 ms, giving 12.62 fps.
        assertTrue(frames.report("s", "m").contains("scene=s mode=m frames=4 mean_fps=12.62 p50_interval_ms=1.0 p95_interval_ms=256+"), frames.report("s", "m"));
        // A percentile of 0.0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> gpu.percentileUpperMs(0.0));
    }
}
