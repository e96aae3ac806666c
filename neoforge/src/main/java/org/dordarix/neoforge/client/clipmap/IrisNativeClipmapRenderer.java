/*
 * Turns per-level height tiles and a list of surface proxies into static vertex buffers in the
 * Iris terrain vertex format, then draws them through the shader that the render type sets up.
 * renderLayer is the per-frame entry point. It compares the request against cached keys and calls
 * rebuild for terrain or rebuildProxies for proxies only when their inputs change. It then binds
 * the buffers for the layer and sets a ChunkOffset that places center-relative meshes in camera
 * space. All state is static and shared, so every call must run on the render thread; dispose
 * releases the buffers and clears the cache keys, and a debug occlusion query on the far terrain
 * reports how many samples it drew.
 */
package org.dordarix.neoforge.client.clipmap;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;

/**
 * Owns the native VBO representation of the clipmap terrain. Iris still shades
 * the resulting terrain vertices through its active terrain shader.
 */
final class IrisNativeClipmapRenderer {
    /**
     * Number of clipmap levels; level LEVEL_COUNT - 1 is the coarsest and the only one never
     * morphed toward a parent grid at its border.
     */
    private static final int LEVEL_COUNT = 6;
    /**
     * Width, in grid cells from a tile's outer edge, of the band where heights blend toward the
     * coarser parent sampling.
     */
    private static final int MORPH_BAND_CELLS = 8;
    /**
     * Packed lightmap value with sky light 15 in the upper 16 bits and block light 0 in the lower,
     * given to every vertex.
     */
    private static final int SURFACE_SKY_LIGHT = 15 << 20;
    private static final int NO_OVERLAY = OverlayTexture.NO_OVERLAY;
    /**
     * Starting capacity of each ByteBufferBuilder; the builder grows past this as vertices are
     * added.
     */
    private static final int INITIAL_BUFFER_BYTES = 1 << 20;
    /**
     * Logging and the far-terrain visibility probe stay on unless the property is set to a value
     * other than true.
     */
    private static final boolean DEBUG = Boolean.parseBoolean(System.getProperty(
            "realscale.experimental.geometryclipmap.debug", "true"));
    /**
     * Off unless the property is true; when on, the probe ignores the attempt limit and waits for
     * a high camera.
     */
    private static final boolean SMOKE_VISIBILITY_PROBE = Boolean.getBoolean(
            "realscale.experimental.geometryclipmap.smokeCamera");

    /**
     * Level 0 terrain triangles that have at least one vertex at or above sea level.
     */
    private static VertexBuffer solidBuffer;
    /**
     * Terrain of levels 1 and up, drawn after the near buffers and wrapped by the visibility
     * probe.
     */
    private static VertexBuffer farSolidBuffer;
    /**
     * Proxy leaf quads, drawn for the cutout layer.
     */
    private static VertexBuffer cutoutBuffer;
    /**
     * Proxy trunks, islands, buildings and cave mouths, drawn together with the solid layer.
     */
    private static VertexBuffer proxySolidBuffer;
    /**
     * Flat water triangles of every level, drawn for the translucent layer.
     */
    private static VertexBuffer waterBuffer;

    /**
     * Key of the mesh currently held in the terrain buffers; the sentinel values set here and in
     * dispose never match a valid request, since requestId must be positive and the dimension
     * non-null.
     */
    private static String cachedDimension;
    private static long cachedRequestId = Long.MIN_VALUE;
    private static long cachedCenterX = Long.MIN_VALUE;
    private static long cachedCenterZ = Long.MIN_VALUE;
    private static int cachedNearChunks = -1;
    private static int cachedGridCells = -1;
    private static int cachedBaseSpacing = -1;
    private static int cachedSeaLevel = Integer.MIN_VALUE;
    /**
     * Tiles of the last build, compared by identity, so a new payload object forces a rebuild even
     * when its content is equal.
     */
    private static List<ClipmapHeightTilePayload> cachedTiles = List.of();
    /**
     * Proxy list the proxy buffers were built from, also compared by identity.
     */
    private static List<VisibleSurfaceProxy> cachedProxies = List.of();
    /**
     * One-shot flags so each kind of failure is printed once, until dispose clears them.
     */
    private static boolean missingChunkOffsetReported;
    private static boolean nativeDrawFailureReported;
    /**
     * Visibility probe state: the query handle in flight (0 when none), whether any probe saw
     * samples, when and how often probes were issued, and the camera, program and framebuffer
     * captured for the log line.
     */
    private static boolean smokeVisibilityPassed;
    private static long lastSmokeProbeNanos;
    private static int pendingVisibilityQuery;
    private static int visibilityAttempts;
    private static double visibilityCameraX;
    private static double visibilityCameraY;
    private static double visibilityCameraZ;
    private static int visibilityProgram;
    private static int visibilityFramebuffer;

    private IrisNativeClipmapRenderer() {
    }

    /**
     * Draws one layer of the clipmap and returns true only when a buffer was drawn, so a false
     * return leaves the layer to the caller. centerX and centerZ are the world origin of the
     * meshes, and the camera coordinates shift them into view space.
     */
    static boolean renderLayer(
            RenderType renderType,
            Map<Integer, ClipmapHeightTilePayload> tiles,
            String dimension,
            long requestId,
            long centerX,
            long centerZ,
            int nearChunks,
            List<VisibleSurfaceProxy> proxies,
            Level level,
            double cameraX,
            double cameraY,
            double cameraZ,
            Matrix4f frustumMatrix,
            Matrix4f projectionMatrix,
            boolean shadowPass) {
        // Only solid, cutout and translucent are handled; water is translucent and is never drawn
        // into the shadow pass.
        if ((renderType != RenderType.solid() && renderType != RenderType.cutout() && renderType != RenderType.translucent())
                || (renderType == RenderType.translucent() && shadowPass)) {
            return false;
        }
        // A missing input or a non-positive request id means there is nothing valid to build from.
        if (tiles == null || tiles.isEmpty() || level == null || dimension == null || dimension.isBlank()
                || requestId <= 0L || frustumMatrix == null || projectionMatrix == null) {
            return false;
        }
        // Static GL state and VertexBuffer handles must only be touched on the render thread.
        RenderSystem.assertOnRenderThread();
        List<VisibleSurfaceProxy> safeProxies = proxies == null ? List.of() : proxies;
        int seaLevel = level.getSeaLevel();
        // A rebuild runs only when the cache check fails. A failed rebuild leaves the previous
        // buffers in place but still skips this frame.
        if (!cacheMatches(tiles, dimension, requestId, centerX, centerZ, nearChunks, seaLevel, safeProxies)
                && !rebuild(tiles, dimension, requestId, centerX, centerZ, nearChunks, seaLevel, safeProxies)) {
            return false;
        }
        // Proxies are rebuilt independently of the height tiles.
        if (safeProxies != cachedProxies) {
            rebuildProxies(safeProxies, centerX, centerZ);
        }

        // The buffer is picked here only to decide whether anything exists to draw. For solid it
        // falls back from near terrain to far terrain to proxies, and the draw below then uses
        // every non-null solid buffer.
        VertexBuffer target = switch (renderType) {
            case RenderType type when type == RenderType.solid() -> solidBuffer != null
                    ? solidBuffer : farSolidBuffer != null ? farSolidBuffer : proxySolidBuffer;
            case RenderType type when type == RenderType.cutout() -> cutoutBuffer;
            default -> waterBuffer;
        };
        if (target == null) {
            return false;
        }

        // The render type's setup selects the shader that is read next, so it has to run before
        // getShader.
        renderType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        // Without ChunkOffset the center-relative mesh cannot be placed, so the state set above is
        // undone and the layer is skipped.
        if (shader == null || shader.CHUNK_OFFSET == null) {
            renderType.clearRenderState();
            if (!missingChunkOffsetReported) {
                missingChunkOffsetReported = true;
                System.err.println("[RealScale Iris Clipmap] Active Iris terrain shader has no ChunkOffset uniform; native draw skipped safely");
            }
            return false;
        }
        Uniform chunkOffset = shader.CHUNK_OFFSET;
        boolean shaderApplied = false;
        try {
            // setDefaultUniforms fills the matrices and apply binds the program. ChunkOffset is
            // changed only after that, so its upload reaches the bound program.
            shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, frustumMatrix, projectionMatrix, Minecraft.getInstance().getWindow());
            shader.apply();
            shaderApplied = true;
            // The mesh is built relative to the clipmap center; offset it into
            // camera-relative space.
            chunkOffset.set(
                    (float) (centerX - cameraX),
                    (float) -cameraY,
                    (float) (centerZ - cameraZ));
            // Example: centerX 1000 and cameraX 1010.5 give an x offset of -10.5; y uses only
            // -cameraY because mesh heights are absolute world heights.
            chunkOffset.upload();

            // Near terrain, proxy solids and then far terrain are drawn in that order under a
            // single shader application.
            if (renderType == RenderType.solid()) {
                if (solidBuffer != null) {
                    solidBuffer.bind();
                    solidBuffer.draw();
                }
                if (proxySolidBuffer != null) {
                    proxySolidBuffer.bind();
                    proxySolidBuffer.draw();
                }
                if (farSolidBuffer != null) {
                    farSolidBuffer.bind();
                    // bind happens here because the probe method only issues the draw.
                    drawWithVisibilityProbe(farSolidBuffer, renderType, shadowPass, cameraX, cameraY, cameraZ);
                }
            } else {
                target.bind();
                target.draw();
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // Draw failures are reported once and the layer is skipped.
            if (!nativeDrawFailureReported) {
                nativeDrawFailureReported = true;
                System.err.println("[RealScale Iris Clipmap] native terrain draw failed safely: "
                        + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            }
            return false;
        } finally {
            // Cleanup order is unbind the buffer, zero ChunkOffset so later draws with this
            // program are not shifted, clear the shader, then clear the render state.
            VertexBuffer.unbind();
            try {
                if (shaderApplied) {
                    chunkOffset.set(0F, 0F, 0F);
                    chunkOffset.upload();
                    shader.clear();
                }
            } finally {
                // State cleanup is mandatory even if uniform cleanup throws.
                renderType.clearRenderState();
            }
        }
    }

    /**
     * Draws the far terrain and, in debug or smoke mode, wraps at most one draw at a time in a
     * GL_SAMPLES_PASSED query whose result is read back on a later frame. Shadow passes and
     * non-solid layers just draw.
     */
    private static void drawWithVisibilityProbe(
            VertexBuffer target, RenderType renderType, boolean shadowPass,
            double cameraX, double cameraY, double cameraZ) {
        if (shadowPass || renderType != RenderType.solid()
                || (!DEBUG && !SMOKE_VISIBILITY_PROBE)) {
            target.draw();
            return;
        }

        // The result is read only once GL reports it available, so the render thread never waits
        // on the GPU. The query object is then deleted, and a sample count above zero marks the
        // probe as passed.
        if (pendingVisibilityQuery != 0
                && GL15.glGetQueryObjecti(pendingVisibilityQuery, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            int samples = GL15.glGetQueryObjecti(pendingVisibilityQuery, GL15.GL_QUERY_RESULT);
            GL15.glDeleteQueries(pendingVisibilityQuery);
            pendingVisibilityQuery = 0;
            smokeVisibilityPassed = samples > 0;
            System.out.printf(Locale.ROOT,
                    "[RealScale Iris Clipmap] FAR_SOLID_VISIBLE_SAMPLES=%d cameraY=%.1f cameraX=%.1f cameraZ=%.1f"
                            + " program=%d drawFramebuffer=%d attempt=%d levels=%d center=(%d,%d)%n",
                    samples, visibilityCameraY, visibilityCameraX, visibilityCameraZ,
                    visibilityProgram, visibilityFramebuffer, visibilityAttempts,
                    cachedTiles.size(), cachedCenterX, cachedCenterZ);
        }

        // A new query needs all of the following: none in flight, no earlier pass, a camera at or
        // above y 2300 in smoke mode, fewer than 4 attempts outside smoke mode, 2 seconds since
        // the last probe, and no samples-passed query already active, since GL allows only one per
        // target. Example: probes at 0, 2, 4 and 6 seconds that all return zero samples stop
        // further probes until resetVisibilityProbe runs.
        long now = System.nanoTime();
        boolean couldIssue = pendingVisibilityQuery == 0
                && !smokeVisibilityPassed
                && (!SMOKE_VISIBILITY_PROBE || !(cameraY < 2_300D))
                && (SMOKE_VISIBILITY_PROBE || visibilityAttempts < 4)
                && (lastSmokeProbeNanos == 0L || now - lastSmokeProbeNanos >= 2_000_000_000L)
                && GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) == 0;
        // When no probe is issued, the buffer is still drawn.
        if (!couldIssue) {
            target.draw();
            return;
        }

        lastSmokeProbeNanos = now;
        visibilityAttempts++;
        visibilityCameraX = cameraX;
        visibilityCameraY = cameraY;
        visibilityCameraZ = cameraZ;
        // The program and draw framebuffer are captured so the log line shows what the probed draw
        // targeted.
        visibilityProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        visibilityFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int query = GL15.glGenQueries();
        try {
            GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, query);
            // EndQuery runs in finally so a failing draw never leaves the query active on the
            // context.
            try {
                target.draw();
            } finally {
                GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
            }
            // Ownership of the query moves to pendingVisibilityQuery, and zeroing the local stops
            // the outer finally from deleting it. If begin or draw throws, the local is still
            // non-zero and the object is deleted.
            pendingVisibilityQuery = query;
            query = 0;
        } finally {
            if (query != 0) {
                GL15.glDeleteQueries(query);
            }
        }
    }

    /**
     * Drops any outstanding query and clears the counters, so newly built meshes are probed from
     * scratch.
     */
    private static void resetVisibilityProbe() {
        if (pendingVisibilityQuery != 0) {
            GL15.glDeleteQueries(pendingVisibilityQuery);
            pendingVisibilityQuery = 0;
        }
        smokeVisibilityPassed = false;
        lastSmokeProbeNanos = 0L;
        visibilityAttempts = 0;
    }

    /**
     * Releases every vertex buffer and returns the cache to its empty state, so the next
     * renderLayer call rebuilds. The one-shot error reports are re-armed as well.
     */
    static void dispose() {
        RenderSystem.assertOnRenderThread();
        disposeBuffers();
        cachedDimension = null;
        cachedRequestId = Long.MIN_VALUE;
        cachedCenterX = Long.MIN_VALUE;
        cachedCenterZ = Long.MIN_VALUE;
        cachedNearChunks = -1;
        cachedGridCells = -1;
        cachedBaseSpacing = -1;
        cachedSeaLevel = Integer.MIN_VALUE;
        cachedTiles = List.of();
        cachedProxies = List.of();
        missingChunkOffsetReported = false;
        nativeDrawFailureReported = false;
        resetVisibilityProbe();
    }

    /**
     * Returns true when the current buffers were built from exactly this request. That means the
     * same dimension, request id, center, near distance, sea level, tile count, level-0 grid size
     * and spacing, and the same tile object at each level index.
     */
    private static boolean cacheMatches(
            Map<Integer, ClipmapHeightTilePayload> tiles, String dimension, long requestId,
            long centerX, long centerZ, int nearChunks, int seaLevel,
            List<VisibleSurfaceProxy> proxies) {
        // A map without a level 0 tile cannot match, and rebuild rejects it too.
        ClipmapHeightTilePayload first = tiles.get(0);
        if (first == null) {
            return false;
        }
        if (!dimension.equals(cachedDimension) || requestId != cachedRequestId
                || centerX != cachedCenterX
                || centerZ != cachedCenterZ || nearChunks != cachedNearChunks
                || seaLevel != cachedSeaLevel
                || cachedTiles.size() != tiles.size()
                || cachedGridCells != first.gridCells()
                || cachedBaseSpacing != first.cellSpacingBlocks()) {
            return false;
        }
        // Tiles are looked up by index 0 to size-1, so a map whose keys do not run contiguously
        // from 0 yields null here and fails the identity check.
        for (int level = 0; level < tiles.size(); level++) {
            if (cachedTiles.get(level) != tiles.get(level)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the tiles, then builds level 0 into a near buffer, the other levels into a far
     * buffer and all water into one buffer, swapping them in only after all three uploads succeed.
     * A RuntimeException anywhere closes the new buffers, logs, and returns false with the
     * previous buffers untouched.
     */
    private static boolean rebuild(Map<Integer, ClipmapHeightTilePayload> tiles,
            String dimension, long requestId, long centerX, long centerZ, int nearChunks,
            int seaLevel, List<VisibleSurfaceProxy> proxies) {
        long started = System.nanoTime();
        VertexBuffer nextSolid = null;
        VertexBuffer nextFar = null;
        VertexBuffer nextWater = null;
        try {
            List<ClipmapHeightTilePayload> snapshot = new ArrayList<>(LEVEL_COUNT);
            ClipmapHeightTilePayload first = tiles.get(0);
            // The level-0 grid needs at least 16 cells; a smaller request is skipped without
            // logging.
            if (first == null || first.gridCells() < 16) {
                return false;
            }
            int cells = first.gridCells();
            int baseSpacing = first.cellSpacingBlocks();
            for (int level = 0; level < tiles.size(); level++) {
                ClipmapHeightTilePayload tile = tiles.get(level);
                // Each level must sit at its own index, carry this request's id, dimension, grid
                // size and near distance, double the spacing of the level before it, and have a
                // non-empty height range. Example: base spacing 4 requires 4, 8, 16, 32, 64 and
                // 128 for levels 0 to 5.
                if (tile == null || tile.levelIndex() != level || tile.requestId() != requestId
                        || !dimension.equals(tile.dimensionKey()) || tile.gridCells() != cells
                        || tile.nearRenderDistanceChunks() != nearChunks
                        || tile.cellSpacingBlocks() != baseSpacing << level
                        || tile.minHeight() >= tile.maxHeight()) {
                    throw new IllegalStateException("inconsistent six-level Iris clipmap snapshot at level " + level);
                }
                snapshot.add(tile);
            }

            // Meshes are built in the Iris terrain vertex layout so the active
            // terrain program can consume them directly.
            VertexFormat irisTerrainFormat = IrisRenderCompatibility.terrainVertexFormat();
            if (irisTerrainFormat == null) {
                throw new IllegalStateException("Iris terrain vertex format is unavailable");
            }
            // Sprites are looked up again on every rebuild, so atlas changes between rebuilds are
            // picked up.
            Sprites sprites = Sprites.load(Minecraft.getInstance());
            try (ByteBufferBuilder solidBytes = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
                 ByteBufferBuilder farSolidBytes = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
                 ByteBufferBuilder waterBytes = new ByteBufferBuilder(INITIAL_BUFFER_BYTES)) {
                BufferBuilder solidBuilder = new BufferBuilder(solidBytes, VertexFormat.Mode.TRIANGLES, irisTerrainFormat);
                BufferBuilder farSolidBuilder = new BufferBuilder(farSolidBytes, VertexFormat.Mode.TRIANGLES, irisTerrainFormat);
                BufferBuilder waterBuilder = new BufferBuilder(waterBytes, VertexFormat.Mode.TRIANGLES, irisTerrainFormat);
                // Level 0 goes to the near solid builder and every other level to the far one;
                // water from all levels shares one builder.
                for (int level = 0; level < snapshot.size(); level++) {
                    appendTerrain(snapshot.get(level), level, nearChunks, seaLevel, sprites,
                            level == 0 ? solidBuilder : farSolidBuilder, waterBuilder);
                }
                nextSolid = upload(solidBuilder);
                nextFar = upload(farSolidBuilder);
                nextWater = upload(waterBuilder);
            }

            // The old buffers are released only now. disposeBuffers also closes the proxy buffers,
            // which is why cachedProxies is reset below, forcing renderLayer to rebuild the
            // proxies on the same call.
            resetVisibilityProbe();
            disposeBuffers();
            solidBuffer = nextSolid;
            farSolidBuffer = nextFar;
            waterBuffer = nextWater;
            // Nulling the locals hands the buffers to the fields, so the catch block cannot close
            // live buffers.
            nextWater = null;
            nextFar = null;
            nextSolid = null;
            cachedDimension = dimension;
            cachedRequestId = requestId;
            cachedCenterX = centerX;
            cachedCenterZ = centerZ;
            cachedNearChunks = nearChunks;
            cachedGridCells = cells;
            cachedBaseSpacing = baseSpacing;
            cachedSeaLevel = seaLevel;
            cachedTiles = List.copyOf(snapshot);
            cachedProxies = List.of();
            if (DEBUG) {
                System.out.printf(Locale.ROOT,
                        "[RealScale Iris Clipmap] nativeMeshesBuilt=%.1fms levels=%d proxies=%d"
                                + " solid=%s cutout=%s water=%s heightRanges=%s center=(%d,%d)%n",
                        (System.nanoTime() - started) / 1_000_000.0D, snapshot.size(),
                        0, solidBuffer != null, cutoutBuffer != null, waterBuffer != null,
                        heightRangeSummary(snapshot), centerX, centerZ);
            }
            // cutoutBuffer is null at this point after disposeBuffers, so the result depends on
            // the three terrain buffers.
            return solidBuffer != null || farSolidBuffer != null || cutoutBuffer != null || waterBuffer != null;
        } catch (RuntimeException failure) {
            close(nextSolid);
            close(nextFar);
            close(nextWater);
            System.err.println("[RealScale Iris Clipmap] native mesh build failed safely: "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
            return false;
        }
    }

    /**
     * Builds a log string with, for each tile, the declared height range, the smallest and largest
     * raw unsigned sample, and the standard deviation computed as the mean of squares minus the
     * squared mean. Example: samples 0 and 65535 give mean 32767.5, variance 1073709056.25 and a
     * deviation of 32767.5, printed without decimals.
     */
    private static String heightRangeSummary(List<ClipmapHeightTilePayload> tiles) {
        StringBuilder summary = new StringBuilder();
        for (ClipmapHeightTilePayload tile : tiles) {
            short[] samples = tile.heights();
            int sampleMin = 0xFFFF;
            int sampleMax = 0;
            long sum = 0L;
            long sumSquares = 0L;
            for (short raw : samples) {
                int sample = Short.toUnsignedInt(raw);
                sampleMin = Math.min(sampleMin, sample);
                sampleMax = Math.max(sampleMax, sample);
                sum += sample;
                sumSquares += (long) sample * sample;
            }
            double mean = (double) sum / samples.length;
            // Clamped at 0 because floating-point rounding can make the subtraction slightly
            // negative for nearly constant samples.
            double variance = Math.max(0D, (double) sumSquares / samples.length - mean * mean);
            if (summary.length() > 0) {
                summary.append(',');
            }
            summary.append('L').append(tile.levelIndex()).append('[')
                    .append(tile.minHeight()).append("..").append(tile.maxHeight())
                    .append(";u16=").append(sampleMin).append("..").append(sampleMax)
                    .append(";sd=").append(String.format(Locale.ROOT, "%.0f", Math.sqrt(variance)))
                    .append(']');
        }
        return summary.toString();
    }

    /**
     * Returns null when the builder yields no mesh, so an empty layer never gets a GPU buffer. On
     * upload failure the buffer is unbound and closed before the error is rethrown; on success it
     * is returned unbound.
     */
    private static VertexBuffer upload(BufferBuilder builder) {
        MeshData mesh = builder.build();
        if (mesh == null) {
            return null;
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try (mesh) {
            buffer.bind();
            buffer.upload(mesh);
        } catch (RuntimeException | Error failure) {
            VertexBuffer.unbind();
            buffer.close();
            throw failure;
        }
        VertexBuffer.unbind();
        return buffer;
    }

    /**
     * Rebuilds the proxy solid and cutout buffers, positioned relative to the clipmap center. An
     * empty list closes both buffers and records the list, so nothing is drawn for proxies. A
     * missing terrain format returns before the list is recorded, so the rebuild is retried on the
     * next call; a RuntimeException closes the new buffers, logs, and also leaves the list
     * unrecorded.
     */
    private static void rebuildProxies(List<VisibleSurfaceProxy> proxies, long centerX, long centerZ) {
        long started = System.nanoTime();
        VertexBuffer nextSolid = null;
        VertexBuffer nextCutout = null;
        try {
            if (!proxies.isEmpty()) {
                VertexFormat irisTerrainFormat = IrisRenderCompatibility.terrainVertexFormat();
                if (irisTerrainFormat == null) {
                    return;
                }
                Sprites sprites = Sprites.load(Minecraft.getInstance());
                try (ByteBufferBuilder solidBytes = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
                     ByteBufferBuilder cutoutBytes = new ByteBufferBuilder(INITIAL_BUFFER_BYTES)) {
                    BufferBuilder solid = new BufferBuilder(solidBytes, VertexFormat.Mode.TRIANGLES, irisTerrainFormat);
                    BufferBuilder cutout = new BufferBuilder(cutoutBytes, VertexFormat.Mode.TRIANGLES, irisTerrainFormat);
                    for (VisibleSurfaceProxy proxy : proxies) {
                        appendProxy(proxy, centerX, centerZ, sprites, solid, cutout);
                    }
                    nextSolid = upload(solid);
                    nextCutout = upload(cutout);
                }
            }
            close(proxySolidBuffer);
            close(cutoutBuffer);
            proxySolidBuffer = nextSolid;
            cutoutBuffer = nextCutout;
            cachedProxies = proxies;
            if (DEBUG) {
                System.out.printf(Locale.ROOT,
                        "[RealScale Iris Clipmap] nativeProxyMeshesBuilt=%.1fms proxies=%d center=(%d,%d)%n",
                        (System.nanoTime() - started) / 1_000_000.0D, proxies.size(), centerX, centerZ);
            }
        } catch (RuntimeException failure) {
            close(nextSolid);
            close(nextCutout);
            System.err.println("[RealScale Iris Clipmap] proxy mesh build failed safely: " + failure.getMessage());
        }
    }

    /**
     * Builds one level's triangles. Heights are decoded and morphed into a (cells+1)-squared
     * vertex grid, and grid points inside the inner hole are set to NaN. Smooth normals are
     * computed over the grid, and each index triple becomes a water triangle, a terrain triangle,
     * or both. Vertex x and z are relative to the grid center.
     */
    private static void appendTerrain(ClipmapHeightTilePayload tile, int level, int nearChunks, int seaLevel,
            Sprites sprites, BufferBuilder solid, BufferBuilder water) {
        int cells = tile.gridCells();
        int side = cells + 1;
        int baseCount = side * side;
        int spacing = tile.cellSpacingBlocks();
        int baseSpacing = spacing >> level;
        // A non-positive base spacing is rejected rather than repaired.
        if (baseSpacing <= 0) {
            throw new IllegalStateException("clipmap LOD has an invalid base spacing");
        }
        // The level 0 hole radius in cells is (near radius in blocks minus 16 spacings) / spacing;
        // nearChunks 8 and spacing 4 give (128 - 64) / 4 = 16. Outer levels use cells / 4, so 64
        // cells give 16, a hole about half the grid's width, which matches the span of the next
        // finer level at half the spacing.
        long lod0RadiusBlocks = nearChunks * 16L;
        int holeRadius = level == 0
                ? Math.toIntExact((lod0RadiusBlocks - ((long) tile.cellSpacingBlocks() << 5) / 2L) / spacing)
                : cells / 4;
        int[] indices = ClipmapRingMesh.surfaceIndices(cells, holeRadius);
        short[] encodedHeights = tile.heights();
        float[] surfaceHeights = new float[baseCount];
        for (int gridZ = 0; gridZ <= cells; gridZ++) {
            for (int gridX = 0; gridX <= cells; gridX++) {
                int gridIndex = gridZ * side + gridX;
                // Heights inside the hole are NaN so they can be told apart from real samples; the
                // normal calculation receives the same hole radius.
                surfaceHeights[gridIndex] = isInsideHole(gridX, gridZ, cells, holeRadius)
                        ? Float.NaN
                        : morphedHeight(encodedHeights, cells, tile.minHeight(), tile.maxHeight(),
                        gridX, gridZ, level);
            }
        }
        float[] smoothNormals = ClipmapSurfaceNormals.compute(
                surfaceHeights, cells, spacing, holeRadius, 2);
        int[] gridX = new int[3];
        int[] gridZ = new int[3];
        float[] topHeight = new float[3];
        float[] x = new float[3];
        float[] y = new float[3];
        float[] z = new float[3];
        float[] faceNormalScratch = new float[3];
        float[] triangleUvs = new float[6];
        int[] vertexColors = new int[3];

        // The index array holds three grid-vertex indices per triangle, and each index splits into
        // column index % side and row index / side.
        for (int p = 0; p < indices.length; p += 3) {
            float minimumHeight = Float.POSITIVE_INFINITY;
            float maximumHeight = Float.NEGATIVE_INFINITY;
            for (int vertex = 0; vertex < 3; vertex++) {
                int index = indices[p + vertex];
                gridX[vertex] = index % side;
                gridZ[vertex] = index / side;
                int heightIndex = gridZ[vertex] * side + gridX[vertex];
                topHeight[vertex] = surfaceHeights[heightIndex];
                minimumHeight = Math.min(minimumHeight, topHeight[vertex]);
                maximumHeight = Math.max(maximumHeight, topHeight[vertex]);
                // Example: cells 64 and spacing 4 put column 0 at x = -128 and column 64 at x =
                // 128.
                x[vertex] = (gridX[vertex] - cells * 0.5F) * spacing;
                z[vertex] = (gridZ[vertex] - cells * 0.5F) * spacing;
            }

            // Any vertex below sea level produces a flat water triangle at sea level plus 0.025,
            // with up-facing normals and alpha 0xBE. A triangle that also has a vertex at or above
            // sea level gets a terrain triangle as well, so shoreline cells carry both.
            if (minimumHeight < seaLevel) {
                for (int vertex = 0; vertex < 3; vertex++) {
                    y[vertex] = seaLevel + 0.025F;
                }
                for (int vertex = 0; vertex < 3; vertex++) {
                    vertexColors[vertex] = ClipmapSurfacePalette.waterColor();
                }
                ClipmapTriangleUv.computeCellAlignedInto(gridX, gridZ, triangleUvs);
                emitTriangle(water, sprites.water(), vertexColors, 0xBE, x, y, z,
                        gridX, gridZ, side, triangleUvs, smoothNormals, false, true,
                        faceNormalScratch);
            }
            if (maximumHeight >= seaLevel) {
                for (int vertex = 0; vertex < 3; vertex++) {
                    y[vertex] = topHeight[vertex];
                }
                for (int vertex = 0; vertex < 3; vertex++) {
                    // Terrain colour uses the height clamped to no lower than sea level, the
                    // vertical component of the smooth normal, and the vertex's world position
                    // taken from the tile origin.
                    int normalIndex = (gridZ[vertex] * side + gridX[vertex]) * 3;
                    long worldX = tile.originX() + (long) gridX[vertex] * spacing;
                    long worldZ = tile.originZ() + (long) gridZ[vertex] * spacing;
                    vertexColors[vertex] = ClipmapSurfacePalette.terrainColorAt(
                            Math.max(topHeight[vertex], seaLevel), smoothNormals[normalIndex + 1],
                            seaLevel, false, worldX, worldZ);
                }
                // Terrain samples a single texel at the sprite centre, so the vertex
                // colours alone carry elevation and slope.
                triangleUvs[0] = 8F;
                triangleUvs[1] = 8F;
                triangleUvs[2] = 8F;
                triangleUvs[3] = 8F;
                triangleUvs[4] = 8F;
                triangleUvs[5] = 8F;
                emitTriangle(solid, sprites.neutral(), vertexColors, 0xFF, x, y, z, gridX, gridZ, side,
                        triangleUvs, smoothNormals, true, false, faceNormalScratch);
            }
        }
    }

    /**
     * True when the point lies strictly within halfHole of the grid centre on both axes; halfHole
     * 0 or less disables the hole. Example: cells 64 and halfHole 16 mark columns and rows 17 to
     * 47.
     */
    private static boolean isInsideHole(int x, int z, int cells, int halfHole) {
        int center = cells / 2;
        return halfHole > 0 && Math.abs(x - center) < halfHole && Math.abs(z - center) < halfHole;
    }

    /**
     * Near a tile's outer edge, blends the sampled height toward a value that ClipmapMorphMath
     * derives from the four surrounding even-indexed grid points, which lie on a grid of twice the
     * spacing. Example: edgeCells 0 gives morph 1 (fully the parent value), 4 gives 0.5, and 8 or
     * more returns the sample unchanged.
     */
    private static float morphedHeight(short[] samples, int cells, int minHeight, int maxHeight,
            int x, int z, int level) {
        float height = sampleHeight(samples, cells, minHeight, maxHeight, x, z);
        if (level >= LEVEL_COUNT - 1) {
            return height;
        }
        int edgeCells = Math.min(Math.min(x, z), Math.min(cells - x, cells - z));
        if (edgeCells >= MORPH_BAND_CELLS) {
            return height;
        }
        // Rounding down to even picks the coarse cell that contains the point. The +2 neighbours
        // can fall past the last column, and sampleHeight clamps them back onto the grid.
        int parentX = (x / 2) * 2;
        int parentZ = (z / 2) * 2;
        float h00 = sampleHeight(samples, cells, minHeight, maxHeight, parentX, parentZ);
        float h10 = sampleHeight(samples, cells, minHeight, maxHeight, parentX + 2, parentZ);
        float h01 = sampleHeight(samples, cells, minHeight, maxHeight, parentX, parentZ + 2);
        float h11 = sampleHeight(samples, cells, minHeight, maxHeight, parentX + 2, parentZ + 2);
        float parent = (float) ClipmapMorphMath.parentHeight(x, z, h00, h10, h01, h11);
        float morph = 1F - smoothstep(0F, MORPH_BAND_CELLS, edgeCells);
        return lerp(height, parent, morph);
    }

    /**
     * Decodes a raw sample as an unsigned 16-bit fraction of the tile's height range, clamping
     * coordinates outside the grid to its edge. Example: raw 0 gives minHeight and raw 0xFFFF
     * gives maxHeight.
     */
    private static float sampleHeight(short[] samples, int cells, int minHeight, int maxHeight, int x, int z) {
        int side = cells + 1;
        int clampedX = Math.max(0, Math.min(cells, x));
        int clampedZ = Math.max(0, Math.min(cells, z));
        float normalized = (samples[clampedZ * side + clampedX] & 0xFFFF) / 65535.0F;
        return minHeight + normalized * (maxHeight - minHeight);
    }

    /**
     * Writes three vertices that share one sprite and alpha. Normals come from a straight-up
     * vector when flatUp is set, otherwise from the per-vertex smooth normals when requested, and
     * otherwise from one face normal shared by the whole triangle.
     */
    private static void emitTriangle(BufferBuilder builder, TextureAtlasSprite sprite, int[] rgb,
            int alpha,
            float[] x, float[] y,
            float[] z,
            int[] gridX, int[] gridZ, int side, float[] triangleUvs, float[] smoothNormals,
            boolean useSmoothNormals, boolean flatUp, float[] faceNormalScratch) {
        // The face normal is computed only when it will be used.
        if (!useSmoothNormals && !flatUp) {
            triangleNormalInto(x, y, z, faceNormalScratch);
        }
        for (int vertex = 0; vertex < 3; vertex++) {
            float nx;
            float ny;
            float nz;
            if (flatUp) {
                nx = 0F;
                ny = 1F;
                nz = 0F;
            } else if (useSmoothNormals) {
                int normalIndex = (gridZ[vertex] * side + gridX[vertex]) * 3;
                nx = smoothNormals[normalIndex];
                ny = smoothNormals[normalIndex + 1];
                nz = smoothNormals[normalIndex + 2];
            } else {
                nx = faceNormalScratch[0];
                ny = faceNormalScratch[1];
                nz = faceNormalScratch[2];
            }
            putVertex(builder, sprite, rgb[vertex], alpha, x[vertex], y[vertex], z[vertex],
                    triangleUvs[vertex * 2], triangleUvs[vertex * 2 + 1], nx, ny, nz);
        }
    }

    /** Allocation-free variant of triangleNormal. */
    private static void triangleNormalInto(float[] x, float[] y, float[] z, float[] destination) {
        // The normal is the normalised cross product of edge 0 to 1 and edge 0 to 2. Example:
        // points (0,0,0), (0,0,1) and (1,0,0) give (0,1,0). Degenerate or non-finite triangles
        // fall back to straight up.
        float ax = x[1] - x[0];
        float ay = y[1] - y[0];
        float az = z[1] - z[0];
        float bx = x[2] - x[0];
        float by = y[2] - y[0];
        float bz = z[2] - z[0];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 0.000001F || !Float.isFinite(length)) {
            destination[0] = 0F;
            destination[1] = 1F;
            destination[2] = 0F;
            return;
        }
        destination[0] = nx / length;
        destination[1] = ny / length;
        destination[2] = nz / length;
    }

    /**
     * Allocating wrapper used by the proxy emitters, which run per proxy face rather than in the
     * per-triangle terrain loop.
     */
    private static float[] triangleNormal(float[] x, float[] y, float[] z) {
        float[] normal = new float[3];
        triangleNormalInto(x, y, z, normal);
        return normal;
    }

    /**
     * Converts a proxy into geometry that is relative to the clipmap center in x and z, with y
     * kept as an absolute height. Solid parts and leaves go to separate builders.
     */
    private static void appendProxy(VisibleSurfaceProxy proxy, long centerX, long centerZ,
            Sprites sprites, BufferBuilder solid, BufferBuilder cutout) {
        float x = proxy.x() - centerX;
        float y = proxy.y();
        float z = proxy.z() - centerZ;
        float radius = proxy.radius();
        float height = proxy.height();
        switch (proxy.type()) {
            case VisibleSurfaceProxy.TREE_CANOPY -> {
                // The trunk half-width is 12% of the radius but at least 0.22, and the trunk rises
                // to 43% of the height; radius 3 gives a half-width of 0.36. The leaf planes start
                // at 18% of the height, so the canopy overlaps the trunk.
                float trunkRadius = Math.max(0.22F, radius * 0.12F);
                emitBox(solid, sprites.wood(), 0x806044,
                        x - trunkRadius, y, z - trunkRadius,
                        x + trunkRadius, y + height * 0.43F, z + trunkRadius);
                float canopyBottom = y + height * 0.18F;
                float canopyTop = y + height;
                emitDoubleSidedQuad(cutout, sprites.leaves(), proxy.rgb(), new float[][]{
                        {x - radius, canopyBottom, z}, {x + radius, canopyBottom, z},
                        {x + radius, canopyTop, z}, {x - radius, canopyTop, z}
                });
                emitDoubleSidedQuad(cutout, sprites.leaves(), proxy.rgb(), new float[][]{
                        {x, canopyBottom, z - radius}, {x, canopyBottom, z + radius},
                        {x, canopyTop, z + radius}, {x, canopyTop, z - radius}
                });
                // 0.70710677 is cos 45 degrees, so the diagonal plane has the same half-width as
                // the axis-aligned ones.
                float diagonal = radius * 0.70710677F;
                emitDoubleSidedQuad(cutout, sprites.leaves(), proxy.rgb(), new float[][]{
                        {x - diagonal, canopyBottom, z - diagonal},
                        {x + diagonal, canopyBottom, z + diagonal},
                        {x + diagonal, canopyTop, z + diagonal},
                        {x - diagonal, canopyTop, z - diagonal}
                });
            }
            case VisibleSurfaceProxy.FLOATING_ISLAND -> appendIsland(solid, sprites, x, y, z, radius, height);
            case VisibleSurfaceProxy.BUILDING_EXTERIOR ->
                    emitBox(solid, sprites.bricks(), proxy.rgb(),
                            x - radius, y, z - radius, x + radius, y + height, z + radius);
            case VisibleSurfaceProxy.CAVE_MOUTH -> appendCaveMouth(solid, sprites, x, y, z, radius, height, proxy.rgb());
            default -> {
                // Unknown proxy families render nothing.
            }
        }
    }

    /**
     * Builds an eight-sided island that tapers from the full radius at the top to 58% of it at the
     * base. The grass cap is one fan triangle per side, raised 0.01 so it does not coincide with
     * the rim.
     */
    private static void appendIsland(BufferBuilder builder, Sprites sprites, float x, float y, float z,
            float radius, float height) {
        int sides = 8;
        float bottomRadius = radius * 0.58F;
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2D * i / sides;
            double a1 = Math.PI * 2D * (i + 1) / sides;
            float topX0 = x + (float) Math.cos(a0) * radius;
            float topZ0 = z + (float) Math.sin(a0) * radius;
            float topX1 = x + (float) Math.cos(a1) * radius;
            float topZ1 = z + (float) Math.sin(a1) * radius;
            float bottomX0 = x + (float) Math.cos(a0) * bottomRadius;
            float bottomZ0 = z + (float) Math.sin(a0) * bottomRadius;
            float bottomX1 = x + (float) Math.cos(a1) * bottomRadius;
            float bottomZ1 = z + (float) Math.sin(a1) * bottomRadius;
            emitDoubleSidedQuad(builder, sprites.stone(), 0x9B978F, new float[][]{
                    {topX0, y + height, topZ0}, {bottomX0, y, bottomZ0},
                    {bottomX1, y, bottomZ1}, {topX1, y + height, topZ1}
            });
            // Top cap as a fan triangle from the island centre.
            float centerX = x;
            float centerZ = z;
            // The vertex order of centre, next corner, previous corner makes the cross-product
            // normal point up. For i = 0, the corners (r, 0) and (0.707r, 0.707r) relative to the
            // centre give a positive y component.
            emitTriangleAsQuad(builder, sprites.grass(), 0xB5D39D, new float[][]{
                    {centerX, y + height + 0.01F, centerZ},
                    {topX1, y + height + 0.01F, topZ1},
                    {topX0, y + height + 0.01F, topZ0}
            });
        }
    }

    /**
     * Builds a dark opening from 8% to 78% of the height, spanning 55% of the radius to each side.
     * Two stone posts and a lintel frame it, with thickness max(0.35, 12% of radius) and extending
     * a quarter of that thickness on either side of the opening's plane.
     */
    private static void appendCaveMouth(BufferBuilder builder, Sprites sprites, float x, float y,
            float z, float radius, float height, int rgb) {
        float left = x - radius * 0.55F;
        float right = x + radius * 0.55F;
        float top = y + height * 0.78F;
        float bottom = y + height * 0.08F;
        emitDoubleSidedQuad(builder, sprites.black(), 0x171717, new float[][]{
                {left, bottom, z}, {right, bottom, z}, {right, top, z}, {left, top, z}
        });
        float rim = Math.max(0.35F, radius * 0.12F);
        emitBox(builder, sprites.stone(), rgb, left - rim, bottom, z - rim * 0.25F,
                left, top, z + rim * 0.25F);
        emitBox(builder, sprites.stone(), rgb, right, bottom, z - rim * 0.25F,
                right + rim, top, z + rim * 0.25F);
        emitBox(builder, sprites.stone(), rgb, left - rim, top, z - rim * 0.25F,
                right + rim, top + rim, z + rim * 0.25F);
    }

    /**
     * Emits the -x, +x, -z, +z and top faces as double-sided quads; the box has no bottom face.
     */
    private static void emitBox(BufferBuilder builder, TextureAtlasSprite sprite, int rgb,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        emitDoubleSidedQuad(builder, sprite, rgb, new float[][]{
                {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}
        });
        emitDoubleSidedQuad(builder, sprite, rgb, new float[][]{
                {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}
        });
        emitDoubleSidedQuad(builder, sprite, rgb, new float[][]{
                {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}
        });
        emitDoubleSidedQuad(builder, sprite, rgb, new float[][]{
                {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}
        });
        emitDoubleSidedQuad(builder, sprite, rgb, new float[][]{
                {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}
        });
    }

    /**
     * Emits a single triangle with UVs at three corners of the sprite and a face normal taken from
     * its winding.
     */
    private static void emitTriangleAsQuad(BufferBuilder builder, TextureAtlasSprite sprite, int rgb,
            float[][] p) {
        float[] x = {p[0][0], p[1][0], p[2][0]};
        float[] y = {p[0][1], p[1][1], p[2][1]};
        float[] z = {p[0][2], p[1][2], p[2][2]};
        float[] normal = triangleNormal(x, y, z);
        putVertex(builder, sprite, rgb, 255, x[0], y[0], z[0], 0F, 0F, normal);
        putVertex(builder, sprite, rgb, 255, x[1], y[1], z[1], 16F, 0F, normal);
        putVertex(builder, sprite, rgb, 255, x[2], y[2], z[2], 16F, 16F, normal);
    }

    /**
     * The second copy reverses the vertex order, flipping both winding and normal, so the surface
     * shows from either side when back faces are culled.
     */
    private static void emitDoubleSidedQuad(BufferBuilder builder, TextureAtlasSprite sprite, int rgb, float[][] p) {
        emitQuad(builder, sprite, rgb, p[0], p[1], p[2], p[3]);
        emitQuad(builder, sprite, rgb, p[3], p[2], p[1], p[0]);
    }

    /**
     * Splits a-b-c-d into triangles a-b-c and a-c-d because the buffers use TRIANGLES mode. The
     * normal comes from a, b and c, so it applies to the whole quad only when the quad is planar.
     */
    private static void emitQuad(BufferBuilder builder, TextureAtlasSprite sprite, int rgb,
            float[] a, float[] b, float[] c, float[] d) {
        float[] normal = quadNormal(a, b, c);
        putVertex(builder, sprite, rgb, 255, a[0], a[1], a[2], 0F, 0F, normal);
        putVertex(builder, sprite, rgb, 255, b[0], b[1], b[2], 16F, 0F, normal);
        putVertex(builder, sprite, rgb, 255, c[0], c[1], c[2], 16F, 16F, normal);
        putVertex(builder, sprite, rgb, 255, a[0], a[1], a[2], 0F, 0F, normal);
        putVertex(builder, sprite, rgb, 255, c[0], c[1], c[2], 16F, 16F, normal);
        putVertex(builder, sprite, rgb, 255, d[0], d[1], d[2], 0F, 16F, normal);
    }

    private static float[] quadNormal(float[] a, float[] b, float[] c) {
        float[] x = {a[0], b[0], c[0]};
        float[] y = {a[1], b[1], c[1]};
        float[] z = {a[2], b[2], c[2]};
        return triangleNormal(x, y, z);
    }

    private static void putVertex(BufferBuilder builder, TextureAtlasSprite sprite, int rgb, int alpha,
            float x, float y, float z, float u, float v, float[] normal) {
        putVertex(builder, sprite, rgb, alpha, x, y, z, u, v, normal[0], normal[1], normal[2]);
    }

    /**
     * Colour is unpacked from 0xRRGGBB with alpha passed separately, and every vertex gets the
     * same full sky light and no overlay.
     */
    private static void putVertex(BufferBuilder builder, TextureAtlasSprite sprite, int rgb, int alpha,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // u and v are texels of a 16-texel sprite; getU/getV take the fraction 0..1 across it.
        builder.addVertex(x, y, z)
                .setColor(rgb >>> 16 & 0xFF, rgb >>> 8 & 0xFF, rgb & 0xFF, alpha)
                .setUv(sprite.getU(u / 16F), sprite.getV(v / 16F))
                .setLight(SURFACE_SKY_LIGHT)
                .setNormal(nx, ny, nz);
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Clamps (value - edge0) / (edge1 - edge0) to t in [0, 1] and returns 3t² - 2t³; t = 0.25
     * gives 0.15625.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Math.max(0F, Math.min(1F, (value - edge0) / (edge1 - edge0)));
        return t * t * (3F - 2F * t);
    }

    /**
     * Closes all five buffers, the proxy ones included, and nulls the fields so later draws find
     * nothing to bind.
     */
    private static void disposeBuffers() {
        close(solidBuffer);
        close(farSolidBuffer);
        close(cutoutBuffer);
        close(proxySolidBuffer);
        close(waterBuffer);
        solidBuffer = null;
        farSolidBuffer = null;
        cutoutBuffer = null;
        proxySolidBuffer = null;
        waterBuffer = null;
    }

    private static void close(VertexBuffer buffer) {
        if (buffer != null) {
            buffer.close();
        }
    }

    /**
     * Sprites are block particle icons. Terrain triangles sample the neutral one and water
     * triangles the water one, while proxies use the rest.
     */
    private record Sprites(TextureAtlasSprite grass, TextureAtlasSprite stone, TextureAtlasSprite water,
                           TextureAtlasSprite leaves, TextureAtlasSprite wood, TextureAtlasSprite bricks,
                           TextureAtlasSprite black, TextureAtlasSprite neutral) {
        /**
         * Looked up through the block model shaper, so the sprites follow the currently loaded
         * models and atlas.
         */
        private static Sprites load(Minecraft minecraft) {
            BlockModelShaper shaper = minecraft.getBlockRenderer().getBlockModelShaper();
            return new Sprites(
                    particle(shaper, Blocks.GRASS_BLOCK.defaultBlockState()),
                    particle(shaper, Blocks.STONE.defaultBlockState()),
                    particle(shaper, Blocks.WATER.defaultBlockState()),
                    particle(shaper, Blocks.OAK_LEAVES.defaultBlockState()),
                    particle(shaper, Blocks.OAK_LOG.defaultBlockState()),
                    particle(shaper, Blocks.STONE_BRICKS.defaultBlockState()),
                    particle(shaper, Blocks.BLACK_CONCRETE.defaultBlockState()),
                    particle(shaper, Blocks.WHITE_CONCRETE.defaultBlockState()));
        }

        private static TextureAtlasSprite particle(BlockModelShaper shaper, BlockState state) {
            return shaper.getParticleIcon(state);
        }
    }
}
