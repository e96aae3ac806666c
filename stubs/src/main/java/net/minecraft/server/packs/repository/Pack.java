// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.Pack (host API); not RealScale code.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** A pack a repository offers, with the metadata read from its pack.mcmeta. */
public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);
    private final PackLocationInfo location;
    private final PackSelectionConfig selectionConfig;

    /**
     * The description argument is dropped here, while Minecraft's Pack keeps it in the pack's
     * metadata.
     */
    private Pack(PackLocationInfo location, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's pack.mcmeta; null (with a warning) if it is missing or unreadable. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        // This stub ignores the type; Minecraft uses it to check the pack format's compatibility.
        IoSupplier<InputStream> meta = resources.openPrimary(location).getRootResource("pack.mcmeta");
        if (meta == null) {
            LOGGER.warn("Missing metadata in pack {}", location.id());
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
            JsonObject pack = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            // A description that is not a plain string throws here and gives null; Minecraft reads
            // it as a text component.
            return new Pack(location, Component.literal(pack.get("description").getAsString()), config);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public String getId() { return location.id(); }

    public Component getTitle() { return location.title(); }

    public PackSource getPackSource() { return location.source(); }

    public boolean isRequired() { return selectionConfig.required(); }

    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public enum Position {
        TOP
    }
}
