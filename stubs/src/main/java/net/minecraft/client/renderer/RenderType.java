// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType (host API); not RealScale code.
package net.minecraft.client.renderer;

/** A terrain layer. Stand-in: the layer's GL state (shader, textures, blending) is not modelled. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() { return SOLID; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    @Override
    public String toString() { return name; }
}
