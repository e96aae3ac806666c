/*
 * Watches the results of the noise-based aquifer's computeSubstance without changing them. When
 * the current stats object chooses to sample, it records the block position, the density, whether
 * the result was null, air or fluid, and whether a fluid update would be scheduled. The collected
 * report is printed to stderr when the JVM shuts down.
 */
package org.dordarix.neoforge.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.dordarix.neoforge.AquiferReadOnlyStats;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Samples aquifer results without changing noise inputs or return values. */
@Mixin(
        targets = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer",
        remap = false)
public abstract class AquiferReadOnlyAuditMixin {
    static {
        // This static block joins the class's static initializer, so the hook is registered once
        // per JVM when the class is initialized.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> System.err.println(AquiferReadOnlyStats.report()),
                "realscale-aquifer-readonly-report"));
    }

    @Inject(
            method = "computeSubstance",
            at = @At("RETURN"),
            remap = false)
    private void realscale$auditOriginalAquiferReturn(
            DensityFunction.FunctionContext context,
            double density,
            CallbackInfoReturnable<BlockState> cir) {
        AquiferReadOnlyStats stats = AquiferReadOnlyStats.current();
        // The sampling check comes first, so calls that are not sampled do nothing more than the
        // stats lookup.
        if (!stats.shouldSample()) {
            return;
        }
        BlockState state = cir.getReturnValue();
        // A null result is recorded as its own flag, and the air and fluid checks are guarded so
        // that a null state counts as neither.
        stats.record(
                this,
                context.blockX(),
                context.blockY(),
                context.blockZ(),
                density,
                state == null,
                state != null && state.isAir(),
                state != null && !state.getFluidState().isEmpty(),
                ((Aquifer) (Object) this).shouldScheduleFluidUpdate());
    }
}
