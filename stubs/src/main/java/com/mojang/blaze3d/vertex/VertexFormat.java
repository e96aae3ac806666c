// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;

/** A vertex layout; the stand-in writes position, colour, uv, light and normal in that order. */
public class VertexFormat {
    public enum Mode {
        TRIANGLES(GL11.GL_TRIANGLES);

        public final int asGLMode;

        Mode(int asGLMode) {
            this.asGLMode = asGLMode;
        }
    }
}
