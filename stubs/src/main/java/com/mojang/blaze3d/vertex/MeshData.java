// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Built vertex bytes ready for upload. */
public class MeshData implements AutoCloseable {
    final ByteBuffer vertices;
    final int vertexCount;
    final VertexFormat.Mode mode;

    MeshData(ByteBuffer vertices, int vertexCount, VertexFormat.Mode mode) {
        this.vertices = vertices;
        this.vertexCount = vertexCount;
        this.mode = mode;
    }

    @Override
    public void close() {
    }
}
