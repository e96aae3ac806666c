// Stand-in for NeoForge 21.1's FML mod loading (net.neoforged.fml.ModLoader, host API); not RealScale code.
package net.neoforged.fml;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Does FML's part of starting the game: finds the mods on the class path by their
 * META-INF/neoforge.mods.toml, constructs their @Mod classes for the running dist, registers
 * their @EventBusSubscriber classes and posts the start-up events.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern VERSION = Pattern.compile("^\\s*version\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<ModContainer> LOADED = new ArrayList<>();
    private static final List<String> SUBSCRIBERS = new ArrayList<>();
    private static final Map<PackType, List<RepositorySource>> PACK_FINDERS = new EnumMap<>(PackType.class);

    private ModLoader() {}

    /** Discovers and constructs the mods for {@code dist}; start-up events follow in {@link #startup}. */
    public static synchronized List<ModContainer> load(Dist dist) {
        if (!LOADED.isEmpty()) throw new IllegalStateException("Mods are already loaded");
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModInfo> infos = new ArrayList<>();
        List<URL> tomls = new ArrayList<>();
        try {
            // Mods are found only as neoforge.mods.toml resources on the context class loader,
            // whereas NeoForge locates mod files itself, such as in the mods folder, and loads
            // them into its own module layer.
            for (Enumeration<URL> e = loader.getResources("META-INF/neoforge.mods.toml"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Only the text after the first [[mods]] header is searched and only the first
                // modId is taken, so a file declaring several mods gives one mod here, whereas
                // NeoForge parses the file as TOML and loads each [[mods]] entry.
                String mods = toml.contains("[[mods]]") ? toml.substring(toml.indexOf("[[mods]]")) : "";
                Matcher id = MOD_ID.matcher(mods);
                Matcher version = VERSION.matcher(mods);
                if (!id.find()) throw new IllegalStateException("No modId in " + url);
                infos.add(new ModInfo(id.group(1), version.find() ? version.group(1) : "0"));
                tomls.add(url);
            }
            LoadingModList.of(infos);
            for (int i = 0; i < infos.size(); i++) {
                String modId = infos.get(i).getModId();
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(modId, bus);
                ModList.get().add(container);
                // Annotations are read by loading every class file beside the toml, whereas
                // NeoForge finds @Mod and @EventBusSubscriber classes through its bytecode scan of
                // the mod file.
                List<Class<?>> classes = scan(tomls.get(i), loader);
                for (Class<?> type : classes) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(dist)) {
                        construct(type, container, dist);
                    }
                }
                for (Class<?> type : classes) {
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)) continue;
                    if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(type);
                    SUBSCRIBERS.add(type.getName() + " on the " + subscriber.bus().name().toLowerCase() + " bus");
                }
                LOADED.add(container);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Mod discovery failed", e);
        }
        return List.copyOf(LOADED);
    }

    /**
     * Posts the start-up events on every mod bus in NeoForge's order: one RegisterEvent per
     * registry, the payload registration, on a client the entity renderers and the resource pack
     * finders, then the data pack finders.
     */
    public static void startup() {
        for (Registry<?> registry : BuiltInRegistries.all()) postOnModBuses(new RegisterEvent(registry));
        postOnModBuses(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist.isClient()) {
            postOnModBuses(new EntityRenderersEvent.RegisterRenderers());
            postOnModBuses(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packFinders(PackType.CLIENT_RESOURCES)::add, true));
        }
        postOnModBuses(new AddPackFindersEvent(PackType.SERVER_DATA, packFinders(PackType.SERVER_DATA)::add, true));
    }

    /** The pack finders the mods added for {@code type} at start-up. */
    public static List<RepositorySource> packFinders(PackType type) {
        return PACK_FINDERS.computeIfAbsent(type, t -> new ArrayList<>());
    }

    public static <T extends Event> T postOnModBuses(T event) {
        for (ModContainer container : LOADED) container.getEventBus().post(event);
        return event;
    }

    /** The @EventBusSubscriber classes registered, with their bus. */
    public static List<String> subscribers() {
        return List.copyOf(SUBSCRIBERS);
    }

    public static List<ModContainer> loaded() {
        return List.copyOf(LOADED);
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> {
                if (p == IEventBus.class) return container.getEventBus();
                if (p == ModContainer.class) return container;
                if (p == Dist.class) return dist;
                throw new IllegalStateException("Unsupported @Mod constructor parameter " + p + " in " + type);
            }).toArray();
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + type.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** The classes beside a mods.toml, in a folder or a jar. */
    private static List<Class<?>> scan(URL toml, ClassLoader loader) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root;
            try {
                root = Paths.get(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith("module-info.class") || name.endsWith("package-info.class")) continue;
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load mod class " + name, e);
            }
        }
        return classes;
    }
}
