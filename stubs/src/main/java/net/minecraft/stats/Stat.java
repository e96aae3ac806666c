// Stand-in for Minecraft 1.21.1's net.minecraft.stats.Stat (host API); not RealScale code.
package net.minecraft.stats;

/** One counted statistic: a stat type applied to one value. */
public class Stat<T> {
    Stat(StatType<T> type, T value) {}
}
