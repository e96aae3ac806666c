// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Uniform (host API); not RealScale code.
package com.mojang.blaze3d.shaders;

import org.lwjgl.opengl.GL20;

/** One shader uniform: set stores the value, upload sends it to GL. */
public class Uniform {
    /** The location the shader gave this uniform when it linked. */
    private int location;
    private final float[] values = new float[3];

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void upload() { GL20.glUniform3f(location, values[0], values[1], values[2]); }
}
