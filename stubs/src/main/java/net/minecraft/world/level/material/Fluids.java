// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluids (host API); not RealScale code.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

import java.util.Set;

public final class Fluids {
    /**
     * Minecraft also registers flowing water and flowing lava; this stub has only these three
     * fluids.
     */
    public static final Fluid EMPTY = register("empty", new Fluid(Set.of()));
    public static final Fluid WATER = register("water", new Fluid(Set.of(FluidTags.WATER)));
    public static final Fluid LAVA = register("lava", new Fluid(Set.of(FluidTags.LAVA)));

    private Fluids() {}

    private static Fluid register(String id, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    static String name(Fluid fluid) { return String.valueOf(BuiltInRegistries.FLUID.getKey(fluid)); }
}
