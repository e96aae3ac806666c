// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderGetter (host API); not RealScale code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** Looks registry entries up by key. */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
}
