// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerStoppingEvent (host API); not RealScale code.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the server begins to stop. */
public class ServerStoppingEvent extends Event {
    public ServerStoppingEvent(MinecraftServer server) {}
}
