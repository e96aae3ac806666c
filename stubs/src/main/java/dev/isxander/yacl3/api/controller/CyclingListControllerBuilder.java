// Stand-in for YACL 3's dev.isxander.yacl3.api.controller.CyclingListControllerBuilder (host API); not RealScale code.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

import java.util.List;

/** A fixed list of values: a click moves to the next one, after the last back to the first. */
public final class CyclingListControllerBuilder<T> implements ControllerBuilder<T> {
    private List<T> values = List.of();

    private CyclingListControllerBuilder() {}

    public static <T> CyclingListControllerBuilder<T> create(Option<T> option) { return new CyclingListControllerBuilder<>(); }

    @SafeVarargs
    public final CyclingListControllerBuilder<T> values(T... values) {
        this.values = List.of(values);
        return this;
    }

    @Override
    public Controller<T> build() {
        List<T> cycle = values;
        return value -> cycle.get((cycle.indexOf(value) + 1) % cycle.size());
    }
}
