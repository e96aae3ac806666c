/*
 * Registers the clipmap network payloads under protocol version "4": one client-to-server request
 * and three server-to-client payloads (height tile, surface proxy, status). Every handler defers
 * its work to the game thread with enqueueWork. The request goes to GeometryClipmapServer, and
 * client-bound payloads reach the client-package handlers only on the physical client.
 */
package org.dordarix.neoforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.dordarix.neoforge.GeometryClipmapServer;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapClientPayloads;

/**
 * Subscribed on the mod bus for mod id "realscale", so NeoForge calls registerPayloads during
 * payload registration without manual listener setup.
 */
@EventBusSubscriber(modid = "realscale", bus = EventBusSubscriber.Bus.MOD)
public final class GeometryClipmapNetwork {
    /**
     * Private constructor because the class only holds static registration code.
     */
    private GeometryClipmapNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string. Change it whenever any of these
        // payload layouts changes.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToServer(
            ClipmapRequestPayload.TYPE,
            ClipmapRequestPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                // The pattern match skips the request when the sender is not a ServerPlayer, and
                // binds the typed player for the call.
                if (context.player() instanceof ServerPlayer player) {
                    GeometryClipmapServer.request(
                        player,
                        payload.nearRenderDistanceChunks(),
                        payload.requestId()
                    );
                }
            })
        );
        // The three client-bound registrations share one pattern: decode with the payload's
        // STREAM_CODEC, enqueue, check the dist, then forward through a wrapper.
        registrar.playToClient(
            ClipmapHeightTilePayload.TYPE,
            ClipmapHeightTilePayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                // On a dedicated server this branch never runs, so clientHeight and its
                // client-package call are never resolved there.
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    clientHeight(payload);
                }
            })
        );
        registrar.playToClient(
            ClipmapSurfaceProxyPayload.TYPE,
            ClipmapSurfaceProxyPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    clientProxies(payload);
                }
            })
        );
        registrar.playToClient(
            ClipmapStatusPayload.TYPE,
            ClipmapStatusPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    clientStatus(payload);
                }
            })
        );
    }

    /**
     * These wrappers keep direct references to the client package out of the lambdas, behind the
     * dist checks above.
     */
    private static void clientHeight(ClipmapHeightTilePayload payload) {
        GeometryClipmapClientPayloads.acceptHeight(payload);
    }

    private static void clientProxies(ClipmapSurfaceProxyPayload payload) {
        GeometryClipmapClientPayloads.acceptProxies(payload);
    }

    private static void clientStatus(ClipmapStatusPayload payload) {
        GeometryClipmapClientPayloads.acceptStatus(payload);
    }
}
