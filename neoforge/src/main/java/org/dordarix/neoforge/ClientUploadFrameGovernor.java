package org.dordarix.neoforge;

/**
 * Tracks slow and healthy frame streaks to decide when upload bursts should be constrained.
 */
public final class ClientUploadFrameGovernor {
    private static final long SLOW_FRAME_NANOS = 28_000_000L;
    private static final long HEALTHY_FRAME_NANOS = 18_000_000L;
    private static final long MAX_VALID_FRAME_NANOS = 500_000_000L;
    // Consecutive slow frames that constrain, and healthy frames that release, the upload budget.
    private static final int SLOW_STREAK = 2;
    private static final int HEALTHY_STREAK = 4;
    private int slowStreak;
    private int healthyStreak;
    private boolean constrained;
    private long slowFrames;

    /** Non-positive and over-half-second intervals break both streaks without changing the mode. */
    public void observe(long elapsedNanos) {
        if (elapsedNanos <= 0L || elapsedNanos > MAX_VALID_FRAME_NANOS) {
            healthyStreak = 0;
            slowStreak = 0;
            return;
        }
        // Intervals between 18 and 28 ms reset both streaks and leave the current mode unchanged.
        if (elapsedNanos >= SLOW_FRAME_NANOS) {
            slowFrames++;
            // Do not accumulate beyond the first actionable streak.
            slowStreak = Math.min(SLOW_STREAK, slowStreak + 1);
            healthyStreak = 0;
            // Two consecutive frames of 28 ms or more constrain; four consecutive frames of 18 ms
            // or less release.
            if (slowStreak == SLOW_STREAK) constrained = true;
        } else if (elapsedNanos <= HEALTHY_FRAME_NANOS) {
            healthyStreak = Math.min(HEALTHY_STREAK, healthyStreak + 1);
            slowStreak = 0;
            if (healthyStreak == HEALTHY_STREAK) constrained = false;
        } else {
            healthyStreak = 0;
            slowStreak = 0;
        }
    }

    public boolean constrained() { return constrained; }
    public long slowFrames() { return slowFrames; }
    /**
     * Also clears the lifetime slow-frame count.
     */
    public void reset() { healthyStreak = 0; slowStreak = 0; constrained = false; slowFrames = 0L; }
}
