// Stand-in for YACL 3's dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder (host API); not RealScale code.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

/** A slider over [min, max] in steps: a click moves one step up, past max back to min. */
public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private int min;
    private int max;
    private int step = 1;

    private IntegerSliderControllerBuilder() {}

    public static IntegerSliderControllerBuilder create(Option<Integer> option) { return new IntegerSliderControllerBuilder(); }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(Integer step) {
        this.step = step;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        int low = min, high = max, by = step;
        return value -> value + by > high ? low : Math.max(low, value + by);
    }
}
