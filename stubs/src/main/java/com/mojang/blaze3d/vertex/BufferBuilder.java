// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferBuilder (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Writes vertices into a {@link ByteBufferBuilder}: 3 floats position, 4 bytes colour, 2 floats uv, int light, 3 bytes normal + pad. */
public class BufferBuilder implements VertexConsumer {
    static final int VERTEX_BYTES = 36;
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        bytes.reserve(VERTEX_BYTES).putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        bytes.buffer.put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        bytes.buffer.putFloat(u).putFloat(v);
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        bytes.buffer.putInt(packedLight);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        bytes.buffer.put((byte) (x * 127)).put((byte) (y * 127)).put((byte) (z * 127)).put((byte) 0);
        return this;
    }

    /** The vertices written so far, or null when there are none. */
    public MeshData build() {
        if (vertices == 0) return null;
        ByteBuffer data = bytes.buffer.duplicate().flip();
        return new MeshData(data, vertices, mode);
    }
}
