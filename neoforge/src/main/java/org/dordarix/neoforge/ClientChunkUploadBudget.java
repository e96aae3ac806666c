/*
 * Meters client section uploads within one frame, by task count and by nanoseconds spent. A frame
 * opens with beginFrame or beginModeAwareFrame, which reset the per-frame counters and set the
 * limits for that frame. Before each upload the caller asks canTakeTask, reports the upload's
 * duration through completed (or counts a skipped one through recordDeferred), and closes the
 * frame with endFrame. Lifetime counters for tasks, deferrals, bypasses, rescue frames, reduced
 * frames and predictive stops persist across frames, as does the moving per-task estimate until
 * resetPrediction clears it. fromProperties builds an instance from system properties.
 */
package org.dordarix.neoforge;

/** Caps client section uploads inside each measured frame. */
public final class ClientChunkUploadBudget {
    public enum VisibilityMode { TRANSITION, OPEN_SURFACE, SEALED_CAVE }

    private final long maxNanos;
    private final int maxTasks;
    private boolean inFrame;
    private int tasks;
    private long spentNanos;
    private long throttledCalls;
    private long totalTasks;
    private long frameMaxNanos;
    private int frameMaxTasks;
    private long transitionBypasses;
    private long backlogRescueFrames;
    private long adaptiveReducedFrames;
    private boolean predictiveThisFrame;
    private long estimatedTaskNanos;
    private long predictiveStops;
    // Chosen by the last beginModeAwareFrame; TRANSITION and 0 when that frame was bypassed.
    private RealScaleDomainManager.Domain activeDomain = RealScaleDomainManager.Domain.TRANSITION;
    private int activeUploadMultiplier;

    public ClientChunkUploadBudget(long maxNanos, int maxTasks) {
        // Accepted range is 0.1 ms to 20 ms and 1 to 64 tasks; the mode-aware caps below stay
        // within the same task ceiling.
        if (maxNanos < 100_000L || maxNanos > 20_000_000L || maxTasks < 1 || maxTasks > 64)
            throw new IllegalArgumentException("Invalid client upload budget");
        this.maxNanos = maxNanos; this.maxTasks = maxTasks;
        this.frameMaxNanos = maxNanos; this.frameMaxTasks = maxTasks;
    }

    /**
     * With gameplay false, inFrame stays false, so canTakeTask refuses and completed throws until
     * a gameplay frame opens.
     */
    public void beginFrame(boolean gameplay) { inFrame = gameplay; tasks = 0; spentNanos = 0L; frameMaxNanos = maxNanos; frameMaxTasks = maxTasks; predictiveThisFrame = false; activeDomain = RealScaleDomainManager.Domain.TRANSITION; activeUploadMultiplier = 0; }
    public void beginModeAwareFrame(boolean gameplay, VisibilityMode mode, int pendingUploads) { beginModeAwareFrame(gameplay, mode, pendingUploads, false); }
    public void beginModeAwareFrame(boolean gameplay, VisibilityMode mode, int pendingUploads, boolean framePressure) { beginModeAwareFrame(gameplay, mode, pendingUploads, framePressure, false); }
    public void beginModeAwareFrame(boolean gameplay, VisibilityMode mode, int pendingUploads, boolean framePressure, boolean predictive) {
        if (!gameplay) { beginFrame(false); return; }
        // A transition or missing mode opens no measured frame at all, so uploads are neither
        // allowed nor counted here; only the bypass counter moves.
        if (mode == null || mode == VisibilityMode.TRANSITION) { beginFrame(false); transitionBypasses++; return; }
        beginFrame(true);
        predictiveThisFrame = predictive;
        // Sealed caves and large backlogs get a doubled per-frame budget.
        int multiplier = mode == VisibilityMode.SEALED_CAVE ? 2 : 1;
        // Example: 100 pending uploads on an open surface raise the multiplier from 1 to 2; in a
        // sealed cave it is already 2 and stays 2.
        if (pendingUploads >= 64) { multiplier = Math.max(2, multiplier); backlogRescueFrames++; }
        // Frame pressure falls back to the base budget.
        if (framePressure) { multiplier = 1; adaptiveReducedFrames++; }
        // Example: base 8 tasks and 2 ms with multiplier 2 gives 16 tasks and 4 ms. The 10 ms
        // nanosecond cap also applies at multiplier 1, so a base budget above 10 ms is lowered in
        // mode-aware frames.
        frameMaxTasks = Math.min(64, maxTasks * multiplier);
        frameMaxNanos = Math.min(10_000_000L, maxNanos * multiplier);
        activeDomain = mode == VisibilityMode.SEALED_CAVE ? RealScaleDomainManager.Domain.UNDERGROUND : RealScaleDomainManager.Domain.SURFACE;
        activeUploadMultiplier = multiplier;
    }
    public void endFrame() { inFrame = false; }
    public boolean active() { return inFrame; }
    public boolean canTakeTask() {
        if(!(inFrame && tasks < frameMaxTasks && spentNanos < frameMaxNanos)) return false;
        // Never stops the first task of a frame, nor before any estimate exists. Example: limit 4
        // ms, 3 ms spent, estimate 1.5 ms exceeds the 1 ms left, so the upload is refused and
        // counted.
        if(predictiveThisFrame && tasks > 0 && estimatedTaskNanos > 0 && estimatedTaskNanos > frameMaxNanos - spentNanos) {
            predictiveStops++; return false;
        }
        return true;
    }
    public void completed(long elapsedNanos) {
        if(!inFrame) throw new IllegalStateException("Upload outside measured frame"); tasks++; totalTasks++; long bounded=Math.max(0,elapsedNanos);
        // Saturating add: a sum that would pass Long.MAX_VALUE is pinned there instead of wrapping
        // negative. Negative durations count as zero.
        spentNanos=Long.MAX_VALUE-spentNanos<bounded?Long.MAX_VALUE:spentNanos+bounded;
        if(predictiveThisFrame&&bounded>0){
            // Cap single samples at 20 ms and blend them into a 3:1 moving average.
            long capped=Math.min(20_000_000L,bounded);
            // The first sample seeds the estimate directly. Example: estimate 4 ms, new sample 8
            // ms gives (12 + 8) / 4 = 5 ms.
            estimatedTaskNanos=estimatedTaskNanos==0?capped:(estimatedTaskNanos*3+capped)/4;
        }
    }
    /**
     * Deferrals reported outside a measured frame are not counted.
     */
    public void recordDeferred() { if(inFrame) throttledCalls++; }
    public int tasksThisFrame() { return tasks; }
    public long spentNanosThisFrame() { return spentNanos; }
    public long deferredCalls() { return throttledCalls; }
    public long totalTasks() { return totalTasks; } public long maxNanos() { return maxNanos; } public int maxTasks() { return maxTasks; }
    public long frameMaxNanos() { return frameMaxNanos; } public int frameMaxTasks() { return frameMaxTasks; }
    public long transitionBypasses() { return transitionBypasses; } public long backlogRescueFrames() { return backlogRescueFrames; }
    public long adaptiveReducedFrames() { return adaptiveReducedFrames; }
    public RealScaleDomainManager.Domain activeDomain() { return activeDomain; } public int activeUploadMultiplier() { return activeUploadMultiplier; }
    public long predictiveStops() { return predictiveStops; } public long estimatedTaskNanos() { return estimatedTaskNanos; }
    public void resetPrediction() { estimatedTaskNanos=0; predictiveThisFrame=false; }
    public static ClientChunkUploadBudget fromProperties() {
        long micros=Long.getLong("realscale.experimental.client.upload_budget_us",2_000L);
        int tasks=Integer.getInteger("realscale.experimental.client.upload_max_tasks",8);
        // The microsecond value is clamped to 250–10 000 before conversion to nanoseconds, and
        // tasks to 1–32, so out-of-range properties never reach the constructor's exception.
        return new ClientChunkUploadBudget(Math.clamp(micros,250L,10_000L)*1_000L,Math.clamp(tasks,1,32));
    }
}
