// Stand-in for Minecraft 1.21.1's net.minecraft.resources.RegistryDataLoader (host API); not RealScale code.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The game's worldgen data loading. Stand-in: {@link #load()} builds the biome registry from the
 * vanilla biomes (1.21.1 climate values) and every {@code data/<ns>/worldgen/biome/<path>.json}
 * on the class path, as loading the world's data packs would.
 */
public final class RegistryDataLoader {
    private static final Pattern BIOME_FILE = Pattern.compile("data/([a-z0-9_.-]+)/worldgen/biome/([a-z0-9_./-]+)\\.json");
    /** id temperature downfall [dry]: the vanilla 1.21.1 biome climates. */
    private static final String VANILLA_BIOMES = """
            the_void 0.5 0.5 dry, plains 0.8 0.4, sunflower_plains 0.8 0.4, snowy_plains 0 0.5, ice_spikes 0 0.5,
            desert 2 0 dry, swamp 0.8 0.9, mangrove_swamp 0.8 0.9, forest 0.7 0.8, flower_forest 0.7 0.8,
            birch_forest 0.6 0.6, dark_forest 0.7 0.8, old_growth_birch_forest 0.6 0.6, old_growth_pine_taiga 0.3 0.8,
            old_growth_spruce_taiga 0.25 0.8, taiga 0.25 0.8, snowy_taiga -0.5 0.4, savanna 2 0 dry,
            savanna_plateau 2 0 dry, windswept_hills 0.2 0.3, windswept_gravelly_hills 0.2 0.3, windswept_forest 0.2 0.3,
            windswept_savanna 2 0 dry, jungle 0.95 0.9, sparse_jungle 0.95 0.8, bamboo_jungle 0.95 0.9, badlands 2 0 dry,
            eroded_badlands 2 0 dry, wooded_badlands 2 0 dry, meadow 0.5 0.8, cherry_grove 0.5 0.8, grove -0.2 0.8,
            snowy_slopes -0.3 0.9, frozen_peaks -0.7 0.9, jagged_peaks -0.7 0.9, stony_peaks 1 0.3, river 0.5 0.5,
            frozen_river 0 0.5, beach 0.8 0.4, snowy_beach 0.05 0.3, stony_shore 0.2 0.3, warm_ocean 0.5 0.5,
            lukewarm_ocean 0.5 0.5, deep_lukewarm_ocean 0.5 0.5, ocean 0.5 0.5, deep_ocean 0.5 0.5, cold_ocean 0.5 0.5,
            deep_cold_ocean 0.5 0.5, frozen_ocean 0 0.5, deep_frozen_ocean 0.5 0.5, mushroom_fields 0.9 1,
            dripstone_caves 0.8 0.4, lush_caves 0.5 0.5, deep_dark 0.8 0.4, nether_wastes 2 0 dry, warped_forest 2 0 dry,
            crimson_forest 2 0 dry, soul_sand_valley 2 0 dry, basalt_deltas 2 0 dry, the_end 0.5 0.5 dry,
            end_highlands 0.5 0.5 dry, end_midlands 0.5 0.5 dry, small_end_islands 0.5 0.5 dry, end_barrens 0.5 0.5 dry
            """;

    private RegistryDataLoader() {}

    public static RegistryAccess.Frozen load() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (String entry : VANILLA_BIOMES.split(",")) {
            String[] f = entry.trim().split(" ");
            // Vanilla biomes get only precipitation, temperature and downfall in this stub. The
            // game's biomes also carry special effects, mob spawn settings and generation
            // settings.
            biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(f[0])),
                    new Biome.BiomeBuilder().hasPrecipitation(f.length < 4).temperature(Float.parseFloat(f[1]))
                            .downfall(Float.parseFloat(f[2])).build());
        }
        // The registry access is empty, so every registry lookup made through these ops while
        // decoding finds nothing. The game's loader gives biome files the other worldgen
        // registries to look up.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(List.of()));
        dataFiles().forEach((id, url) -> {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                Biome biome = Biome.DIRECT_CODEC.parse(ops, JsonParser.parseReader(reader))
                        .getOrThrow(message -> new IllegalStateException("Biome " + id + ": " + message));
                // A data file whose id matches a vanilla biome, such as minecraft:plains, is
                // registered again under the same key after the built-in entry. A data pack in the
                // game would replace the vanilla biome instead.
                biomes.register(ResourceKey.create(Registries.BIOME, id), biome);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The result holds only the biome registry. The game's loader returns every worldgen
        // registry it loads.
        return new RegistryAccess.ImmutableRegistryAccess(List.of(biomes));
    }

    /** Every biome file under a {@code data} folder of the class path, by id. */
    private static Map<ResourceLocation, URL> dataFiles() {
        // Files are ordered by ResourceLocation.compareTo, and when two class path roots hold the
        // same id, the later root wins. In the game, data pack order decides which file wins.
        Map<ResourceLocation, URL> files = new TreeMap<>();
        try {
            for (Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("data"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().forEach(e -> add(files, e.getName(), () -> new URL("jar:" + connection.getJarFileURL() + "!/" + e.getName())));
                    }
                } else {
                    Path data = Paths.get(root.toURI());
                    try (Stream<Path> walk = Files.walk(data)) {
                        walk.forEach(p -> add(files, "data/" + data.relativize(p).toString().replace('\\', '/'), () -> p.toUri().toURL()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private interface UrlSupplier { URL get() throws IOException; }

    private static void add(Map<ResourceLocation, URL> files, String name, UrlSupplier url) {
        Matcher m = BIOME_FILE.matcher(name);
        if (!m.matches()) return;
        try {
            files.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), url.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
