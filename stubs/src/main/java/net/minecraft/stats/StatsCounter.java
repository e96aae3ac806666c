// Stand-in for Minecraft 1.21.1's net.minecraft.stats.StatsCounter (host API); not RealScale code.
package net.minecraft.stats;

import net.minecraft.world.entity.player.Player;

import java.util.HashMap;
import java.util.Map;

/** A player's statistic counts. */
public class StatsCounter {
    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    public int getValue(Stat<?> stat) { return stats.getOrDefault(stat, 0); }
}
