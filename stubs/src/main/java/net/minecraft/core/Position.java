// Stand-in for Minecraft 1.21.1's net.minecraft.core.Position (host API); not RealScale code.
package net.minecraft.core;

/** A point in a level. */
public interface Position {
    double x();

    double y();

    double z();
}
