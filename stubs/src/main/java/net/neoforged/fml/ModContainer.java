// Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer (host API); not RealScale code.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** One loaded mod: its id, its own event bus and the extension points it offers. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        registerExtensionPoint(point, (Supplier<T>) () -> extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> java.util.Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        // A supplier that returns null makes Optional.of throw here, where NeoForge gives an empty
        // Optional.
        return supplier == null ? java.util.Optional.empty() : java.util.Optional.of((T) supplier.get());
    }
}
