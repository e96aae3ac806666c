// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext (host API); not RealScale code.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

/** What a payload handler knows about the payload it received. */
public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sending player on the server; the local player on the client. */
    Player player();
}
