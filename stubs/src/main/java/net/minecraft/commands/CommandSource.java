// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSource (host API); not RealScale code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's replies go: the server console, a player's chat. */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
