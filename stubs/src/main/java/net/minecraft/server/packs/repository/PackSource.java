// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.PackSource (host API); not RealScale code.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

import java.util.function.UnaryOperator;

/** Where a pack comes from: how its name is shown, and whether a new world turns it on. */
public interface PackSource {
    PackSource DEFAULT = create(UnaryOperator.identity(), true);
    PackSource BUILT_IN = create(name -> Component.translatable("pack.nameAndSource", name, Component.translatable("pack.source.builtin")), true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
            @Override
            public Component decorate(Component name) { return decorator.apply(name); }

            @Override
            public boolean shouldAddAutomatically() { return addAutomatically; }
        };
    }
}
