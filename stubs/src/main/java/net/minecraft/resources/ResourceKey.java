// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceKey (host API); not RealScale code.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** An entry's id together with the id of the registry it belongs to. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location(), location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }

    public ResourceLocation registry() { return registry; }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
