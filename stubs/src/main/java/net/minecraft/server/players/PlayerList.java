// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList (host API); not RealScale code.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The players online on a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Stand-in: the player joins over the in-process connection (1.21.1 also takes the Connection and login cookie). */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        players.add(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }
}
