// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker (host API); not RealScale code.
package net.minecraft.client;

/** The frame's time between game ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
