// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (host API); not RealScale code.
package net.minecraft.client.renderer.texture;

/** A sprite's rectangle in its atlas, in atlas uv. */
public class TextureAtlasSprite {
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** Stand-in: built from its uv rectangle in the atlas. */
    protected TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** The atlas u at fraction {@code u} (0..1) across the sprite. */
    public float getU(float u) { return u0 + (u1 - u0) * u; }

    /** The atlas v at fraction {@code v} (0..1) down the sprite. */
    public float getV(float v) { return v0 + (v1 - v0) * v; }
}
