package org.dordarix.neoforge;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generation counter of one clipmap session. Work captures current() when it starts and checks
 * isCurrent from the sampler and proxy threads; advance() makes every captured value stale. defer
 * holds off the next start until the back-off has passed; it is used on the server thread only.
 */
final class ClipmapRequestEpoch {
    private final AtomicLong epoch = new AtomicLong();
    private long notBeforeTick = Long.MIN_VALUE;

    long current() { return epoch.get(); }

    boolean isCurrent(long captured) { return epoch.get() == captured; }

    void advance() { epoch.incrementAndGet(); }

    /** For example, defer(100, 20) refuses starts at ticks 100..119 and allows tick 120. */
    void defer(long nowTick, long backoffTicks) { notBeforeTick = nowTick + backoffTicks; }

    boolean mayStart(long nowTick) { return nowTick >= notBeforeTick; }
}
