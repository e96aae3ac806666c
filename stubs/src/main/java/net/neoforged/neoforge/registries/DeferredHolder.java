// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredHolder (host API); not RealScale code.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.function.Supplier;

/** An entry that a DeferredRegister adds; it resolves once its registry's RegisterEvent ran. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() { return key; }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // The registry and value are looked up again on every call. NeoForge instead binds the
        // holder once and caches it.
        Registry<R> registry = (Registry<R>) BuiltInRegistries.all().stream()
                .filter(r -> r.key().location().equals(key.registry())).findFirst().orElseThrow();
        R value = registry.get(key.location());
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) value;
    }

    @Override
    public R value() { return get(); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
}
