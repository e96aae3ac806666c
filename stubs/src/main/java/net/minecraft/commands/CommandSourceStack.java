// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack (host API); not RealScale code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.function.Supplier;

/** Who runs a command, and where its replies go. */
public class CommandSourceStack {
    private final CommandSource source;

    public CommandSourceStack(CommandSource source) {
        this.source = source;
    }

    /** Replies to the caller; {@code broadcastToAdmins} would also tell operators, who do not exist here. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }
}
