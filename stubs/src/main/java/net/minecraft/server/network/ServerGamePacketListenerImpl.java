// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl (host API); not RealScale code.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of one player's connection; a new one each time the player joins. */
public class ServerGamePacketListenerImpl {
    /** Stand-in: without the Connection and login cookie. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        player.connection = this;
    }
}
