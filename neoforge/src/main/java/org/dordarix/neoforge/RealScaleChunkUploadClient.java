/*
 * Hooks the start and end of each render frame to drive ClientChunkUploadBudget and
 * ClientUploadFrameGovernor, and to profile the section compile and upload queues. onPre resets
 * per-world state, disarms the governor and prediction outside gameplay, stamps the frame start
 * and begins a budget frame. In mode-aware operation that frame is keyed to
 * RealScaleAdaptiveVisibilityClient's domain. onPost feeds the frame time to the governor and ends
 * the budget frame. During gameplay it then accumulates queue and heap statistics, printing and
 * clearing them every 30 seconds. snapshot reads the same static counters without clearing them.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Frame-time profiler for the client section compile/upload queue, which
 * also drives the optional per-frame upload budget.
 */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleChunkUploadClient {
	private RealScaleChunkUploadClient() {}

	/** Per-frame upload budget; remaining uploads stay on their normal queue. */
	public static final boolean ENABLED = RealScalePerformanceProfile.clientUploadBudgetEnabled();
	public static final boolean MODE_AWARE = RealScalePerformanceProfile.modeAwareUploadEnabled();
	public static final boolean ADAPTIVE = RealScalePerformanceProfile.adaptiveUploadEnabled();
	public static final boolean PREDICTIVE = RealScalePerformanceProfile.predictiveUploadEnabled();
	private static final ClientUploadFrameGovernor GOVERNOR = new ClientUploadFrameGovernor();
	private static long frameBeginNanos;
	/**
	 * Because this includes ENABLED, the budget is never driven without these handlers running,
	 * and with every flag off both handlers return at once.
	 */
	private static final boolean PROFILE = ENABLED
		|| RealScalePerformanceProfile.diagnosticsEnabled()
		|| Boolean.getBoolean("realscale.client.chunkqueue.profile");
	public static final ClientChunkUploadBudget BUDGET = ClientChunkUploadBudget.fromProperties();
	private static ClientLevel lastWorld;
	private static long lastReportNanos;
	private static long frames;
	private static long framesWithBacklog;
	private static long totalQueued;
	private static long totalUploading;
	private static int peakQueued;
	private static int peakUploading;
	/**
	 * MAX_VALUE is a sentinel so the first sampled frame always replaces it.
	 */
	private static int minFreeBuffers = Integer.MAX_VALUE;
	private static long budgetFrames;
	private static long uploaded;
	/**
	 * deferredCalls is read as a running total, so the report subtracts this baseline to show only
	 * the current window.
	 */
	private static long lastReportedDeferred;
	// Heap occupancy is only a capacity tripwire, not a claim about GPU RAM.
	private static long heapSamples;
	private static long totalHeapUsedBytes;
	private static long peakHeapUsedBytes;
	private static long maxHeapBytes;

	@SubscribeEvent
	public static void onPre(RenderFrameEvent.Pre event) {
		if (!PROFILE) return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel world = mc.level;
		// Menus and loading screens count as not playing.
		boolean playing = world != null && mc.player != null && mc.screen == null;
		// Also fires when the level becomes null, clearing counters on leaving a world.
		if (world != lastWorld) reset(world);
		// Leaving the timer armed through a pause would turn that pause
		// into one artificially slow frame sample when play resumes.
		if (ADAPTIVE && !playing) GOVERNOR.reset();
		// Likewise, a pause must not be read as upload task throughput.
		if (PREDICTIVE && !playing) BUDGET.resetPrediction();
		if (ENABLED) {
			// Zero marks the frame as untimed, and onPost then skips the governor for it.
			frameBeginNanos = ADAPTIVE && playing ? System.nanoTime() : 0L;
			if (MODE_AWARE) {
				// Without a fresh visibility sample the budget stays in the
				// TRANSITION bypass.
				SectionRenderDispatcher dispatcher = playing
					? mc.levelRenderer.getSectionRenderDispatcher() : null;
				// When not playing or without a dispatcher, the visibility client is not queried
				// at all and the budget gets TRANSITION.
				RealScaleDomainManager.Domain domain = !playing || dispatcher == null
					? RealScaleDomainManager.Domain.TRANSITION
					: RealScaleAdaptiveVisibilityClient.currentDomainFor(world, mc.player);
				ClientChunkUploadBudget.VisibilityMode mode = switch (domain) {
					case SURFACE -> ClientChunkUploadBudget.VisibilityMode.OPEN_SURFACE;
					case UNDERGROUND -> ClientChunkUploadBudget.VisibilityMode.SEALED_CAVE;
					case TRANSITION -> ClientChunkUploadBudget.VisibilityMode.TRANSITION;
				};
				// The upload backlog is clamped to zero, and the constrained flag is passed only
				// when adaptive mode is on.
				BUDGET.beginModeAwareFrame(playing, mode, dispatcher == null ? 0 : Math.max(0, dispatcher.getToUpload()),
					ADAPTIVE && GOVERNOR.constrained(), PREDICTIVE);
			} else BUDGET.beginFrame(playing);
		}
	}

	@SubscribeEvent
	public static void onPost(RenderFrameEvent.Post event) {
		if (!PROFILE) return;
		Minecraft mc = Minecraft.getInstance();
		if (ENABLED) {
			// frameBeginNanos is zero when onPre was skipped or the frame was not gameplay, so
			// only fully timed frames reach the governor.
			if (ADAPTIVE && frameBeginNanos != 0L) {
				// The whole frame time is the adaptive signal.
				GOVERNOR.observe(System.nanoTime() - frameBeginNanos);
				frameBeginNanos = 0L;
			}
			if (BUDGET.active()) {
				uploaded += BUDGET.tasksThisFrame();
				// A frame counts as budget-limited when it reached the time
				// or task cap.
				if (BUDGET.spentNanosThisFrame() >= BUDGET.frameMaxNanos()
					|| BUDGET.tasksThisFrame() >= BUDGET.frameMaxTasks()) {
					budgetFrames++;
				}
			}
			// endFrame runs on every frame while enabled, even when the budget was inactive, so no
			// allowance leaks into the next frame.
			BUDGET.endFrame();
		}
		// A held-open menu must not close or extend the current gameplay
		// accumulation window.
		if (mc.level == null || mc.player == null || mc.screen != null) return;

		SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
		if (dispatcher == null) return;
		int queued = Math.max(0, dispatcher.getToBatchCount());
		int uploading = Math.max(0, dispatcher.getToUpload());
		int free = Math.max(0, dispatcher.getFreeBufferCount());

		Runtime runtime = Runtime.getRuntime();
		// Used heap is committed minus free memory. The max is floored at 1 so later divisions
		// cannot hit zero.
		long heapUsed = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
		long heapMax = Math.max(1L, runtime.maxMemory());
		heapSamples++;
		// Saturating add: the total sticks at Long.MAX_VALUE instead of wrapping negative.
		totalHeapUsedBytes = totalHeapUsedBytes > Long.MAX_VALUE - heapUsed
			? Long.MAX_VALUE : totalHeapUsedBytes + heapUsed;
		peakHeapUsedBytes = Math.max(peakHeapUsedBytes, heapUsed);
		maxHeapBytes = Math.max(maxHeapBytes, heapMax);

		frames++;
		if (queued > 0 || uploading > 0) framesWithBacklog++;
		totalQueued += queued;
		totalUploading += uploading;
		peakQueued = Math.max(peakQueued, queued);
		peakUploading = Math.max(peakUploading, uploading);
		minFreeBuffers = Math.min(minFreeBuffers, free);

		long now = System.nanoTime();
		// The first gameplay frame after a reset opens the window; 30_000_000_000 ns is 30
		// seconds.
		if (lastReportNanos == 0L) lastReportNanos = now;
		if (now - lastReportNanos < 30_000_000_000L) return;
		if (frames > 0L) {
			double denom = frames;
			long currentDeferred = BUDGET.deferredCalls();
			String mode = MODE_AWARE ? "mode_aware_upload_budget"
				: ENABLED ? "upload_budget" : "vanilla_probe";
			// The average heap is bytes per sample converted to MiB; for example, 2 samples
			// totalling 3 GiB print 1536.
			System.err.println("REALSCALE_CLIENT_CHUNK_QUEUE mode=" + mode
				+ " visibility=" + (MODE_AWARE
					? RealScaleAdaptiveVisibilityClient.currentModeFor(mc.level, mc.player) : "not_sampled")
				+ " transition_bypass_frames=" + BUDGET.transitionBypasses()
				+ " backlog_rescue_frames=" + BUDGET.backlogRescueFrames()
				+ " adaptive=" + ADAPTIVE
				+ " adaptive_constrained=" + GOVERNOR.constrained()
				+ " adaptive_slow_frames=" + GOVERNOR.slowFrames()
				+ " adaptive_reduced_frames=" + BUDGET.adaptiveReducedFrames()
				+ " predictive=" + PREDICTIVE
				+ " estimated_task_us=" + BUDGET.estimatedTaskNanos() / 1_000L
				+ " predictive_stops=" + BUDGET.predictiveStops()
				+ " frames=" + frames
				+ " backlog_frames=" + framesWithBacklog
				+ " avg_compile_pending=" + String.format(Locale.ROOT, "%.2f", totalQueued / denom)
				+ " peak_compile_pending=" + peakQueued
				+ " avg_upload_pending=" + String.format(Locale.ROOT, "%.2f", totalUploading / denom)
				+ " peak_upload_pending=" + peakUploading
				+ " min_free_mesh_buffers=" + minFreeBuffers
				+ " avg_heap_used_mib=" + (heapSamples == 0L ? 0L : totalHeapUsedBytes / heapSamples / (1024L * 1024L))
				+ " peak_heap_used_mib=" + peakHeapUsedBytes / (1024L * 1024L)
				+ " max_heap_mib=" + maxHeapBytes / (1024L * 1024L)
				+ " peak_heap_used_pct=" + (maxHeapBytes <= 0L ? 0L
					: Math.round(100.0 * peakHeapUsedBytes / maxHeapBytes))
				+ " heap_metric=JVM_heap_not_GPU_memory"
				+ " uploaded_by_budget=" + uploaded
				+ " budget_frames=" + budgetFrames
				+ " deferred_calls=" + (currentDeferred - lastReportedDeferred)
				+ " no_render_distance_or_worldgen_change=true"
				+ " no_section_reordering=true");
			lastReportedDeferred = currentDeferred;
		}
		// Clears the window counters after each report. The deferred baseline moves only when a
		// report was printed.
		uploaded = 0L;
		budgetFrames = 0L;
		totalQueued = 0L;
		totalUploading = 0L;
		framesWithBacklog = 0L;
		frames = 0L;
		peakQueued = 0;
		peakUploading = 0;
		minFreeBuffers = Integer.MAX_VALUE;
		totalHeapUsedBytes = 0L;
		peakHeapUsedBytes = 0L;
		maxHeapBytes = 0L;
		heapSamples = 0L;
		lastReportNanos = now;
	}

	/**
	 * Current render-thread upload backlog together with the averages and
	 * peaks accumulated since the last report.
	 */
	public record QueueSnapshot(
		boolean available,
		boolean budgetEnabled,
		boolean modeAware,
		boolean adaptive,
		boolean predictive,
		int compilePending,
		int uploadPending,
		int freeMeshBuffers,
		long sampleFrames,
		double averageCompilePending,
		double averageUploadPending,
		int peakCompilePending,
		int peakUploadPending,
		long heapUsedBytes,
		long heapMaxBytes,
		long deferredCalls,
		long uploadedTasks,
		RealScaleDomainManager.Domain activeDomain,
		int uploadMultiplier) {}

	/**
	 * Reads live dispatcher counts and the current window's averages without resetting anything.
	 * Dividing by at least 1 makes an empty window average 0, and uploadedTasks here is the
	 * budget's per-frame task count.
	 */
	public static QueueSnapshot snapshot() {
		Minecraft mc = Minecraft.getInstance();
		int queued = 0;
		int uploading = 0;
		int free = 0;
		boolean available = mc.level != null && mc.player != null
			&& mc.levelRenderer != null;
		if (available) {
			SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
			if (dispatcher == null) {
				available = false;
			} else {
				queued = Math.max(0, dispatcher.getToBatchCount());
				uploading = Math.max(0, dispatcher.getToUpload());
				free = Math.max(0, dispatcher.getFreeBufferCount());
			}
		}
		Runtime runtime = Runtime.getRuntime();
		long heapUsed = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
		long heapMax = Math.max(1L, runtime.maxMemory());
		double denominator = Math.max(1L, frames);
		return new QueueSnapshot(
			available, ENABLED, MODE_AWARE, ADAPTIVE, PREDICTIVE, queued, uploading, free, frames,
			totalQueued / denominator, totalUploading / denominator,
			peakQueued, peakUploading, heapUsed, heapMax,
			BUDGET.deferredCalls(), BUDGET.tasksThisFrame(),
			BUDGET.activeDomain(), BUDGET.activeUploadMultiplier());
	}

	/**
	 * Clearing lastReportNanos lets the next gameplay frame open a fresh window, while the
	 * deferred baseline is re-read so the next report starts counting from this point.
	 */
	private static void reset(ClientLevel world) {
		lastWorld = world;
		uploaded = 0L;
		budgetFrames = 0L;
		totalQueued = 0L;
		totalUploading = 0L;
		framesWithBacklog = 0L;
		frames = 0L;
		peakQueued = 0;
		peakUploading = 0;
		minFreeBuffers = Integer.MAX_VALUE;
		totalHeapUsedBytes = 0L;
		peakHeapUsedBytes = 0L;
		maxHeapBytes = 0L;
		heapSamples = 0L;
		lastReportNanos = 0L;
		lastReportedDeferred = BUDGET.deferredCalls();
		// Do not carry a partially accumulated per-frame allowance across a
		// world change.
		if (ENABLED) BUDGET.endFrame();
		frameBeginNanos = 0L;
		if (ADAPTIVE) GOVERNOR.reset();
		if (PREDICTIVE) BUDGET.resetPrediction();
	}
}
