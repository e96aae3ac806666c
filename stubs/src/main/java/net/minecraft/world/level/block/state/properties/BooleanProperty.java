// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.BooleanProperty (host API); not RealScale code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class, List.of(true, false));
    }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
}
