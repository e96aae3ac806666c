// Stand-in for YACL 3's dev.isxander.yacl3.api.OptionDescription (host API); not RealScale code.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

/** The text shown for an option. */
public record OptionDescription(Component text) {
    public static OptionDescription of(Component... description) {
        StringBuilder text = new StringBuilder();
        for (Component line : description) text.append(text.isEmpty() ? "" : "\n").append(line.getString());
        return new OptionDescription(Component.literal(text.toString()));
    }
}
