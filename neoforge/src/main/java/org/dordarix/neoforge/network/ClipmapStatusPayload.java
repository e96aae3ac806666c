/*
 * Defines the server's clipmap status packet: dimension, the request ID it answers, a state code,
 * level progress, queue depth and free-text detail. One validate method holds every rule. The
 * constructor runs it directly, while decode reaches it through the constructor and turns failures
 * into DecoderException. Encode reruns it and reports failures as EncoderException.
 */
package org.dordarix.neoforge.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-to-client clipmap diagnostic and progress packet. Every field is
 * explicitly validated so malformed remote input cannot allocate excessive
 * strings or encode impossible progress.
 */
public record ClipmapStatusPayload(
    String dimensionKey,
    long requestId,
    int state,
    int completedLevels,
    int totalLevels,
    int queueDepth,
    String detail
) implements CustomPacketPayload {
    /**
     * The state codes form the contiguous range 0–7, and validate accepts exactly that range by
     * comparing against REQUEST_ACCEPTED and STALLED. A new code must fit inside those bounds or
     * move them.
     */
    public static final int REQUEST_ACCEPTED = 0;
    public static final int UNSUPPORTED_WORLD = 1;
    public static final int QUEUED = 2;
    public static final int SAMPLING = 3;
    public static final int SNAPSHOT_SENT = 4;
    public static final int BUSY = 5;
    public static final int FAILED = 6;
    public static final int STALLED = 7;

    /**
     * Progress is always reported out of this fixed count; any other totalLevels is rejected.
     */
    public static final int LEVEL_COUNT = 6;

    /**
     * Serves as both the readUtf/writeUtf limit and the length check in validate, for the
     * dimension key and the detail alike.
     */
    private static final int MAX_TEXT_LENGTH = 256;

    public static final Type<ClipmapStatusPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("realscale", "clipmap_status")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClipmapStatusPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ClipmapStatusPayload decode(RegistryFriendlyByteBuf buffer) {
                // Both strings are read under the length cap before any validation runs.
                String dimensionKey = buffer.readUtf(MAX_TEXT_LENGTH);
                long requestId = buffer.readLong();
                int state = buffer.readVarInt();
                int completedLevels = buffer.readVarInt();
                int totalLevels = buffer.readVarInt();
                int queueDepth = buffer.readVarInt();
                String detail = buffer.readUtf(MAX_TEXT_LENGTH);
                // The whole frame is read before the constructor validates it, so failure comes
                // after all fields are consumed.
                try {
                    return new ClipmapStatusPayload(
                        dimensionKey,
                        requestId,
                        state,
                        completedLevels,
                        totalLevels,
                        queueDepth,
                        detail
                    );
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid RealScale clipmap status", invalid);
                }
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ClipmapStatusPayload value) {
                // Rechecking here makes a failure surface as an EncoderException with the original
                // cause attached.
                try {
                    validate(
                        value.dimensionKey(),
                        value.requestId(),
                        value.state(),
                        value.completedLevels(),
                        value.totalLevels(),
                        value.queueDepth(),
                        value.detail()
                    );
                } catch (IllegalArgumentException invalid) {
                    throw new EncoderException("Invalid RealScale clipmap status", invalid);
                }
                buffer.writeUtf(value.dimensionKey(), MAX_TEXT_LENGTH);
                buffer.writeLong(value.requestId());
                buffer.writeVarInt(value.state());
                buffer.writeVarInt(value.completedLevels());
                buffer.writeVarInt(value.totalLevels());
                buffer.writeVarInt(value.queueDepth());
                buffer.writeUtf(value.detail(), MAX_TEXT_LENGTH);
            }
        };

    public ClipmapStatusPayload {
        validate(
            dimensionKey,
            requestId,
            state,
            completedLevels,
            totalLevels,
            queueDepth,
            detail
        );
    }

    private static void validate(
        String dimensionKey,
        long requestId,
        int state,
        int completedLevels,
        int totalLevels,
        int queueDepth,
        String detail
    ) {
        if (dimensionKey == null ||
            dimensionKey.isBlank() ||
            dimensionKey.length() > MAX_TEXT_LENGTH
        ) {
            throw new IllegalArgumentException("Invalid clipmap status dimension");
        }
        if (requestId <= 0L) {
            throw new IllegalArgumentException("Invalid clipmap status request ID");
        }
        if (state < REQUEST_ACCEPTED || state > STALLED) {
            throw new IllegalArgumentException("Unknown clipmap status state: " + state);
        }
        // Example: totalLevels 6 with completedLevels 6 passes; completedLevels 7, or totalLevels
        // 5, fails.
        if (
            totalLevels != LEVEL_COUNT ||
            completedLevels < 0 ||
            completedLevels > totalLevels
        ) {
            throw new IllegalArgumentException("Invalid clipmap status progress");
        }
        if (queueDepth < 0 || queueDepth > 1024) {
            throw new IllegalArgumentException("Invalid clipmap queue depth");
        }
        // Unlike the dimension key, detail may be empty or blank; it only has to be non-null and
        // within 256 characters.
        if (detail == null || detail.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Invalid clipmap status detail");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
