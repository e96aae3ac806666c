// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem (host API); not RealScale code.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GL11;

/** The render thread's GL state and shader globals; the GL calls go straight to LWJGL. */
public final class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};

    private RenderSystem() {}

    /** Makes the calling thread the render thread (the game's main thread). */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static ShaderInstance getShader() { return shader; }

    public static float[] getShaderFogColor() { return SHADER_FOG_COLOR; }

    public static void setShaderFogColor(float red, float green, float blue) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = 1.0F;
    }

    public static float getShaderFogStart() { return shaderFogStart; }

    public static void setShaderFogStart(float start) { shaderFogStart = start; }

    public static float getShaderFogEnd() { return shaderFogEnd; }

    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }

    public static void clearColor(float red, float green, float blue, float alpha) { GL11.glClearColor(red, green, blue, alpha); }

    /** Stand-in: {@code checkError} (true on macOS) is not modelled. */
    public static void clear(int mask, boolean checkError) { GL11.glClear(mask); }

    /**
     * Minecraft's RenderSystem asserts the render thread and routes through GlStateManager's
     * cached state. These stub methods call GL directly with no thread check, so repeated calls
     * always reach the driver.
     */
    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }

    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }

    public static void depthFunc(int func) { GL11.glDepthFunc(func); }

    public static void depthMask(boolean mask) { GL11.glDepthMask(mask); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }

    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }

    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }

    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
}
