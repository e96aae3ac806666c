// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ShaderInstance (host API); not RealScale code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/** A linked core shader program; CHUNK_OFFSET is null when the program has no ChunkOffset uniform. */
public class ShaderInstance {
    public Uniform CHUNK_OFFSET;
    private int programId;

    /** Stand-in: the matrices and window uniforms are not modelled. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Window window) {
    }

    public void apply() { GL20.glUseProgram(programId); }

    public void clear() { GL20.glUseProgram(0); }
}
