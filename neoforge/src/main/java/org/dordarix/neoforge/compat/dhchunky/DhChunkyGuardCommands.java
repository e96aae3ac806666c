/*
 * Registers the dhchunkyguard command with status and advice subcommands, which reply with the
 * text built by ChunkyBridgeMetrics.
 */
package org.dordarix.neoforge.compat.dhchunky;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DhChunkyGuardCommands {
    private DhChunkyGuardCommands() {}

    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("dhchunkyguard")
                .then(Commands.literal("status").executes(context -> {
                    // The supplier builds the text when the reply is sent. Passing false keeps the
                    // reply from being broadcast to other operators, and returning 1 reports
                    // success.
                    context.getSource().sendSuccess(() -> Component.literal(ChunkyBridgeMetrics.status()), false);
                    return 1;
                }))
                .then(Commands.literal("advice").executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(ChunkyBridgeMetrics.advice()), false);
                    return 1;
                })));
    }
}
