package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** The start: the mod loads through the stand-in loader and registers what its constructor names. */
class ModLoadTest {
    @BeforeAll
    static void load() {
        LoadedMod.ensureLoaded();
    }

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
        assertTrue(ModLoader.subscribers().stream().anyMatch(s -> s.startsWith(RealScaleStudioClient.class.getName())));
    }

    @Test
    void secondEntryUnderOneIdIsRefused() {
        assertThrows(IllegalStateException.class, () -> Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                id("strata"), StrataDensity.MAP_CODEC));
    }

    @Test
    void guardCommandRepliesToTheConsole() throws CommandSyntaxException {
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED));
        List<String> replies = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(message -> replies.add(message.getString()));
        assertEquals(1, commands.getDispatcher().execute("dhchunkyguard status", console));
        assertEquals(1, commands.getDispatcher().execute("dhchunkyguard advice", console));
        assertEquals(2, replies.size());
        assertThrows(CommandSyntaxException.class, () -> commands.getDispatcher().execute("dhchunkyguard", console));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("realscale", path);
    }
}
