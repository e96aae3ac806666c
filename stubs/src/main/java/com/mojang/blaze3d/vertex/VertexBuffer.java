// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexBuffer (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/** A GL vertex array and buffer holding one uploaded mesh. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private final int arrayObjectId;
    private final int vertexBufferId;
    private int vertexCount;
    private VertexFormat.Mode mode = VertexFormat.Mode.TRIANGLES;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        arrayObjectId = GL30.glGenVertexArrays();
        vertexBufferId = GL15.glGenBuffers();
    }

    public void bind() {
        GL30.glBindVertexArray(arrayObjectId);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
    }

    public static void unbind() { GL30.glBindVertexArray(0); }

    public void upload(MeshData mesh) {
        try (mesh) {
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertices, usage.id);
            vertexCount = mesh.vertexCount;
            mode = mesh.mode;
        }
    }

    /**
     * Draws unindexed with glDrawArrays, unlike Minecraft's VertexBuffer, which draws through an
     * index buffer with glDrawElements.
     */
    public void draw() { GL11.glDrawArrays(mode.asGLMode, 0, vertexCount); }

    @Override
    public void close() {
        GL15.glDeleteBuffers(vertexBufferId);
        GL30.glDeleteVertexArrays(arrayObjectId);
    }

    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}
