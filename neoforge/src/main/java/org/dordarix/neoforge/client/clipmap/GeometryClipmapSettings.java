package org.dordarix.neoforge.client.clipmap;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client's clipmap switch, kept in config/realscale-geometry-clipmap.json so it survives
 * restarts. Off until switched on: a missing, unreadable or malformed file reads as off. The file
 * is read once, on first use.
 */
public final class GeometryClipmapSettings {
    private static final Path CONFIG = Path.of("config", "realscale-geometry-clipmap.json");
    private static final Gson JSON = new Gson();
    /** Null until the file has been read. */
    private static Boolean enabled;

    private record Stored(boolean enabled) {}

    private GeometryClipmapSettings() {}

    public static synchronized boolean isEnabled() {
        if (enabled == null) enabled = read();
        return enabled;
    }

    /** Saves first, so a value that cannot be saved is never applied: that throws IllegalStateException. */
    public static synchronized void setEnabled(boolean value) {
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, JSON.toJson(new Stored(value)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot save " + CONFIG, ex);
        }
        enabled = value;
    }

    private static boolean read() {
        try {
            if (!Files.exists(CONFIG)) return false;
            Stored stored = JSON.fromJson(Files.readString(CONFIG, StandardCharsets.UTF_8), Stored.class);
            // Gson returns null for an empty file.
            return stored != null && stored.enabled();
        } catch (IOException | RuntimeException e) {
            System.err.println("[RealScale Geometry Clipmap] Could not read " + CONFIG
                    + "; the clipmap stays off: " + e.getClass().getSimpleName());
            return false;
        }
    }
}
