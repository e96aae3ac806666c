// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.RegisterEvent (host API); not RealScale code.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.function.Consumer;

/** Posted on each mod bus once per registry; entries for other registries are ignored. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        // The stub writes straight into the registry it was given and never unfreezes it, while
        // NeoForge posts this event while the registry still accepts entries.
        if (!key.equals(registry.key())) return;
        MappedRegistry<T> target = (MappedRegistry<T>) registry;
        consumer.accept((id, value) -> target.register(ResourceKey.create(key, id), value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);

        default void register(ResourceKey<T> key, T value) { register(key.location(), value); }
    }
}
