// Stand-in for YACL 3's dev.isxander.yacl3.api.Controller (host API); not RealScale code.
package dev.isxander.yacl3.api;

/** An option's control; the stand-in's widget is one button whose click moves the value on. */
public interface Controller<T> {
    /** The value one click on the control gives after {@code value}. */
    T next(T value);
}
