/*
 * Counts skipped Beardifier evaluations and, for one skip in 4096 per thread, tells the caller to
 * replay the real evaluation and require an exact 0.0 result. Verification is on unless the system
 * property is set to false, in which case every method except setReplaying does nothing; a
 * shutdown hook prints the totals.
 */
package org.dordarix.neoforge;

import java.util.concurrent.atomic.LongAdder;

/** Path-local verification for the safe vertical exclusion path. */
public final class BeardifierDirectParity {
    private static final boolean VERIFY = Boolean.parseBoolean(System.getProperty("realscale.experimental.beardifier.verify", "true"));
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
    private static final LongAdder VERIFIED = new LongAdder(), SKIPPED = new LongAdder();
    static { if (VERIFY) Runtime.getRuntime().addShutdownHook(new Thread(() -> System.err.println("REALSCALE_BEARDIFIER_DIRECT_PARITY_PASS samples=" + VERIFIED.sum() + " skipped=" + SKIPPED.sum()), "realscale-experimental-beardifier-parity")); }

    private static final class State { long count; boolean replaying; }
    private BeardifierDirectParity() {}
    public static boolean replaying() { return VERIFY && STATE.get().replaying; }
    /**
     * SKIPPED counts every call, while the per-thread counter selects the 4096th, 8192nd and later
     * skips for replay.
     */
    public static boolean shouldVerifySkip() { if (!VERIFY) return false; SKIPPED.increment(); return (++STATE.get().count & 0xFFFL) == 0L; }
    public static void setReplaying(boolean enabled) { STATE.get().replaying = enabled; }
    public static void assertZero(double actual, int x, int y, int z) {
        // Comparing raw bits rejects -0.0 and NaN as well as any nonzero value.
        if (Double.doubleToRawLongBits(actual) != Double.doubleToRawLongBits(0.0D)) throw new AssertionError("Beardifier vertical exclusion was WRONG at " + x + "," + y + "," + z + " vanilla=" + actual);
        VERIFIED.increment();
    }
}
