/*
 * Brackets every rendered frame to drive the client section-upload budget and to report the
 * vanilla compile and upload queues. In the Pre handler it starts a budget frame, either plain or
 * mode-aware, where the classifier's mode is mapped to an upload visibility mode and passed with
 * the pending upload count, the governor's constrained state and the predictive flag. The Post
 * handler feeds the frame time to the governor, counts budget-limited frames, ends the budget
 * frame and then samples queue sizes while the player is in game. Every 30 seconds one report line
 * is printed and the window counters are cleared.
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
 * Per-frame driver for the client section-upload budget, with optional
 * mode-aware, adaptive and predictive variants, plus a periodic report of the
 * vanilla compile/upload queue.
 */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleChunkUploadClient {
    private RealScaleChunkUploadClient() {}

    /**
     * The flags are chained: mode-aware needs the budget enabled, and adaptive or predictive need
     * mode-aware.
     */
    public static final boolean ENABLED = Boolean.parseBoolean(
        System.getProperty("realscale.experimental.client.uploadbudget", "false"));
    public static final boolean MODE_AWARE = ENABLED && Boolean.parseBoolean(
        System.getProperty("realscale.experimental.client.uploadbudget.modeaware", "false"));
    public static final boolean ADAPTIVE = MODE_AWARE && Boolean.parseBoolean(
        System.getProperty("realscale.experimental.client.uploadbudget.adaptive", "false"));
    public static final boolean PREDICTIVE = MODE_AWARE && Boolean.parseBoolean(
        System.getProperty("realscale.experimental.client.uploadbudget.predictive", "false"));
    /**
     * Receives the time from each Pre to the matching Post and reports whether recent frames were
     * slow.
     */
    private static final ClientUploadFrameGovernor GOVERNOR = new ClientUploadFrameGovernor();
    /**
     * Zero means this frame is not being timed; a start time is set only while adaptive and
     * playing.
     */
    private static long frameBeginNanos;
    /**
     * Gates both handlers; the budget being enabled turns it on, because the budget needs the
     * frame hooks.
     */
    private static final boolean PROFILE = ENABLED
        || Boolean.getBoolean("realscale.client.chunkqueue.profile");
    public static final ClientChunkUploadBudget BUDGET = ClientChunkUploadBudget.fromProperties();

    private static ClientLevel lastWorld;
    private static long lastReportNanos;
    private static long frames;
    /**
     * The counters below cover the current 30-second report window.
     */
    private static long framesWithBacklog;
    private static long totalQueued;
    private static long totalUploading;
    private static int peakQueued;
    private static int peakUploading;
    /**
     * Starts at the maximum so the first sampled frame sets the minimum.
     */
    private static int minFreeBuffers = Integer.MAX_VALUE;
    private static long budgetFrames;
    private static long uploaded;
    /**
     * Deferred-call total at the last report, so each report shows only the calls deferred since
     * then.
     */
    private static long lastReportedDeferred;

    @SubscribeEvent
    public static void onPre(RenderFrameEvent.Pre event) {
        if (!PROFILE) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        // An open screen counts as not playing.
        boolean playing = world != null && mc.player != null && mc.screen == null;
        if (world != lastWorld) reset(world);
        // Governor history and prediction are dropped while not playing, so menu frames do not
        // affect in-game budgeting.
        if (ADAPTIVE && !playing) GOVERNOR.reset();
        if (PREDICTIVE && !playing) BUDGET.resetPrediction();
        if (ENABLED) {
            frameBeginNanos = ADAPTIVE && playing ? System.nanoTime() : 0L;
            if (MODE_AWARE) {
                SectionRenderDispatcher dispatcher = playing
                    ? mc.levelRenderer.getSectionRenderDispatcher()
                    : null;
                // Without play or a dispatcher the classifier is not asked, and TRANSITION is
                // passed.
                AdaptiveVisibilityBudget.Mode classifier = playing && dispatcher != null
                    ? RealScaleAdaptiveVisibilityClient.currentModeFor(world, mc.player)
                    : AdaptiveVisibilityBudget.Mode.TRANSITION;
                ClientChunkUploadBudget.VisibilityMode upload = switch (classifier) {
                    case OPEN_SURFACE -> ClientChunkUploadBudget.VisibilityMode.OPEN_SURFACE;
                    case SEALED_CAVE -> ClientChunkUploadBudget.VisibilityMode.SEALED_CAVE;
                    case TRANSITION -> ClientChunkUploadBudget.VisibilityMode.TRANSITION;
                };
                BUDGET.beginModeAwareFrame(
                    playing,
                    upload,
                    dispatcher == null ? 0 : Math.max(0, dispatcher.getToUpload()),
                    ADAPTIVE && GOVERNOR.constrained(),
                    PREDICTIVE);
            } else {
                BUDGET.beginFrame(playing);
            }
        }
    }

    @SubscribeEvent
    public static void onPost(RenderFrameEvent.Post event) {
        if (!PROFILE) return;
        Minecraft mc = Minecraft.getInstance();
        if (ENABLED) {
            // Only frames whose start was timed in Pre are observed, and the start is cleared
            // afterwards.
            if (ADAPTIVE && frameBeginNanos != 0L) {
                GOVERNOR.observe(System.nanoTime() - frameBeginNanos);
                frameBeginNanos = 0L;
            }
            if (BUDGET.active()) {
                uploaded += BUDGET.tasksThisFrame();
                // A frame counts as budget-limited when either the time spent or the number of
                // tasks reached its per-frame cap.
                if (BUDGET.spentNanosThisFrame() >= BUDGET.frameMaxNanos()
                    || BUDGET.tasksThisFrame() >= BUDGET.frameMaxTasks()) {
                    budgetFrames++;
                }
            }
            BUDGET.endFrame();
        }
        // Queue statistics are only gathered while in game with no screen open.
        if (mc.level == null || mc.player == null || mc.screen != null) return;

        SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
        if (dispatcher == null) return;
        int queued = Math.max(0, dispatcher.getToBatchCount());
        int uploading = Math.max(0, dispatcher.getToUpload());
        int free = Math.max(0, dispatcher.getFreeBufferCount());
        frames++;
        if (queued > 0 || uploading > 0) framesWithBacklog++;
        totalQueued += queued;
        totalUploading += uploading;
        peakQueued = Math.max(peakQueued, queued);
        peakUploading = Math.max(peakUploading, uploading);
        minFreeBuffers = Math.min(minFreeBuffers, free);

        long now = System.nanoTime();
        // The first sampled frame after a reset starts the 30-second window.
        if (lastReportNanos == 0L) lastReportNanos = now;
        if (now - lastReportNanos < 30_000_000_000L) return;
        if (frames > 0) {
            // Dividing by a double keeps fractional averages; for example 150 queued over 60
            // frames gives 2.50.
            double d = frames;
            long currentDeferred = BUDGET.deferredCalls();
            System.err.println("REALSCALE_CLIENT_CHUNK_QUEUE mode="
                + (MODE_AWARE ? "mode_aware_upload_budget" : ENABLED ? "upload_budget" : "vanilla_probe")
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
                + " avg_compile_pending=" + String.format(Locale.ROOT, "%.2f", totalQueued / d)
                + " peak_compile_pending=" + peakQueued
                + " avg_upload_pending=" + String.format(Locale.ROOT, "%.2f", totalUploading / d)
                + " peak_upload_pending=" + peakUploading
                + " min_free_mesh_buffers=" + minFreeBuffers
                + " uploaded_by_budget=" + uploaded
                + " budget_frames=" + budgetFrames
                + " deferred_calls=" + (currentDeferred - lastReportedDeferred)
                + " no_render_distance_or_worldgen_change=true"
                + " no_section_reordering=true");
            lastReportedDeferred = currentDeferred;
        }
        // All window counters are cleared after a report so the next one covers only the new
        // window.
        uploaded = 0L; budgetFrames = 0L; totalUploading = 0L; totalQueued = 0L;
        framesWithBacklog = 0L; frames = 0L; peakUploading = 0; peakQueued = 0;
        minFreeBuffers = Integer.MAX_VALUE; lastReportNanos = now;
    }

    /**
     * Called on a level change; the budget frame is ended and governor and prediction are cleared,
     * so state does not carry over into the new level.
     */
    private static void reset(ClientLevel world) {
        lastWorld = world; uploaded = 0L; budgetFrames = 0L; totalUploading = 0L;
        totalQueued = 0L; framesWithBacklog = 0L; frames = 0L; peakUploading = 0;
        peakQueued = 0; minFreeBuffers = Integer.MAX_VALUE; lastReportNanos = 0L;
        // Takes the current deferred total as the new baseline so the first report after the
        // change starts from zero.
        lastReportedDeferred = BUDGET.deferredCalls();
        if (ENABLED) BUDGET.endFrame();
        frameBeginNanos = 0L;
        if (ADAPTIVE) GOVERNOR.reset();
        if (PREDICTIVE) BUDGET.resetPrediction();
    }
}
