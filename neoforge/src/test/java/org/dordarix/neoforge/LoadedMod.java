package org.dordarix.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Loads the mod once per test run through the stand-in loader, as NeoForge would on a client. */
public final class LoadedMod {
    private static boolean loaded;

    /** Config files an earlier run left are deleted first, so start-up always reads the defaults. */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        Path config = Path.of("config");
        try (Stream<Path> old = Files.exists(config) ? Files.walk(config) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModLoader.load(Dist.CLIENT);
        ModLoader.startup();
        loaded = true;
    }

    private LoadedMod() {}
}
