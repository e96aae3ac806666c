/*
 * Calls the worldgen mixins' handler methods by reflection, passing the same callback objects the
 * injected code would pass, and checks what they cancel, return and count. The Beardifier cases
 * build a structure of one piece and one junction. The bounds handler records its vertical
 * envelope, and then the per-point handler is asked at chosen heights. The aquifer case sends a
 * fixed context through the audit handler and compares the shared statistics before and after, so
 * counts left by other tests do not matter.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import java.lang.reflect.Method;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import org.dordarix.neoforge.mixin.AquiferReadOnlyAuditMixin;
import org.dordarix.neoforge.mixin.BeardifierYHeightCullMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The worldgen mixins' handlers, called as the applied mixin would call them, and the rules they rest on. */
class WorldgenMixinTest {
    /**
     * Returns the first declared method with this name and makes it accessible, so non-public
     * handlers can be invoked. Overloads are not told apart, and a missing handler fails the test
     * with its name.
     */
    static Method handler(Class<?> mixin, String name) {
        for (Method m : mixin.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(name);
    }

    /** The cull mixin over a Beardifier's iterators: a piece at y 60..80 raised 10 (extent 60..90), a junction at y 75. */
    static Object[] culled(boolean advanced) throws Exception {
        ObjectListIterator<Beardifier.Rigid> pieces = ObjectArrayList.of(
                new Beardifier.Rigid(new BoundingBox(0, 60, 0, 15, 80, 15), TerrainAdjustment.BEARD_THIN, 10)).listIterator();
        ObjectListIterator<JigsawJunction> junctions = ObjectArrayList.of(
                new JigsawJunction(8, 75, 8, 0, StructureTemplatePool.Projection.RIGID)).listIterator();
        // With advanced set, the junction iterator reaches the handler at index 1 instead of 0.
        if (advanced) junctions.next();
        // The anonymous subclass only instantiates the mixin class and fills its iterator fields
        // in an initializer. The same iterators are also passed to the handler as arguments.
        BeardifierYHeightCullMixin mixin = new BeardifierYHeightCullMixin() {
            {
                pieceIterator = pieces;
                junctionIterator = junctions;
            }
        };
        handler(BeardifierYHeightCullMixin.class, "realscale$bounds").invoke(mixin, pieces, junctions, new CallbackInfo("<init>", false));
        return new Object[] {mixin, pieces};
    }

    static CallbackInfoReturnable<Double> compute(Object mixin, int y) throws Exception {
        // Cancellable, so the handler can cancel with a return value of 0.0. A result that is not
        // cancelled means the vanilla computation runs.
        CallbackInfoReturnable<Double> cir = new CallbackInfoReturnable<>("compute", true);
        handler(BeardifierYHeightCullMixin.class, "realscale$skipUnaffectedY").invoke(mixin, new DensityFunction.SinglePointContext(8, y, 8), cir);
        return cir;
    }

    @Test
    void beardifierCullSkipsOnlyFarOutsideTheStructures() throws Exception {
        Object[] c = culled(false);
        assertEquals(0, ((ObjectListIterator<?>) c[1]).nextIndex()); // rewound for vanilla
        // Against the 60..90 envelope the assertions fix a margin of 256. y 347 and -197 are
        // skipped, while -196 and 70 (inside the piece) are still computed.
        CallbackInfoReturnable<Double> far = compute(c[0], 90 + 256 + 1);
        assertTrue(far.isCancelled());
        assertEquals(0.0, far.getReturnValue());
        assertFalse(compute(c[0], 60 - 256).isCancelled());
        assertTrue(compute(c[0], 60 - 257).isCancelled());
        assertFalse(compute(c[0], 70).isCancelled());
        // An iterator already advanced: the envelope cannot be trusted, nothing is skipped.
        assertFalse(compute(culled(true)[0], 5000).isCancelled());
    }

    @Test
    void beardifierRules() {
        BeardifierYExtent extent = new BeardifierYExtent();
        assertTrue(extent.canSkip(0)); // nothing included: no structure reaches any y
        extent.disable();
        assertFalse(extent.canSkip(100_000));
        // assertZero passes only an exact positive zero, so negative zero and even a value as
        // small as 1e-300 count as mismatches.
        BeardifierDirectParity.assertZero(0.0, 0, 0, 0);
        assertThrows(AssertionError.class, () -> BeardifierDirectParity.assertZero(-0.0, 0, 0, 0));
        assertThrows(AssertionError.class, () -> BeardifierDirectParity.assertZero(1e-300, 0, 0, 0));
    }

    /**
     * Extends the mixin class and implements Aquifer, so the handler runs on an object that is
     * also an aquifer. computeSubstance gives null and shouldScheduleFluidUpdate gives true, the
     * two values the sampled counts record below.
     */
    static class AuditedAquifer extends AquiferReadOnlyAuditMixin implements Aquifer {
        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
            return null;
        }

        @Override
        public boolean shouldScheduleFluidUpdate() {
            return true;
        }
    }

    @Test
    void aquiferAuditOnlyReads() throws Exception {
        AuditedAquifer aquifer = new AuditedAquifer();
        AquiferReadOnlyStats stats = AquiferReadOnlyStats.current();
        // The statistics are shared, so the test snapshots them first and checks only the increase
        // from these 256 calls.
        long seen = stats.seen(), sampled = stats.sampled(), nulls = stats.nullCount(), updates = stats.fluidUpdateCount();
        Method audit = handler(AquiferReadOnlyAuditMixin.class, "realscale$auditOriginalAquiferReturn");
        for (int i = 0; i < 256; i++) {
            // Not cancellable and holding null, as the original computeSubstance return would
            // arrive. The handler must leave both as they are.
            CallbackInfoReturnable<BlockState> cir = new CallbackInfoReturnable<>("computeSubstance", false, null);
            audit.invoke(aquifer, new DensityFunction.SinglePointContext(1, 2, 3), -0.5, cir);
            assertNull(cir.getReturnValue());
            assertFalse(cir.isCancelled());
        }
        // All 256 calls are seen but only one is sampled, and that sample recorded the null
        // substance and the true fluid-update flag.
        assertEquals(seen + 256, stats.seen());
        assertEquals(sampled + 1, stats.sampled());
        assertEquals(nulls + 1, stats.nullCount());
        assertEquals(updates + 1, stats.fluidUpdateCount());
        assertTrue(AquiferReadOnlyStats.report().startsWith("REALSCALE_AQUIFER_READONLY_AUDIT calls="));
    }
}
