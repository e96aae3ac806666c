// Stand-in for Minecraft 1.21.1's net.minecraft.resources.RegistryOps (host API); not RealScale code.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

import java.util.Optional;

/** Ops that carry the world's registries into decoding, so codecs can look entries up. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    @Override
    public T empty() { return delegate.empty(); }

    @Override
    public JsonElement json(T value) { return delegate.json(value); }

    @Override
    public T wrap(JsonElement json) { return delegate.wrap(json); }

    @SuppressWarnings("unchecked")
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.lookup(registryKey).map(lookup -> (HolderGetter<E>) lookup);
    }

    /** A record field that reads nothing: it hands the decoder the registry's getter from the ops. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return new MapCodec<HolderGetter<E>>() {
            @Override
            public <U> DataResult<HolderGetter<E>> decode(DynamicOps<U> ops, JsonObject input) {
                // A found registry gives a plain success holding only its getter in this stub.
                // Minecraft also attaches that registry's elements lifecycle to the result, so any
                // stability check on the decoded result sees no registry lifecycle here.
                return ops instanceof RegistryOps<U> registryOps
                        ? registryOps.<E>getter(registryKey).map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + registryKey))
                        : DataResult.error(() -> "Not a registry ops");
            }

            @Override
            public <U> DataResult<JsonObject> encode(HolderGetter<E> input, DynamicOps<U> ops, JsonObject prefix) {
                return DataResult.success(prefix);
            }
        }.forGetter(o -> null);
    }
}
