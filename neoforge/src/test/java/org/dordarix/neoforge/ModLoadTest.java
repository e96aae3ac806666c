/*
 * Checks the mod's start-up after LoadedMod.ensureLoaded(): the mod id "realscale" is loaded,
 * three worldgen registries hold the expected counts of ids in that namespace, sample ids are
 * present, and the hovercraft entity and item are registered under "hovercraft". The client class
 * must also appear among the loader's subscribers.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start: the mod loads through the stand-in loader and registers what its constructor names. */
class ModLoadTest {
    @BeforeAll
    static void load() {
        LoadedMod.ensureLoaded();
    }

    /**
     * Counts only keys in the realscale namespace, so vanilla and other mods' entries don't change
     * the totals.
     */
    private static long realscale(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("realscale")).count();
    }

    @Test
    void registersEveryTypeUnderItsId() {
        assertTrue(ModList.get().isLoaded("realscale"));
        assertEquals(20, realscale(BuiltInRegistries.DENSITY_FUNCTION_TYPE));
        assertEquals(4, realscale(BuiltInRegistries.BIOME_SOURCE));
        assertEquals(70, realscale(BuiltInRegistries.FEATURE));
        assertTrue(BuiltInRegistries.DENSITY_FUNCTION_TYPE.containsKey(id("fantasy_end_archipelago")));
        assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(id("cave_depth_habitats")));
        assertTrue(BuiltInRegistries.FEATURE.containsKey(id("cave_fossil_matrix")));
        assertEquals(RealScaleVehicles.HOVERCRAFT.get(), BuiltInRegistries.ENTITY_TYPE.get(id("hovercraft")));
        assertEquals(RealScaleVehicles.HOVERCRAFT_ITEM.get(), BuiltInRegistries.ITEM.get(id("hovercraft")));
        // Subscribers are reported as strings, so a prefix match on the class name finds the
        // client class's entries.
        assertTrue(ModLoader.subscribers().stream().anyMatch(s -> s.startsWith(RealScaleStudioClient.class.getName())));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("realscale", path);
    }
}
