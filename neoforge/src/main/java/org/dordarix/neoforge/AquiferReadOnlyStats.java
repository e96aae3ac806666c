/*
 * Counts what aquifer lookups return, sampling one call in 256, with one counter set per thread.
 * Each thread gets its own instance from current(), which also registers it in a shared queue so
 * report() can sum every thread's counters into one line. The caller calls shouldSample() on every
 * lookup and passes the result to record() only when it returns true.
 */
package org.dordarix.neoforge;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class AquiferReadOnlyStats {
    private static final ConcurrentLinkedQueue<AquiferReadOnlyStats> ALL =
            new ConcurrentLinkedQueue<>();
    /**
     * The first current() call on a thread creates that thread's instance and adds it to ALL;
     * nothing in this class removes entries again.
     */
    private static final ThreadLocal<AquiferReadOnlyStats> CURRENT =
            ThreadLocal.withInitial(() -> {
                var s = new AquiferReadOnlyStats();
                ALL.add(s);
                return s;
            });

    private long seen, sampled, nullResults, airResults, fluidResults, otherResults;
    private long positiveDensity, nonpositiveDensity, scheduleFluidUpdate;
    private long sampledRepeats;
    private boolean lastValid;
    private Object lastAquifer;
    private int lastX, lastY, lastZ;
    private long lastDensity;

    private AquiferReadOnlyStats() {}

    public static AquiferReadOnlyStats current() { return CURRENT.get(); }

    public boolean shouldSample() {
        seen++;
        // Counting starts at one, so this is true on the 256th, 512th and later multiples of 256
        // calls on this thread.
        return (seen & 255L) == 0L;
    }

    public void record(Object aquifer, int x, int y, int z, double density,
                       boolean isNull, boolean isAir, boolean isFluid,
                       boolean needsFluidUpdate) {
        sampled++;
        // A NaN density fails the comparison and is counted as nonpositive.
        if (density > 0.0D) positiveDensity++; else nonpositiveDensity++;
        // The categories are exclusive and checked in order, so a result flagged both null and air
        // counts only as null.
        if (isNull) nullResults++;
        else if (isAir) airResults++;
        else if (isFluid) fluidResults++;
        else otherResults++;
        if (needsFluidUpdate) scheduleFluidUpdate++;

        // Raw bits make NaN equal to itself but tell 0.0 and -0.0 apart.
        long bits = Double.doubleToRawLongBits(density);
        // A repeat needs the same aquifer object by identity, the same coordinates and the same
        // density bits as this thread's previous recorded sample; the first record cannot count
        // because lastValid starts false.
        if (lastValid && lastAquifer == aquifer && lastX == x && lastY == y
                && lastZ == z && lastDensity == bits) sampledRepeats++;
        lastAquifer = aquifer;
        lastX = x; lastY = y; lastZ = z;
        lastDensity = bits;
        lastValid = true;
    }

    public long sampled() { return sampled; }
    public long seen() { return seen; }
    public long nullCount() { return nullResults; }
    public long fluidCount() { return fluidResults; }
    public long fluidUpdateCount() { return scheduleFluidUpdate; }

    public static String report() {
        long seen = 0, sampled = 0, nonpositive = 0, positive = 0,
                nulls = 0, air = 0, fluid = 0, other = 0,
                updates = 0, repeats = 0;
        // Each total is the sum over every thread that has ever called current().
        for (var s : ALL) {
            seen += s.seen;
            sampled += s.sampled;
            positive += s.positiveDensity;
            nonpositive += s.nonpositiveDensity;
            nulls += s.nullResults;
            air += s.airResults;
            fluid += s.fluidResults;
            other += s.otherResults;
            updates += s.scheduleFluidUpdate;
            repeats += s.sampledRepeats;
        }
        return "REALSCALE_AQUIFER_READONLY_AUDIT calls=" + seen
                + " samples=" + sampled
                + " positive_density=" + positive
                + " nonpositive_density=" + nonpositive
                + " returned_null=" + nulls
                + " returned_air=" + air
                + " returned_fluid=" + fluid
                + " returned_other=" + other
                + " schedule_fluid_update=" + updates
                + " adjacent_sample_repeat=" + repeats
                + " method=read_only_original_results_one_in_256";
    }
}
