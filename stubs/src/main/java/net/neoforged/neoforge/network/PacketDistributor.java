// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor (host API); not RealScale code.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the client and the server. Stand-in: both run in this process; every
 * payload is encoded and decoded through its registered codec, and handled only by the local
 * client or the running server.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = Minecraft.getInstance().player;
        ServerPlayer sender = server == null || local == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (sender == null) throw new IllegalStateException("Cannot send packets when not in game!");
        NetworkRegistry.deliver(payload, true, server, sender);
        for (CustomPacketPayload next : payloads) NetworkRegistry.deliver(next, true, server, sender);
    }

    /** The local client handles what is sent to its own player; payloads to other players are encoded and dropped. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean local = minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID());
        NetworkRegistry.deliver(payload, false, local ? minecraft::execute : null, minecraft.player);
        for (CustomPacketPayload next : payloads) NetworkRegistry.deliver(next, false, local ? minecraft::execute : null, minecraft.player);
    }
}
