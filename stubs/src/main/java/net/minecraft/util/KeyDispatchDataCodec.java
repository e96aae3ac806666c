// Stand-in for Minecraft 1.21.1's net.minecraft.util.KeyDispatchDataCodec (host API); not RealScale code.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The map codec a dispatched value is read and written with. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
