// Stand-in for Minecraft 1.21.1's net.minecraft.resources.RegistryFileCodec (host API); not RealScale code.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** A registry entry by id (looked up through {@link RegistryOps}), or an inline element. */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        JsonElement json = ops.json(input);
        if (!(json instanceof JsonPrimitive p && p.isString())) {
            return elementCodec.decode(ops, input).map(pair -> Pair.of(Holder.direct(pair.getFirst()), pair.getSecond()));
        }
        // In this stub, a string id read with plain ops is an error. The game's codec decodes the
        // input as an inline element when the ops are not RegistryOps.
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't find registry lookup for " + registryKey);
        return ResourceLocation.read(p.getAsString()).flatMap(id -> {
            ResourceKey<E> key = ResourceKey.create(registryKey, id);
            return registryOps.<E>getter(registryKey)
                    .map(getter -> getter.get(key).<DataResult<Holder<E>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key)))
                    .orElseGet(() -> DataResult.error(() -> "Can't find registry lookup for " + registryKey));
        }).map(holder -> Pair.of(holder, ops.empty()));
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        return input.unwrapKey().<DataResult<T>>map(key -> DataResult.success(ops.wrap(new JsonPrimitive(key.location().toString()))))
                .orElseGet(() -> elementCodec.encode(input.value(), ops, prefix));
    }
}
