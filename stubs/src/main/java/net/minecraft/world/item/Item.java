// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item (host API); not RealScale code.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
        public Properties stacksTo(int size) {
            return this;
        }
    }
}
