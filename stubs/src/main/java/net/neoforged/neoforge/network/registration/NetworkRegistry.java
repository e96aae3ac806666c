// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry (host API); not RealScale code.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The registered play payloads, by direction. Stand-in: it also carries a payload across the
 * in-process connection, always serialized, and runs the handler on the receiver's main thread.
 */
public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String version) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /** The ids of the payload types registered for one direction. */
    public static java.util.Set<ResourceLocation> registeredTypes(boolean toServer) {
        return java.util.Set.copyOf((toServer ? TO_SERVER : TO_CLIENT).keySet());
    }

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        if ((toServer ? TO_SERVER : TO_CLIENT).putIfAbsent(type.id(), new Entry<>(codec, handler, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /**
     * Encodes {@code payload} with its registered codec into a Netty buffer, decodes it, and hands
     * the copy to the receiving side's handler on {@code mainThread} (none: no one receives it).
     * Unregistered types throw.
     */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, boolean toServer, Executor mainThread, Player player) {
        ResourceLocation id = payload.type().id();
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) (toServer ? TO_SERVER : TO_CLIENT).get(id);
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + (toServer ? "server" : "client") + "!");
        }
        ByteBuf bytes = Unpooled.buffer();
        CustomPacketPayload received;
        try {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY);
            entry.codec().encode(buffer, payload);
            received = entry.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new DecoderException("Payload " + id + " was larger than expected, found " + buffer.readableBytes() + " bytes extra");
            }
        } finally {
            bytes.release();
        }
        if (mainThread == null) return;
        IPayloadContext context = new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, mainThread).exceptionally(failure -> {
                    System.err.println("Failed to process a synchronized task of the payload " + id + ": " + failure);
                    return null;
                });
            }

            @Override
            public Player player() {
                return player;
            }
        };
        mainThread.execute(() -> entry.handler().handle(received, context));
    }
}
