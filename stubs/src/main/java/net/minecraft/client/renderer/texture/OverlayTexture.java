// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.OverlayTexture (host API); not RealScale code.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay uv (0, 10): no hurt or white flash. */
    public static final int NO_OVERLAY = 10 << 16;
}
