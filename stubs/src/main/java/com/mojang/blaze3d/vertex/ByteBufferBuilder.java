// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growing native byte buffer that vertices are written into. */
public class ByteBufferBuilder implements AutoCloseable {
    ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            buffer = grown.put(buffer);
        }
        return buffer;
    }

    @Override
    public void close() {
        buffer = null;
    }
}
