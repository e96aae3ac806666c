// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent (host API); not RealScale code.
package net.minecraft.network.chat;

import java.util.function.Supplier;

public final class MutableComponent implements Component {
    private final Supplier<String> text;

    MutableComponent(Supplier<String> text) {
        this.text = text;
    }

    @Override
    public String getString() { return text.get(); }

    @Override
    public String toString() { return getString(); }
}
