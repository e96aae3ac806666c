// Test stand-in for Chunky's org.popcraft.chunky.ChunkyProvider, which the DH/Chunky guard finds by name; not RealScale code.
package org.popcraft.chunky;

public final class ChunkyProvider {
    /** Set once "Chunky" has loaded. */
    public static Object chunky;

    public static Object get() {
        if (chunky == null) throw new IllegalStateException("Chunky is not loaded.");
        return chunky;
    }

    private ChunkyProvider() {}
}
