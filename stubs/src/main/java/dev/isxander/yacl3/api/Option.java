// Stand-in for YACL 3's dev.isxander.yacl3.api.Option (host API); not RealScale code.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.network.chat.Component;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** One setting: its binding to the mod's value, and a pending value the control edits until saved. */
public final class Option<T> {
    private final Component name;
    /**
     * The description is kept but never shown in this stub, whereas YACL displays it on the config
     * screen.
     */
    private final OptionDescription description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Controller<T> controller;
    private T pendingValue;

    private Option(Builder<T> builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.getter = builder.getter;
        this.setter = builder.setter;
        this.pendingValue = getter.get();
        this.controller = builder.controller.apply(this).build();
    }

    public static <T> Builder<T> createBuilder() { return new Builder<>(); }

    public Component name() { return name; }

    public Controller<T> controller() { return controller; }

    public T pendingValue() { return pendingValue; }

    public void requestSet(T value) { pendingValue = value; }

    public boolean changed() { return !Objects.equals(pendingValue, getter.get()); }

    /** Hands a changed pending value to the binding's setter. */
    public boolean applyValue() {
        if (!changed()) return false;
        setter.accept(pendingValue);
        return true;
    }

    public static final class Builder<T> {
        private Component name;
        private OptionDescription description;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        /**
         * The default value is ignored in this stub, unlike YACL, where the binding keeps it as
         * the value the option can be reset to.
         */
        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            if (name == null || getter == null || controller == null) throw new IllegalStateException("An option needs a name, a binding and a controller");
            return new Option<>(this);
        }
    }
}
