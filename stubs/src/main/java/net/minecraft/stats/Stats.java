// Stand-in for Minecraft 1.21.1's net.minecraft.stats.Stats (host API); not RealScale code.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>();
}
