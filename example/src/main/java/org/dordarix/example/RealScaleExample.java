/*
 * Boots the client-side mod loader, prints plain-text reports of what the mod added, then hands
 * control to an interactive command loop. Every report reads global state (registries, event
 * subscribers, pack finders, payload types, renderers and mod extensions) after ModLoader.load and
 * ModLoader.startup have run. The command dispatcher is built locally and filled by posting a
 * registration event on the shared bus. The same dispatcher is then used both for the command
 * listing and for every console line.
 */
package org.dordarix.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Does NeoForge's part of starting the game with RealScale on a client, through the stand-in host:
 * loads the mod, posts the start-up events, prints what the mod registered, then runs
 * server-console commands read from standard input until end of input.
 */
public final class RealScaleExample {
    public static void main(String[] args) throws IOException {
        ModLoader.load(Dist.CLIENT);
        ModLoader.startup();
        for (Registry<?> registry : BuiltInRegistries.all()) {
            // Counts only keys in the "realscale" namespace. Registries with no such keys are
            // skipped, so each non-empty registry's key set is streamed twice: once to count and
            // once to print.
            long count = registry.keySet().stream().filter(id -> id.getNamespace().equals("realscale")).count();
            if (count == 0) continue;
            System.out.println(registry.key().location() + " (" + count + " realscale entries):");
            registry.keySet().stream().filter(id -> id.getNamespace().equals("realscale"))
                    .forEach(id -> System.out.println("  " + id));
        }
        System.out.println("Event subscribers:");
        ModLoader.subscribers().forEach(s -> System.out.println("  " + s));
        for (PackType type : PackType.values()) {
            System.out.println("Packs (" + type + "):");
            for (RepositorySource finder : ModLoader.packFinders(type)) {
                // Each finder pushes its packs into this callback. Packs whose source adds them
                // automatically get the "(selected by default)" suffix.
                finder.loadPacks(pack -> System.out.println("  " + pack.getId()
                        + (pack.getPackSource().shouldAddAutomatically() ? " (selected by default)" : "")));
            }
        }
        System.out.println("Payload types to the server: " + NetworkRegistry.registeredTypes(true));
        System.out.println("Payload types to the client: " + NetworkRegistry.registeredTypes(false));
        System.out.println("Entity renderers:");
        EntityRenderers.createEntityRenderers(null).forEach((type, renderer) -> System.out.println("  "
                + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " -> " + renderer.getClass().getSimpleName()));
        for (ModContainer mod : ModLoader.loaded()) {
            // Only mods that expose a config screen factory print a line. The screen is built with
            // null as its second argument just to read its title.
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> System.out.println(
                    "Config screen of " + mod.getModId() + ": " + factory.createScreen(mod, null).getTitle().getString()));
        }

        Commands commands = new Commands();
        // Listeners add their commands to this dispatcher, so the root's children listed below are
        // exactly what they registered.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED));
        System.out.println("Commands:");
        commands.getDispatcher().getRoot().getChildren().forEach(c -> System.out.println("  /" + c.getName()));
        // Each feedback message from a command goes to standard output as a plain string.
        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()));
        System.out.println("Type a server command (without /), end of input to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine returns null at end of input, which ends the loop and with it main.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                // A leading slash is stripped, so "/x" and "x" dispatch identically. Syntax errors
                // are printed and the loop goes on to the next line.
                commands.getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private RealScaleExample() {}
}
