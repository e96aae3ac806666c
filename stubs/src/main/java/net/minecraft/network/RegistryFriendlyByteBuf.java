// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf (host API); not RealScale code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** The play-phase buffer: a {@link FriendlyByteBuf} that also carries the registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
