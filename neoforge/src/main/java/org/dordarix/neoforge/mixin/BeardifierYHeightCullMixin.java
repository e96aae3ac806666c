/*
 * At construction, walks the Beardifier's piece and junction iterators once, using reflection to
 * read each piece's bounding box and ground-level delta into a Y extent, then rewinds both
 * iterators. At the head of compute, returns 0.0 for any block Y the extent reports as skippable.
 * When verification is on, it first replays the original compute under a replay flag, which makes
 * the hook pass through, and asserts the result is zero. Any unexpected state disables the extent,
 * so compute is never cut short.
 */
package org.dordarix.neoforge.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.reflect.Method;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.dordarix.neoforge.BeardifierDirectParity;
import org.dordarix.neoforge.BeardifierYExtent;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns zero from the Beardifier for Y levels outside the vertical extent of its pieces and
 * junctions, skipping the full scan there.
 */
@Mixin(value = Beardifier.class, remap = false)
public abstract class BeardifierYHeightCullMixin {
    @Shadow
    @Final
    protected ObjectListIterator<?> pieceIterator;

    @Shadow
    @Final
    protected ObjectListIterator<JigsawJunction> junctionIterator;

    /**
     * Stays null until the constructor tail runs, and a null extent never skips.
     */
    @Unique
    private BeardifierYExtent realscale$extent;

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void realscale$bounds(
            ObjectListIterator<?> pieces,
            ObjectListIterator<JigsawJunction> junctions,
            CallbackInfo ci) {
        BeardifierYExtent envelope = new BeardifierYExtent();
        realscale$extent = envelope;
        // If either iterator was already advanced, the scan could not see every entry from the
        // start. The extent is disabled and both iterators are left exactly as they were.
        if (pieceIterator.nextIndex() != 0 || junctionIterator.nextIndex() != 0) {
            envelope.disable();
            return;
        }
        try {
            int entries = 0;
            while (pieceIterator.hasNext()) {
                // More than 4096 pieces disables the extent and stops reading. The finally block
                // still rewinds both iterators.
                if (++entries > 4096) {
                    envelope.disable();
                    break;
                }
                Object rigid = pieceIterator.next();
                Class<?> type = rigid.getClass();
                Method boxMethod = null;
                Method deltaMethod = null;
                // Only methods declared on the piece's own class are searched. The last
                // zero-argument method returning BoundingBox wins, and the delta getter is any
                // zero-argument int method whose lowercased name contains "groundleveldelta".
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    if (method.getReturnType() == BoundingBox.class) {
                        boxMethod = method;
                    } else if (method.getName().toLowerCase().contains("groundleveldelta")
                            && method.getReturnType() == int.class) {
                        deltaMethod = method;
                    }
                }
                // Without both getters, or without access to them, the piece's vertical reach is
                // unknown, so nothing may be skipped.
                if (boxMethod == null
                        || deltaMethod == null
                        || !boxMethod.trySetAccessible()
                        || !deltaMethod.trySetAccessible()) {
                    envelope.disable();
                    break;
                }
                BoundingBox box = (BoundingBox) boxMethod.invoke(rigid);
                // The int result comes back boxed from invoke and is unboxed here.
                int delta = (Integer) deltaMethod.invoke(rigid);
                envelope.includePiece(box.minY(), box.maxY(), delta);
            }
            entries = 0;
            while (junctionIterator.hasNext()) {
                if (++entries > 4096) {
                    envelope.disable();
                    break;
                }
                envelope.includeJunction(junctionIterator.next().getSourceGroundY());
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Values added before the failure stay in the extent, but disabling it makes it refuse
            // every skip.
            envelope.disable();
        } finally {
            // back stops at the first element, so Integer.MAX_VALUE rewinds each iterator to index
            // 0. Without this, the original compute would find both iterators exhausted.
            pieceIterator.back(Integer.MAX_VALUE);
            junctionIterator.back(Integer.MAX_VALUE);
        }
    }

    @Inject(method = "compute", at = @At("HEAD"), cancellable = true, remap = false)
    private void realscale$skipUnaffectedY(
            DensityFunction.FunctionContext ctx,
            CallbackInfoReturnable<Double> cir) {
        // During a verification replay the hook steps aside, so the nested call runs the original
        // computation.
        if (BeardifierDirectParity.replaying()) {
            return;
        }
        BeardifierYExtent e = realscale$extent;
        if (e == null || !e.canSkip(ctx.blockY())) {
            return;
        }
        if (BeardifierDirectParity.shouldVerifySkip()) {
            // The flag is cleared in finally, so a throw from the nested compute cannot leave
            // later calls bypassing the cull.
            BeardifierDirectParity.setReplaying(true);
            double vanilla;
            try {
                vanilla = ((Beardifier) (Object) this).compute(ctx);
            } finally {
                BeardifierDirectParity.setReplaying(false);
            }
            BeardifierDirectParity.assertZero(
                    vanilla, ctx.blockX(), ctx.blockY(), ctx.blockZ());
        }
        // Setting the return value cancels the original, giving exactly 0.0 for a skipped Y.
        cir.setReturnValue(0.0);
    }
}
