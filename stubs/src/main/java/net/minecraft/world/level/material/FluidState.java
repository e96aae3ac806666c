// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FluidState (host API); not RealScale code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid held at a position (source fluids only in the stand-in). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    @Override
    public String toString() { return "FluidState{" + Fluids.name(type) + "}"; }
}
