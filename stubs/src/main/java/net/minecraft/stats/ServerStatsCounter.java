// Stand-in for Minecraft 1.21.1's net.minecraft.stats.ServerStatsCounter (host API); not RealScale code.
package net.minecraft.stats;

import net.minecraft.server.MinecraftServer;

import java.io.File;

/** A player's statistic counts on the server. Stand-in: kept in memory, the file is neither read nor written. */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter(MinecraftServer server, File file) {}
}
