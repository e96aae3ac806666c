// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items (host API); not RealScale code.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item OAK_BOAT = new Item(new Item.Properties().stacksTo(1));
}
