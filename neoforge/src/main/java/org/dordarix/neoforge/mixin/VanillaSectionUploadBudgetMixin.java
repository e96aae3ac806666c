/*
 * Caps how much queued section-upload work runs per frame. While the budget is active, a level and
 * player exist and no screen is open, uploadAllPendingUploads is replaced by a loop that runs
 * tasks only while the budget accepts another one. Each task's duration is reported, and a
 * deferral is recorded if work remains. A flag set for the span of blockUntilClear exempts that
 * synchronous drain, so it still empties the queue through the original code.
 */
package org.dordarix.neoforge.mixin;

import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.dordarix.neoforge.ClientChunkUploadBudget;
import org.dordarix.neoforge.RealScaleChunkUploadClient;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SectionRenderDispatcher.class, remap = false)
public abstract class VanillaSectionUploadBudgetMixin {
    @Shadow
    @Final
    private Queue<Runnable> toUpload;

    /**
     * True only between the head and return hooks of blockUntilClear, so uploads it triggers go
     * through the original unlimited path.
     */
    @Unique
    private boolean realscale$drainSynchronously;

    @Inject(method = "blockUntilClear", at = @At("HEAD"), remap = false)
    private void realscale$enterBlockingDrain(CallbackInfo callback) {
        realscale$drainSynchronously = true;
    }

    @Inject(method = "blockUntilClear", at = @At("RETURN"), remap = false)
    private void realscale$exitBlockingDrain(CallbackInfo callback) {
        realscale$drainSynchronously = false;
    }

    /**
     * While in game with no screen open and outside blockUntilClear, runs pending uploads only
     * while the budget allows one more task and leaves the rest queued for a later frame.
     */
    @Inject(method = "uploadAllPendingUploads", at = @At("HEAD"), cancellable = true, remap = false)
    private void realscale$limitPendingUploadFrame(CallbackInfo callback) {
        ClientChunkUploadBudget budget = RealScaleChunkUploadClient.BUDGET;
        if (realscale$drainSynchronously || !budget.active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return;
        }
        // With an empty queue the original method runs, which has nothing to upload.
        if (toUpload.isEmpty()) {
            return;
        }
        int drained = 0;
        while (budget.canTakeTask()) {
            Runnable pending = toUpload.poll();
            if (pending == null) {
                break;
            }
            long begin = System.nanoTime();
            try {
                // The finally block reports the elapsed time even if the task throws. The
                // exception then propagates and the tasks still queued stay for later.
                pending.run();
            } finally {
                budget.completed(System.nanoTime() - begin);
            }
            drained++;
        }
        if (!toUpload.isEmpty()) {
            budget.recordDeferred();
        }
        // The original is always cancelled here, even when the budget refused the first task and
        // nothing ran.
        callback.cancel();
    }
}
