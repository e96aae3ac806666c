// Stand-in for YACL 3's dev.isxander.yacl3.api.ConfigCategory (host API); not RealScale code.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** One tab of a config screen: a name and its options. */
public record ConfigCategory(Component name, List<Option<?>> options) {
    public static Builder createBuilder() { return new Builder(); }

    public static final class Builder {
        private Component name;
        private final List<Option<?>> options = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public ConfigCategory build() { return new ConfigCategory(name, List.copyOf(options)); }
    }
}
