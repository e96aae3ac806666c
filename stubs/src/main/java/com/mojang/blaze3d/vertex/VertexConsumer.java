// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexConsumer (host API); not RealScale code.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);
}
