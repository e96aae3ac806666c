/*
 * Reads every JSON rule file bundled under the realscale/biome_modifiers folder of the realscale
 * mod and registers its placed features with Fabric API. Only add_features rules are handled. Each
 * rule's biome selectors become a predicate that Fabric evaluates per biome, and each listed
 * feature is added at the rule's generation step. Unsupported rules, feature tags or a read
 * failure throw IllegalStateException and stop registration.
 */
package org.dordarix.neoforge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.GenerationStep;

/** Mirrors the NeoForge additive biome-modifier rules on Fabric API. */
final class FabricBiomeModifiers {
    /**
     * Lets a rule write either a single string or an array of strings, e.g. "biomes":
     * "minecraft:plains" or ["a", "b"], and returns both as a list.
     */
    private static List<String> values(JsonElement value) {
        if (value.isJsonPrimitive()) return List.of(value.getAsString());
        List<String> out = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) out.add(e.getAsString());
        return out;
    }

    static void register() {
        ModContainer mod = FabricLoader.getInstance().getModContainer("realscale").orElseThrow();
        Path folder = mod.findPath("realscale/biome_modifiers").orElseThrow();
        int count = 0;
        try (var files = Files.list(folder)) {
            // Sorting fixes registration order regardless of how the file system lists the folder.
            for (Path path : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                try (var reader = Files.newBufferedReader(path)) {
                    JsonObject rule = JsonParser.parseReader(reader).getAsJsonObject();
                    // Any namespace is accepted as long as the type ends in ":add_features".
                    if (!rule.get("type").getAsString().endsWith(":add_features"))
                        throw new IllegalStateException("Unsupported biome modifier " + path);
                    List<String> selectors = values(rule.get("biomes"));
                    List<String> features = values(rule.get("features"));
                    GenerationStep.Decoration step = GenerationStep.Decoration
                            .valueOf(rule.get("step").getAsString().toUpperCase(Locale.ROOT));
                    for (String feature : features) {
                        // Each entry must be one placed-feature id, because feature tags are
                        // rejected here.
                        if (feature.startsWith("#")) throw new IllegalStateException("Unsupported feature tag " + feature);
                        BiomeModifications.addFeature(context -> {
                            for (String selector : selectors) {
                                if (selector.startsWith("#")) {
                                    // Selectors are ORed: a "#" prefix tests a biome tag,
                                    // otherwise the exact biome id, so ["#minecraft:is_forest",
                                    // "minecraft:plains"] matches forests or plains.
                                    if (context.hasTag(TagKey.create(Registries.BIOME, Identifier.parse(selector.substring(1))))) return true;
                                } else if (context.getBiomeKey().identifier().equals(Identifier.parse(selector))) return true;
                            }
                            return false;
                        }, step, ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(feature)));
                    }
                    // Counts rule files, not individual features.
                    count++;
                }
            }
        } catch (IOException e) { throw new IllegalStateException("Failed to read RealScale biome rules", e); }
        System.out.println("REALSCALE_FABRIC_BIOME_RULES " + count);
    }
}
