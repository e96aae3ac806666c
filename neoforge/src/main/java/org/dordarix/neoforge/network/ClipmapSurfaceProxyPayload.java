/*
 * Carries one clipmap request's visible-surface proxies across the network, along with a dimension
 * key, a positive request ID and a center position. The compact constructor validates the fields
 * and stores an unmodifiable copy of the proxy list. The stream codec writes and reads the fields
 * in the same fixed order and checks the request ID and proxy count on both sides. Decoding
 * rebuilds each proxy through its own constructor and rethrows that constructor's
 * IllegalArgumentException as a DecoderException.
 */
package org.dordarix.neoforge.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.dordarix.neoforge.client.clipmap.VisibleSurfaceProxy;

public record ClipmapSurfaceProxyPayload(
    String dimensionKey,
    long requestId,
    long centerX,
    long centerZ,
    List<VisibleSurfaceProxy> proxies
) implements CustomPacketPayload {
    /**
     * Limit checked at construction, encode and decode; each proxy takes at least 25 bytes (six
     * 4-byte fields plus a varint), so 4096 proxies need at least 102,400 bytes.
     */
    public static final int MAX_PROXIES = 4096;
    private static final int MAX_DIMENSION_KEY_LENGTH = 256;

    public static final Type<ClipmapSurfaceProxyPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("realscale", "clipmap_surface_proxies"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClipmapSurfaceProxyPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ClipmapSurfaceProxyPayload decode(RegistryFriendlyByteBuf buffer) {
                String dimension = buffer.readUtf(MAX_DIMENSION_KEY_LENGTH);
                long requestId = buffer.readLong();
                // Rejecting the ID here makes a bad value fail as a decoder error before the
                // remaining fields are read.
                if (requestId <= 0L) {
                    throw new DecoderException("Invalid clipmap request ID");
                }
                long centerX = buffer.readLong();
                long centerZ = buffer.readLong();
                int count = buffer.readVarInt();
                // Checking the count before sizing the ArrayList keeps a large declared count from
                // allocating anything before proxy data is actually present.
                if (count < 0 || count > MAX_PROXIES) {
                    throw new DecoderException("Invalid clipmap proxy count: " + count);
                }
                List<VisibleSurfaceProxy> values = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    int x = buffer.readInt();
                    int y = buffer.readInt();
                    int z = buffer.readInt();
                    float radius = buffer.readFloat();
                    float height = buffer.readFloat();
                    int rgb = buffer.readInt();
                    int type = buffer.readVarInt();
                    // Only the proxy constructor's validation failure is converted, so the packet
                    // fails as a decode error naming the bad proxy.
                    try {
                        values.add(new VisibleSurfaceProxy(x, y, z, radius, height, rgb, type));
                    } catch (IllegalArgumentException invalid) {
                        throw new DecoderException("Invalid visible-surface proxy", invalid);
                    }
                }
                return new ClipmapSurfaceProxyPayload(dimension, requestId, centerX, centerZ, values);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ClipmapSurfaceProxyPayload value) {
                // Both checks run before any byte is written, so a rejected payload leaves the
                // buffer untouched.
                if (value.requestId() <= 0L) {
                    throw new EncoderException("Invalid clipmap request ID");
                }
                if (value.proxies().size() > MAX_PROXIES) {
                    throw new EncoderException("Too many clipmap surface proxies");
                }
                buffer.writeUtf(value.dimensionKey(), MAX_DIMENSION_KEY_LENGTH);
                buffer.writeLong(value.requestId());
                buffer.writeLong(value.centerX());
                buffer.writeLong(value.centerZ());
                // The count and the per-proxy field order must match decode exactly, or every
                // later field is misread.
                buffer.writeVarInt(value.proxies().size());
                for (VisibleSurfaceProxy proxy : value.proxies()) {
                    buffer.writeInt(proxy.x());
                    buffer.writeInt(proxy.y());
                    buffer.writeInt(proxy.z());
                    buffer.writeFloat(proxy.radius());
                    buffer.writeFloat(proxy.height());
                    buffer.writeInt(proxy.rgb());
                    buffer.writeVarInt(proxy.type());
                }
            }
        };

    public ClipmapSurfaceProxyPayload {
        if (requestId <= 0L) {
            throw new IllegalArgumentException("Clipmap request ID must be positive");
        }
        if (dimensionKey == null || dimensionKey.isBlank() || dimensionKey.length() > MAX_DIMENSION_KEY_LENGTH) {
            throw new IllegalArgumentException("Invalid clipmap dimension key");
        }
        // List.copyOf rejects a null list or null elements and returns an unmodifiable list, and
        // the size limit is checked on that copy.
        proxies = List.copyOf(proxies);
        if (proxies.size() > MAX_PROXIES) {
            throw new IllegalArgumentException("Too many clipmap surface proxies");
        }
    }

    /**
     * Returns the shared TYPE so the payload resolves to the same registered ID.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
