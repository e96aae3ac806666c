/*
 * Registers the mod's bundled structure data packs and decides which start enabled, based on the
 * JSON file config/realscale-terrain-lab.json resolved against the working directory. register
 * runs only for server data and adds every pack on each call. The settings read by readSelection
 * and urbanDistrictsEnabled, which each open the file separately, only choose whether a pack is a
 * default or an optional built-in one.
 */
package org.dordarix.neoforge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class RealScaleStructurePacks {
    private static final String MODID = "realscale";
    private static final Path DRAFT = Path.of("config", "realscale-terrain-lab.json");
    /**
     * The false flag means packs from this source are not enabled automatically, while they keep
     * the built-in label decoration.
     */
    static final PackSource OPTIONAL_BUILT_IN = PackSource.create(PackSource.BUILT_IN::decorate, false);

    /**
     * Densities are multipliers that match the pack ids. 0 means no density pack of that group is
     * selected.
     */
    record Selection(int overworld, int otherDimensions, boolean architectureEnabled) {
        Selection {
            if (!validOverworld(overworld) || !validDimensions(otherDimensions)) {
                throw new IllegalArgumentException("Unknown structure density");
            }
        }
    }

    static boolean validOverworld(int density) {
        // 0 is accepted, but no pack is registered for it, so it leaves every overworld density
        // pack optional.
        return density == 0 || density == 2 || density == 3 || density == 4 || density == 6;
    }

    static boolean validDimensions(int density) {
        return density == 0 || density == 2 || density == 3;
    }

    static Selection readSelection() {
        if (!Files.isRegularFile(DRAFT)) {
            // Without the file the defaults are overworld 4x, Nether and End 2x, and architecture
            // on.
            return new Selection(4, 2, true);
        }
        try (BufferedReader reader = Files.newBufferedReader(DRAFT, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Each missing key takes its default separately. A key holding a non-number throws and
            // lands in the catch below.
            int overworld = root.has("structureDensity") ? root.get("structureDensity").getAsInt() : 4;
            int dimensions = root.has("dimensionStructureDensity") ? root.get("dimensionStructureDensity").getAsInt() : 2;
            boolean architectureEnabled = !root.has("architectureStructuresEnabled")
                    || root.get("architectureStructuresEnabled").getAsBoolean();
            if (validOverworld(overworld) && validDimensions(dimensions)) {
                return new Selection(overworld, dimensions, architectureEnabled);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[RealScale] Invalid structure density config; falling back to vanilla placements: " + e);
            return new Selection(0, 0, false);
        }
        System.err.println("[RealScale] Unsupported structure density value; falling back to vanilla placements.");
        return new Selection(0, 0, false);
    }

    static boolean urbanDistrictsEnabled() {
        if (!Files.isRegularFile(DRAFT)) {
            return false;
        }
        try (BufferedReader reader = Files.newBufferedReader(DRAFT, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Urban districts stay off when the file or key is missing and when reading fails.
            return root.has("urbanDistrictsEnabled")
                    && root.get("urbanDistrictsEnabled").getAsBoolean();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static void register(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        Selection current = readSelection();
        // Only the pack whose ratio equals the configured density becomes a default. For example,
        // density 3 makes overworld_3 default and leaves 2, 4 and 6 optional.
        for (int ratio : new int[] {2, 3, 4, 6}) {
            registerOne(event, "overworld_" + ratio, "RealScale | Overworld Structures " + ratio + "x", current.overworld() == ratio);
        }
        for (int ratio : new int[] {2, 3}) {
            registerOne(event, "dimensions_" + ratio, "RealScale | Nether + End Structures " + ratio + "x", current.otherDimensions() == ratio);
        }
        registerOne(event, "architecture_pilot", "RealScale | Architecture Library (100 Structures)",
                current.architectureEnabled());
        registerOne(event, "urban_districts", "RealScale | Modern Cities (4 High-Rise Districts)",
                urbanDistrictsEnabled());
    }

    private static void registerOne(
            AddPackFindersEvent event,
            String id,
            String displayName,
            boolean selectedDefault
    ) {
        // The pack id maps to resourcepacks/realscale_structures_<id> under the mod's namespace.
        // Packs are not forced active and are placed at the top of the list.
        event.addPackFinders(
                ResourceLocation.fromNamespaceAndPath(MODID, "resourcepacks/" + MODID + "_structures_" + id),
                PackType.SERVER_DATA,
                Component.literal(displayName),
                selectedDefault ? PackSource.DEFAULT : OPTIONAL_BUILT_IN,
                false,
                Pack.Position.TOP
        );
    }

    private RealScaleStructurePacks() {
    }
}
