// Stand-in for YACL 3's dev.isxander.yacl3.api.YetAnotherConfigLib (host API); not RealScale code.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** A config: its title, categories and save callback; generateScreen shows it. */
public final class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    private YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = categories;
        this.saveFunction = saveFunction;
    }

    public static Builder createBuilder() { return new Builder(); }

    public Component title() { return title; }

    public List<ConfigCategory> categories() { return categories; }

    public Runnable saveFunction() { return saveFunction; }

    /**
     * This stub's screen is a plain list of buttons with no descriptions, search or reset
     * controls, unlike the screen YACL builds.
     */
    public Screen generateScreen(Screen parent) { return new YACLScreen(this, parent); }

    public static final class Builder {
        private Component title;
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable saveFunction = () -> {};

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = saveFunction;
            return this;
        }

        public YetAnotherConfigLib build() {
            if (title == null || categories.isEmpty()) throw new IllegalArgumentException("A config needs a title and at least one category");
            return new YetAnotherConfigLib(title, List.copyOf(categories), saveFunction);
        }
    }
}
