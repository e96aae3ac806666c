/*
 * Carries one square height grid for a clipmap level from server to client. Alongside the grid it
 * sends the request ID it answers, the level index, cell spacing, world origin and height range.
 * The grid holds (gridCells + 1)² samples in row-major order, one per cell corner. A single
 * validate method guards the canonical constructor, decode and encode, so neither an instance nor
 * a wire frame can carry out-of-range fields. Heights are cloned into and out of the record, and
 * the copy methods write straight into caller buffers.
 */
package org.dordarix.neoforge.network;

import java.nio.ShortBuffer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClipmapHeightTilePayload(
    String dimensionKey,
    long requestId,
    int nearRenderDistanceChunks,
    int gridCells,
    int levelIndex,
    int cellSpacingBlocks,
    long originX,
    long originZ,
    int minHeight,
    int maxHeight,
    short[] heights
) implements CustomPacketPayload {
    /**
     * Caps a decoded grid at 257 × 257 = 66,049 shorts.
     */
    private static final int MAX_GRID_CELLS = 256;
    private static final int MAX_DIMENSION_KEY_LENGTH = 256;

    public static final Type<ClipmapHeightTilePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("realscale", "clipmap_height_tile")
    );

    /**
     * Wire layout: key, request ID, then near distance, grid cells, level index and cell spacing
     * as var-ints. These are followed by origin X and Z as longs, min and max height as ints, a
     * sample count and the samples. Decode and encode must keep this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClipmapHeightTilePayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ClipmapHeightTilePayload decode(RegistryFriendlyByteBuf buffer) {
                String dimension = buffer.readUtf(MAX_DIMENSION_KEY_LENGTH);
                long requestId = buffer.readLong();
                int renderDistance = buffer.readVarInt();
                int gridCells = buffer.readVarInt();
                int levelIndex = buffer.readVarInt();
                int cellSpacing = buffer.readVarInt();
                long originX = buffer.readLong();
                long originZ = buffer.readLong();
                int minHeight = buffer.readInt();
                int maxHeight = buffer.readInt();
                // The count is checked against gridCells before the array is allocated. A bad
                // frame therefore throws IllegalArgumentException instead of allocating.
                int sampleCount = buffer.readVarInt();
                validate(
                    dimension,
                    requestId,
                    renderDistance,
                    gridCells,
                    levelIndex,
                    cellSpacing,
                    minHeight,
                    maxHeight,
                    sampleCount
                );
                short[] heights = new short[sampleCount];
                for (int index = 0; index < sampleCount; index++) {
                    heights[index] = buffer.readShort();
                }
                return new ClipmapHeightTilePayload(
                    dimension,
                    requestId,
                    renderDistance,
                    gridCells,
                    levelIndex,
                    cellSpacing,
                    originX,
                    originZ,
                    minHeight,
                    maxHeight,
                    heights
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ClipmapHeightTilePayload value) {
                // Reads the field directly; the heights() accessor would clone the whole grid just
                // to write it.
                short[] heights = value.heights;
                validate(
                    value.dimensionKey(),
                    value.requestId(),
                    value.nearRenderDistanceChunks(),
                    value.gridCells(),
                    value.levelIndex(),
                    value.cellSpacingBlocks(),
                    value.minHeight(),
                    value.maxHeight(),
                    heights.length
                );
                buffer.writeUtf(value.dimensionKey(), MAX_DIMENSION_KEY_LENGTH);
                buffer.writeLong(value.requestId());
                buffer.writeVarInt(value.nearRenderDistanceChunks());
                buffer.writeVarInt(value.gridCells());
                buffer.writeVarInt(value.levelIndex());
                buffer.writeVarInt(value.cellSpacingBlocks());
                buffer.writeLong(value.originX());
                buffer.writeLong(value.originZ());
                buffer.writeInt(value.minHeight());
                buffer.writeInt(value.maxHeight());
                buffer.writeVarInt(heights.length);
                for (short height : heights) {
                    buffer.writeShort(height);
                }
            }
        };

    /**
     * Cloning before validation means later changes to the caller's array never reach the record.
     */
    public ClipmapHeightTilePayload {
        heights = heights.clone();
        validate(
            dimensionKey,
            requestId,
            nearRenderDistanceChunks,
            gridCells,
            levelIndex,
            cellSpacingBlocks,
            minHeight,
            maxHeight,
            heights.length
        );
    }

    @Override
    public short[] heights() {
        // Each call allocates a fresh copy; copyHeightsTo or copyHeightsRegionTo avoid that.
        return heights.clone();
    }

    /**
     * Copies validated height samples into a caller-owned buffer without
     * allocating a second wire-sized array.
     */
    public void copyHeightsTo(ShortBuffer destination) {
        if (destination == null || destination.remaining() < heights.length) {
            throw new IllegalArgumentException(
                "destination buffer is too small for clipmap heights"
            );
        }
        // Writes every sample and advances the destination position by heights.length.
        destination.put(heights);
    }

    /**
     * Copies a rectangular window of the grid into the destination row by row. Example: gridCells
     * 16 gives stride 17; columnOffset 2, rowOffset 3, columns 4, rows 2 copies indices 53–56,
     * then 70–73.
     */
    public void copyHeightsRegionTo(
        int columnOffset,
        int rowOffset,
        int columns,
        int rows,
        ShortBuffer destination
    ) {
        int stride = gridCells + 1;
        // Bounds are written as offset > stride - size so the sum never overflows. A region may
        // span the full stride in either direction.
        if (
            columnOffset < 0
                || rowOffset < 0
                || columns < 1
                || rows < 1
                || columns > stride
                || rows > stride
                || columnOffset > stride - columns
                || rowOffset > stride - rows
        ) {
            throw new IllegalArgumentException("height region is outside the tile");
        }
        // Within the checked bounds this is at most stride², 66,049; multiplyExact throws
        // ArithmeticException on overflow.
        int required = Math.multiplyExact(columns, rows);
        if (destination == null || destination.remaining() < required) {
            throw new IllegalArgumentException("destination buffer is too small for height region");
        }
        for (int row = 0; row < rows; row++) {
            destination.put(heights, (rowOffset + row) * stride + columnOffset, columns);
        }
    }

    /**
     * Near distance must be 2–64, grid cells a power of two in 16–256, level index 0–7, cell
     * spacing 1–4096, and maxHeight strictly above minHeight. originX and originZ are not checked.
     */
    private static void validate(
        String dimensionKey,
        long requestId,
        int nearRenderDistanceChunks,
        int gridCells,
        int levelIndex,
        int cellSpacingBlocks,
        int minHeight,
        int maxHeight,
        int sampleCount
    ) {
        if (requestId <= 0L) {
            throw new IllegalArgumentException("Clipmap request ID must be positive");
        }
        if (dimensionKey == null ||
            dimensionKey.isBlank() ||
            dimensionKey.length() > MAX_DIMENSION_KEY_LENGTH
        ) {
            throw new IllegalArgumentException("Invalid clipmap dimension key");
        }
        if (
            nearRenderDistanceChunks < 2 ||
                nearRenderDistanceChunks > 64
        ) {
            throw new IllegalArgumentException("Invalid clipmap near render distance");
        }
        // Grid resolution must be a power of two
        if (
            gridCells < 16 ||
            gridCells > MAX_GRID_CELLS ||
            Integer.bitCount(gridCells) != 1
        ) {
            throw new IllegalArgumentException("Invalid clipmap grid resolution");
        }
        if (
            levelIndex < 0 ||
            levelIndex > 7 ||
            cellSpacingBlocks < 1 ||
            cellSpacingBlocks > 4096
        ) {
            throw new IllegalArgumentException("Invalid clipmap level or cell spacing");
        }
        if (maxHeight <= minHeight) {
            throw new IllegalArgumentException("Invalid clipmap height range");
        }
        // Example: gridCells 64 requires 65 × 65 = 4,225 samples.
        int expected = Math.multiplyExact(gridCells + 1, gridCells + 1);
        if (sampleCount != expected) {
            throw new IllegalArgumentException(
                "Clipmap sample count mismatch: " + sampleCount + " != " + expected
            );
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
