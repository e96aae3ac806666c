// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry (host API); not RealScale code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Entries by id, in registration order. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    default boolean containsKey(ResourceLocation id) { return keySet().contains(id); }

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }

    default Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(getKey(value)).map(id -> ResourceKey.create(key(), id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return asLookup().getOrThrow(key); }

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return registry.key(); }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return registry.getHolder(key); }
        };
    }

    /** Reads an id and gives the entry registered under it. */
    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> {
                    T value = get(id);
                    return value != null ? DataResult.success(value)
                            : DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
                },
                value -> {
                    ResourceLocation id = getKey(value);
                    return id != null ? DataResult.success(id)
                            : DataResult.error(() -> "Unknown registry element in " + key() + ": " + value);
                });
    }

    /** Registers {@code value} under {@code id}; a second entry under one id is refused. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
