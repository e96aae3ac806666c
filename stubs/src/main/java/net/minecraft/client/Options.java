// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options (host API); not RealScale code.
package net.minecraft.client;

/** The player's settings. */
public class Options {
    private int renderDistance = 12;

    /** The render distance in chunks (no server cap in the stand-in). */
    public int getEffectiveRenderDistance() { return renderDistance; }
}
