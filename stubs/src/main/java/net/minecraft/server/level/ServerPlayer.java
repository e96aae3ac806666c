// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (host API); not RealScale code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

/** A player as the server sees it. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats;

    /** Stand-in: without the client information. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        setUUID(gameProfile.getId());
        this.stats = new ServerStatsCounter(server, null);
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }

    public ServerStatsCounter getStats() { return stats; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
}
