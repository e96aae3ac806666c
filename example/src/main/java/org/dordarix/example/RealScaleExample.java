package org.dordarix.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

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
            long count = registry.keySet().stream().filter(id -> id.getNamespace().equals("realscale")).count();
            if (count == 0) continue;
            System.out.println(registry.key().location() + " (" + count + " realscale entries):");
            registry.keySet().stream().filter(id -> id.getNamespace().equals("realscale"))
                    .forEach(id -> System.out.println("  " + id));
        }
        System.out.println("Event subscribers:");
        ModLoader.subscribers().forEach(s -> System.out.println("  " + s));

        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED));
        System.out.println("Commands:");
        commands.getDispatcher().getRoot().getChildren().forEach(c -> System.out.println("  /" + c.getName()));
        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()));
        System.out.println("Type a server command (without /), end of input to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                commands.getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private RealScaleExample() {}
}
