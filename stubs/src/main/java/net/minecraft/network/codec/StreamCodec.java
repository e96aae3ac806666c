// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec (host API); not RealScale code.
package net.minecraft.network.codec;

/** Reads and writes a value of type V on a buffer of type B. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
