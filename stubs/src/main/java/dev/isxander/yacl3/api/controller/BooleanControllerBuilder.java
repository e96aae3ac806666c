// Stand-in for YACL 3's dev.isxander.yacl3.api.controller.BooleanControllerBuilder (host API); not RealScale code.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

/** ON/OFF: a click flips the value. */
public final class BooleanControllerBuilder implements ControllerBuilder<Boolean> {
    private BooleanControllerBuilder() {}

    public static BooleanControllerBuilder create(Option<Boolean> option) { return new BooleanControllerBuilder(); }

    @Override
    public Controller<Boolean> build() { return value -> !value; }
}
