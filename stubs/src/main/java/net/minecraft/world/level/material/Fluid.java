// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluid (host API); not RealScale code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

import java.util.Set;

/** A fluid type; its source state is what a full fluid block holds. */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source = new FluidState(this);

    Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public FluidState defaultFluidState() { return source; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}
