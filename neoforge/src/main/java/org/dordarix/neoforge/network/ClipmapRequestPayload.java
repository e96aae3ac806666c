/*
 * Defines the client's clipmap request packet, which carries a near render distance of 2 to 64
 * chunks and a positive request ID. The same rules are enforced in the constructor, decode and
 * encode, so a bad value is rejected whichever side builds or reads it.
 */
package org.dordarix.neoforge.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client request for a clipmap snapshot. The client also sends its near
 * render distance in chunks.
 */
public record ClipmapRequestPayload(
    int nearRenderDistanceChunks,
    long requestId
) implements CustomPacketPayload {
    public static final Type<ClipmapRequestPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("realscale", "clipmap_request")
    );

    /**
     * Wire layout is a var-int distance followed by an eight-byte request ID, and decode reads
     * them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClipmapRequestPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ClipmapRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                int renderDistance = buffer.readVarInt();
                long requestId = buffer.readLong();
                // Checks before constructing, so bad input surfaces as a DecoderException rather
                // than the constructor's IllegalArgumentException.
                if (
                    renderDistance < 2 ||
                        renderDistance > 64 ||
                        requestId <= 0L
                ) {
                    throw new DecoderException("Invalid RealScale clipmap request");
                }
                return new ClipmapRequestPayload(renderDistance, requestId);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ClipmapRequestPayload value) {
                // Rejecting here stops an out-of-range value from being written, reporting it as
                // an EncoderException.
                if (
                    value.nearRenderDistanceChunks() < 2 ||
                    value.nearRenderDistanceChunks() > 64 ||
                    value.requestId() <= 0L
                ) {
                    throw new EncoderException("Invalid RealScale clipmap request");
                }
                buffer.writeVarInt(value.nearRenderDistanceChunks());
                buffer.writeLong(value.requestId());
            }
        };

    /**
     * The message includes the rejected distance; a request ID of 0 or below fails with its own
     * message.
     */
    public ClipmapRequestPayload {
        if (
            nearRenderDistanceChunks < 2 ||
                nearRenderDistanceChunks > 64
        ) {
            throw new IllegalArgumentException(
                "Invalid RealScale clipmap render distance: " +
                    nearRenderDistanceChunks
            );
        }
        if (requestId <= 0L) {
            throw new IllegalArgumentException("Clipmap request ID must be positive");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
