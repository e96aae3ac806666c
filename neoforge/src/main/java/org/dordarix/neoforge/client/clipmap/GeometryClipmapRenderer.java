/*
 * Draws distant terrain as up to six nested square grid levels around the camera, each drawing one
 * shared vertex grid with its own ring index buffer and its own R16 height texture. render checks
 * that the tile map holds one consistent request, rebuilds GL objects through dispose and
 * initialize when grid size, near distance or base spacing change, and uploads only changed
 * texture regions through updateTexture and uploadGridRectangle. draw then sets the uniforms and
 * draws the levels from coarsest to finest, followed by the surface proxies. GL state touched here
 * is captured by State.capture first and put back in a finally block, and all static state is used
 * on the render thread.
 */
package org.dordarix.neoforge.client.clipmap;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;

/**
 * Experimental Geometry Clipmaps renderer using six square nested clipmap
 * levels, each backed by a toroidally updated R16 GPU height texture.
 */
final class GeometryClipmapRenderer {
    /**
     * Must agree with the shaders, which declare every per-level uniform array with six entries
     * and clamp uLevel to 0..5; the upload buffers and per-level GL arrays are sized from it.
     */
    private static final int LEVEL_COUNT = 6;
    /**
     * Read once from a JVM system property when the class loads; it turns on the five-second
     * statistics print and the one-time far plane diagnostic.
     */
    private static final boolean DEBUG =
            Boolean.getBoolean("realscale.experimental.geometryclipmap.debug");
    /**
     * Accumulators for the current debug window; recordDebugFrame sets the start on its first call
     * and resets all of them after each print.
     */
    private static long debugWindowStartNanos;
    private static long debugFrameCount;
    private static long debugTotalRenderNanos;
    private static long debugMaxRenderNanos;
    private static long debugUploadedBytes;
    /**
     * Holds the largest proxy list seen in the window, not a sum across frames.
     */
    private static long debugProxyCount;

    /**
     * The shader treats aGridAndSkirt.xy as grid coordinates in 0..uGridCells and z as a skirt
     * weight that lowers the vertex by the level's skirt depth. A grid point reads its texel at
     * mod(grid + offset, side), where side is uGridCells + 1; with uGridCells 4, grid x 4 and
     * offset 3 it reads texel 2 at u = 2.5 / 5 = 0.5. The R16 value in 0..1 is mapped onto
     * uHeightMin..uHeightMax, heights at or below uSeaLevel are flattened to the sea plane, and
     * positions are emitted relative to the camera.
     */
    private static final String VERTEX_SHADER = """
        #version 410 core
        layout(location = 0) in vec3 aGridAndSkirt;
        uniform mat4 uViewProjection;
        uniform sampler2D uHeightMap;
        uniform vec2 uOrigin[6];
        uniform vec2 uNoiseOrigin[6];
        uniform float uCameraY;
        uniform float uSpacing[6];
        uniform float uGridCells;
        uniform float uHeightMin;
        uniform float uHeightMax;
        uniform float uSeaLevel;
        uniform float uSkirtDepth[6];
        uniform float uMorphBandCells[6];
        uniform float uInnerHalfCells[6];
        uniform vec2 uTextureOffset[6];
        uniform int uLevel;
        out float vHeight;
        out float vOcean;
        out float vDistance;
        out vec3 vPosition;
        out vec2 vNoisePosition;
        out vec3 vSmoothNormal;
        out float vNormalBlend;

        float surfaceHeightAt(vec2 sampleUv) {
            float encoded = texture(uHeightMap, sampleUv).r;
            return max(mix(uHeightMin, uHeightMax, encoded), uSeaLevel);
        }

        void main() {
            vec2 grid = aGridAndSkirt.xy;
            int levelIndex = clamp(uLevel, 0, 5);
            float levelSpacing = uSpacing[levelIndex];
            float levelSkirtDepth = uSkirtDepth[levelIndex];
            float levelMorphBand = uMorphBandCells[levelIndex];
            vec2 levelOrigin = uOrigin[levelIndex];
            vec2 levelNoiseOrigin = uNoiseOrigin[levelIndex];
            vec2 levelTextureOffset = uTextureOffset[levelIndex];
            float side = uGridCells + 1.0;
            vec2 textureGrid = mod(grid + levelTextureOffset, side);
            vec2 uv = (textureGrid + vec2(0.5)) / side;
            float h = mix(uHeightMin, uHeightMax, texture(uHeightMap, uv).r);
            float edgeCells = min(min(grid.x, grid.y),
                min(uGridCells - grid.x, uGridCells - grid.y));
            float holeEdgeCells = max(abs(grid.x - uGridCells * 0.5),
                abs(grid.y - uGridCells * 0.5)) - uInnerHalfCells[levelIndex];
            // Use neighboring height texels for smooth normals. The inner
            // hole and outer perimeter are excluded because wrapped
            // neighbors at those boundaries are not reliable.
            vec2 texel = vec2(1.0 / side);
            float hLeft = surfaceHeightAt(uv - vec2(texel.x, 0.0));
            float hRight = surfaceHeightAt(uv + vec2(texel.x, 0.0));
            float hDown = surfaceHeightAt(uv - vec2(0.0, texel.y));
            float hUp = surfaceHeightAt(uv + vec2(0.0, texel.y));
            vSmoothNormal = normalize(vec3(
                hLeft - hRight, 2.0 * levelSpacing, hDown - hUp));
            float normalSafeCells = min(holeEdgeCells,
                edgeCells - levelMorphBand);
            vNormalBlend = smoothstep(0.0, 2.0, normalSafeCells);

            // A fine outer boundary must converge on the 2x parent grid.
            // These parent heights are sampled at even vertices of this
            // SAME R16 texture; no additional worldgen or network data.
            if (levelMorphBand > 0.0 && edgeCells < levelMorphBand) {
                vec2 parentGrid = floor(grid * 0.5) * 2.0;
                vec2 parentTextureGrid = mod(parentGrid + levelTextureOffset, side);
                vec2 parentUV = (parentTextureGrid + vec2(0.5)) / side;
                float pixelStep = 2.0 / side;
                vec2 blend = (grid - parentGrid) * 0.5;
                float h00 = texture(uHeightMap, parentUV).r;
                float h10 = texture(uHeightMap,
                    parentUV + vec2(pixelStep, 0.0)).r;
                float h01 = texture(uHeightMap,
                    parentUV + vec2(0.0, pixelStep)).r;
                float h11 = texture(uHeightMap,
                    parentUV + vec2(pixelStep, pixelStep)).r;
                float parentHeight = mix(mix(h00, h10, blend.x),
                    mix(h01, h11, blend.x), blend.y);
                parentHeight = mix(uHeightMin, uHeightMax, parentHeight);
                float morph = 1.0 - smoothstep(0.0,
                    levelMorphBand, edgeCells);
                h = mix(h, parentHeight, morph);
            }
            float ocean = step(h, uSeaLevel);
            float surfaceY = mix(h, uSeaLevel, ocean)
                - aGridAndSkirt.z * levelSkirtDepth;

            vec2 worldXZ = levelOrigin + grid * levelSpacing;
            vec3 relative = vec3(worldXZ.x, surfaceY - uCameraY, worldXZ.y);
            vHeight = h;
            vOcean = ocean;
            vPosition = relative;
            vDistance = length(relative.xz);
            // World-aligned coordinates are filtered in the fragment
            // stage using screen-space derivatives, preventing coarse
            // outer LOD vertices from aliasing into visible color speckle.
            vNoisePosition = levelNoiseOrigin + grid * levelSpacing;
            gl_Position = uViewProjection * vec4(relative, 1.0);
        }
        """;

    /**
     * Fragments closer than uNearClipBlocks horizontally are dropped. The normal blends a face
     * normal built from screen-space derivatives with the interpolated smooth normal, weighted by
     * vNormalBlend. Two filtered value-noise fields give a moisture value that picks dry grass or
     * grass; rock follows slope and altitude, sand follows low flat ground, and snow follows
     * altitude shifted by noise. Ocean fragments use the water colour with a lighter shallow tint,
     * then Lambert lighting with ambient plus direct terms and distance fog are applied. hashCell
     * inputs are wrapped by the period in valueNoise, so each field repeats.
     */
    private static final String FRAGMENT_SHADER = """
        #version 410 core
        in float vHeight;
        in float vOcean;
        in float vDistance;
        in vec3 vPosition;
        in vec2 vNoisePosition;
        in vec3 vSmoothNormal;
        in float vNormalBlend;
        uniform float uFogStart;
        uniform float uFogEnd;
        uniform float uNearClipBlocks;
        uniform float uSeaLevel;
        uniform vec3 uSunDirection;
        uniform float uAmbientLight;
        uniform float uDirectLight;
        uniform vec3 uFogColor;
        out vec4 fragColor;

        float hashCell(vec2 p) {
            vec3 p3 = fract(vec3(p.x, p.y, p.x) * 0.1031);
            p3 += dot(p3, p3.yzx + 33.33);
            return fract((p3.x + p3.y) * p3.z);
        }
        float valueNoise(vec2 p, float period) {
            vec2 i = floor(p);
            vec2 f = fract(p);
            f = f * f * (3.0 - 2.0 * f);
            float a = hashCell(mod(i, period));
            float b = hashCell(mod(i + vec2(1.0, 0.0), period));
            float c = hashCell(mod(i + vec2(0.0, 1.0), period));
            float d = hashCell(mod(i + vec2(1.0, 1.0), period));
            return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);
        }

        // Fade noise to neutral before its world-space cells become
        // sub-pixel. This suppresses aliasing, shimmer and distant grain.
        float filteredValueNoise(vec2 worldXZ, float cellSize, float period) {
            vec2 p = worldXZ / cellSize;
            float footprint = max(length(dFdx(p)), length(dFdy(p)));
            float weight = 1.0 - smoothstep(0.20, 0.65, footprint);
            if (weight <= 0.001) return 0.5;
            return mix(0.5, valueNoise(p, period), weight);
        }

        void main() {
            // Leave almost all real near chunks to the vanilla renderer,
            // retaining one chunk of overlap so no hole opens at the seam.
            if (length(vPosition.xz) < uNearClipBlocks) discard;

            // One texture lookup in the vertex shader; derive mesh normals
            // from GPU derivatives rather than sampling four extra heights.
            vec3 rawNormal = cross(dFdx(vPosition), dFdy(vPosition));
            float normalLength = length(rawNormal);
            vec3 faceNormal = normalLength > 0.00001
                ? rawNormal / normalLength : vec3(0.0, 1.0, 0.0);
            if (faceNormal.y < 0.0) faceNormal = -faceNormal;
            vec3 normal = normalize(mix(faceNormal,
                normalize(vSmoothNormal), clamp(vNormalBlend, 0.0, 1.0)));
            float slope = 1.0 - clamp(normal.y, 0.0, 1.0);

            // Broad, derivative-filtered fields retain natural regional
            // variation without high-frequency per-vertex material noise.
            float macro = filteredValueNoise(vNoisePosition, 2048.0, 128.0);
            float regional = filteredValueNoise(vNoisePosition, 512.0, 512.0);
            float moisture = clamp(0.72 * macro + 0.28 * regional, 0.0, 1.0);

            vec3 dryGrass = vec3(0.37, 0.34, 0.22);
            vec3 grass = vec3(0.18, 0.34, 0.16);
            vec3 rock = vec3(0.42, 0.40, 0.37);
            vec3 sand = vec3(0.61, 0.55, 0.38);
            vec3 snow = vec3(0.84, 0.88, 0.91);
            vec3 water = vec3(0.065, 0.23, 0.33);

            vec3 land = mix(dryGrass, grass, smoothstep(0.15, 0.85, moisture));
            float rockCover = max(smoothstep(0.16, 0.55, slope),
                smoothstep(uSeaLevel + 197.0, uSeaLevel + 737.0, vHeight) * 0.6);
            land = mix(land, rock, rockCover);
            float beach = (1.0 - smoothstep(uSeaLevel + 2.0, uSeaLevel + 25.0, vHeight))
                * (1.0 - smoothstep(0.10, 0.34, slope));
            land = mix(land, sand, 0.85 * beach);
            float snowCover = smoothstep(uSeaLevel + 677.0, uSeaLevel + 1157.0,
                vHeight + (macro - 0.5) * 130.0);
            land = mix(land, snow, snowCover);

            // Terrain shape, slope and biome palette carry the scene;
            // material noise remains subtle instead of dominating it.
            float variation = mix(0.97, 1.03, regional);
            land *= variation;
            vec3 color = mix(land, water * mix(0.97, 1.03, macro), vOcean);
            float shallowShore = vOcean *
                (1.0 - smoothstep(0.0, 5.0, uSeaLevel - vHeight));
            color = mix(color, vec3(0.52, 0.64, 0.61),
                shallowShore * 0.23);
            float diffuse = max(dot(normal, uSunDirection), 0.0);
            color *= uAmbientLight + uDirectLight * diffuse;

            float fog = smoothstep(uFogStart, uFogEnd, vDistance);
            fragColor = vec4(mix(color, uFogColor, fog), 1.0);
        }
        """;

    /**
     * Direct buffers reused every frame for uniform uploads; draw clears, fills and flips each
     * one, so they belong to the render thread. The vec2 arrays need two floats per level, hence
     * LEVEL_COUNT * 2.
     */
    private static final FloatBuffer MATRIX_UPLOAD = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer ORIGIN_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT * 2);
    private static final FloatBuffer NOISE_ORIGIN_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT * 2);
    private static final FloatBuffer TEXTURE_OFFSET_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT * 2);
    private static final FloatBuffer SPACING_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT);
    private static final FloatBuffer SKIRT_DEPTH_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT);
    private static final FloatBuffer MORPH_BAND_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT);
    private static final FloatBuffer INNER_HALF_CELLS_UPLOAD = BufferUtils.createFloatBuffer(LEVEL_COUNT);
    /**
     * Scratch matrices reused each frame so draw allocates none; EXTENDED_PROJECTION receives the
     * event projection with its far plane moved out.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f EXTENDED_PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * Makes the far plane diagnostic print only once per initialization; dispose clears it so it
     * prints again after a rebuild.
     */
    private static boolean farPlaneDiagnosticLogged;

    /**
     * Zero means no GL resources exist; render treats it as the signal to call initialize.
     */
    private static int program;
    private static UniformLocations uniforms;
    private static ClipmapFogRange fogRange;
    /**
     * Holds (cells + 1) squared shorts, enough for the largest piece uploadGridRectangle can send
     * for one level texture.
     */
    private static ShortBuffer reusableHeightUpload;
    private static int vao;
    private static int vertexBuffer;
    /**
     * These per-level arrays stay empty until initialize, which gives each LEVEL_COUNT entries;
     * dispose empties them again.
     */
    private static int[] elementBuffers = new int[0];
    private static int[] textures = new int[0];
    private static int[] indexCounts = new int[0];
    /**
     * Half-width in cells of the hole cut from each level's ring; the same value feeds the index
     * mesh, the incremental update plan and the uInnerHalfCells uniform.
     */
    private static int[] innerHalfCells = new int[0];
    /**
     * Together with program == 0, these -1 sentinels make the configuration check in render call
     * initialize on the first frame and after dispose.
     */
    private static int gridCells = -1;
    private static int nearChunks = -1;
    private static int baseSpacing = -1;
    /**
     * Per level, what the height texture currently holds: the source tile, its settings and the
     * toroidal offsets. A null entry means the contents are unknown, which forces a full upload.
     */
    private static final TextureWindow[] textureWindows =
            new TextureWindow[LEVEL_COUNT];

    private GeometryClipmapRenderer() {}

    /**
     * Returns false, drawing nothing, when inputs are missing, the first tile belongs to another
     * dimension or the tiles disagree. The map is read as a list keyed 0..size-1, so a missing key
     * yields null and fails the check. Every tile must share the first tile's request id, grid
     * size, near distance and height range, carry its own key as levelIndex, and use base spacing
     * doubled per level: base 8 with three tiles needs spacings 8, 16 and 32.
     */
    static boolean render(
            RenderLevelStageEvent event,
            Map<Integer, ClipmapHeightTilePayload> tiles,
            String dimensionKey,
            List<VisibleSurfaceProxy> proxies,
            ClipmapEnvironment.State environment) {
        RenderSystem.assertOnRenderThread();
        if (tiles == null || tiles.isEmpty()
                || proxies == null || environment == null) return false;
        // Key 0 is the finest level and supplies the reference values the loop below checks the
        // rest against.
        ClipmapHeightTilePayload first = tiles.get(0);
        if (first == null || !first.dimensionKey().equals(dimensionKey)) {
            return false;
        }
        int nextGridCells = first.gridCells();
        int nextNearChunks = first.nearRenderDistanceChunks();
        int nextBaseSpacing = first.cellSpacingBlocks();
        long nextRequestId = first.requestId();
        int nextMinHeight = first.minHeight();
        int nextMaxHeight = first.maxHeight();
        for (int index = 0; index < tiles.size(); index++) {
            ClipmapHeightTilePayload tile = tiles.get(index);
            // The shift is done in long so a large base spacing at a high level cannot wrap around
            // int before the comparison.
            long expectedSpacing = (long) nextBaseSpacing << index;
            if (tile == null
                    || !dimensionKey.equals(tile.dimensionKey())
                    || tile.requestId() != nextRequestId
                    || tile.gridCells() != nextGridCells
                    || tile.nearRenderDistanceChunks() != nextNearChunks
                    || tile.cellSpacingBlocks() != expectedSpacing
                    || tile.minHeight() != nextMinHeight
                    || tile.maxHeight() != nextMaxHeight
                    || tile.levelIndex() != index) {
                return false;
            }
        }
        long renderStartedNanos = DEBUG ? System.nanoTime() : 0L;
        long uploadedBytesThisFrame = 0L;
        boolean completedFrame = false;
        // Captured before any GL change, so the finally block restores the caller's state even
        // when initialize, an upload or draw throws.
        State state = State.capture();
        try {
            // Unbind any pixel unpack buffer so texture uploads read from
            // the supplied client-side buffer.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Only these three settings decide the mesh, hole sizes and texture sizes, so only
            // they trigger a rebuild; a new request id or height range is handled per level by a
            // full texture upload because TextureWindow.matches fails.
            if (program == 0 || gridCells != nextGridCells
                    || nearChunks != nextNearChunks
                    || baseSpacing != nextBaseSpacing) {
                dispose();
                initialize(nextGridCells, nextNearChunks, nextBaseSpacing);
            }
            // Alignment 1 because rows of 16-bit samples need not be 4-byte aligned: a piece 3
            // texels wide is 6 bytes per row. Zero row length and skips make GL read the buffer as
            // tightly packed from its first sample, and byte swapping stays off; State puts the
            // caller's values back.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
            // Each level uploads only what changed since its last tile; the byte count is summed
            // only when debugging.
            for (int i = 0; i < tiles.size(); i++) {
                ClipmapHeightTilePayload tile = tiles.get(i);
                long bytes = updateTexture(i, tile);
                if (DEBUG) uploadedBytesThisFrame += bytes;
            }
            // Recomputed with the number of levels actually received, whereas initialize used
            // LEVEL_COUNT.
            fogRange = ClipmapFogRange.forGrid(nextGridCells, nextBaseSpacing, tiles.size());
            draw(event, tiles, proxies, environment);
            // Set only after draw returns, so a frame that throws is left out of the debug
            // statistics.
            completedFrame = true;
            return true;
        } finally {
            state.restore();
            if (DEBUG && completedFrame) {
                recordDebugFrame(System.nanoTime() - renderStartedNanos,
                        uploadedBytesThisFrame, proxies.size());
            }
        }
    }

    /**
     * Adds one frame to the running window and, once at least five seconds have passed, prints
     * average and maximum CPU submit time, frames per second, KiB uploaded and the largest proxy
     * set, then starts a new window. For example 300 frames in 5.0 s prints avgFPS=60.0, and an
     * average time is total nanoseconds over frame count divided by one million.
     */
    private static void recordDebugFrame(
            long elapsedNanos, long uploadedBytes, int proxyCount) {
        long now = System.nanoTime();
        if (debugWindowStartNanos == 0L) debugWindowStartNanos = now;
        debugFrameCount++;
        debugTotalRenderNanos += elapsedNanos;
        debugMaxRenderNanos = Math.max(debugMaxRenderNanos, elapsedNanos);
        debugUploadedBytes += uploadedBytes;
        debugProxyCount = Math.max(debugProxyCount, proxyCount);

        long windowNanos = now - debugWindowStartNanos;
        // 5_000_000_000 ns is the five-second window; until then the values only accumulate.
        if (windowNanos < 5_000_000_000L) return;
        double seconds = windowNanos / 1_000_000_000.0;
        double averageMs = (double) debugTotalRenderNanos
                / debugFrameCount / 1_000_000.0;
        double maxMs = debugMaxRenderNanos / 1_000_000.0;
        double fps = debugFrameCount / seconds;
        double uploadKiB = debugUploadedBytes / 1024.0;
        System.out.printf(Locale.ROOT,
                "[RealScale Geometry Clipmap] client avgFPS=%.1f cpuSubmitAvg=%.2fms cpuSubmitMax=%.2fms upload=%.1fKiB/5s maxProxySet=%d%n",
                fps, averageMs, maxMs, uploadKiB, debugProxyCount);
        // The new window starts at this frame's timestamp, so nothing is counted twice.
        debugWindowStartNanos = now;
        debugFrameCount = 0L;
        debugTotalRenderNanos = 0L;
        debugMaxRenderNanos = 0L;
        debugUploadedBytes = 0L;
        debugProxyCount = 0L;
    }

    /**
     * Deletes every GL object this class owns and the proxy renderer's resources, then returns all
     * fields to their empty sentinels so the next render initializes again. It also works when
     * nothing was allocated, since each delete is guarded by a non-zero check and the arrays start
     * empty; initialize relies on that to clean up after a partial failure.
     */
    static void dispose() {
        RenderSystem.assertOnRenderThread();
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (vertexBuffer != 0) GL15.glDeleteBuffers(vertexBuffer);
        for (int buffer : elementBuffers) {
            if (buffer != 0) GL15.glDeleteBuffers(buffer);
        }
        for (int texture : textures) {
            if (texture != 0) GL11.glDeleteTextures(texture);
        }
        if (program != 0) GL20.glDeleteProgram(program);
        VisibleSurfaceProxyRenderer.dispose();
        program = 0;
        uniforms = null;
        fogRange = null;
        reusableHeightUpload = null;
        farPlaneDiagnosticLogged = false;
        vao = 0;
        vertexBuffer = 0;
        elementBuffers = new int[0];
        textures = new int[0];
        indexCounts = new int[0];
        innerHalfCells = new int[0];
        gridCells = -1;
        nearChunks = -1;
        baseSpacing = -1;
        // Clearing the windows makes the first upload into any new textures a full one.
        for (int i = 0; i < textureWindows.length; i++) textureWindows[i] = null;
    }

    /**
     * Builds, in order, the shader program and uniform locations, the shared grid vertex buffer
     * bound into the VAO as attribute 0, and for each level an index buffer and an empty
     * side-by-side R16 texture. If any step throws, dispose frees whatever was created and the
     * failure is rethrown, leaving the class uninitialized.
     */
    private static void initialize(int cells, int near, int spacing) {
        try {
            // Stored before any GL call; on failure dispose sets them back to -1, so the next
            // render tries again.
            gridCells = cells;
            nearChunks = near;
            baseSpacing = spacing;
            program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            uniforms = UniformLocations.lookup(program);
            fogRange = ClipmapFogRange.forGrid(cells, spacing, LEVEL_COUNT);
            reusableHeightUpload = BufferUtils.createShortBuffer(
                    (cells + 1) * (cells + 1));
            vao = GL30.glGenVertexArrays();
            vertexBuffer = GL15.glGenBuffers();
            if (vao == 0 || vertexBuffer == 0) {
                throw new IllegalStateException("OpenGL failed to allocate Geometry Clipmap vertex resources");
            }
            elementBuffers = new int[LEVEL_COUNT];
            textures = new int[LEVEL_COUNT];
            indexCounts = new int[LEVEL_COUNT];
            innerHalfCells = new int[LEVEL_COUNT];
            // One texel per grid vertex, so a grid of cells cells has cells + 1 samples along each
            // side.
            int side = cells + 1;

            float[] meshVertices = ClipmapRingMesh.vertices(cells);
            FloatBuffer vertices = BufferUtils.createFloatBuffer(meshVertices.length);
            vertices.put(meshVertices).flip();

            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(0);
            // Three tightly packed floats per vertex, feeding aGridAndSkirt at location 0.
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0L);

            for (int level = 0; level < LEVEL_COUNT; level++) {
                // Shifted in long, matching the spacing check in render.
                long levelSpacing = (long) spacing << level;
                // Level 0's hole is near * 16 blocks minus sixteen cells, in cells: near 12 with
                // spacing 4 gives (192 - 64) / 4 = 32. Coarser levels use cells / 4, which is the
                // footprint of the next finer level: cells * s blocks at spacing s is cells / 2
                // cells at spacing 2s, half-width cells / 4, so 256 cells give 64. toIntExact
                // throws ArithmeticException if the value leaves int range.
                int holeRadius = level == 0
                        ? Math.toIntExact(((long) near * 16L - levelSpacing * 32L / 2L) / levelSpacing)
                        : cells / 4;
                innerHalfCells[level] = holeRadius;
                int[] indices = ClipmapRingMesh.indices(cells, holeRadius);
                indexCounts[level] = indices.length;
                IntBuffer indexBuffer = BufferUtils.createIntBuffer(indices.length);
                indexBuffer.put(indices).flip();

                elementBuffers[level] = GL15.glGenBuffers();
                if (elementBuffers[level] == 0) {
                    throw new IllegalStateException("OpenGL failed to allocate clipmap index buffer " + level);
                }
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffers[level]);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL15.GL_STATIC_DRAW);

                textures[level] = GL11.glGenTextures();
                if (textures[level] == 0) {
                    throw new IllegalStateException("OpenGL failed to allocate clipmap height texture " + level);
                }
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[level]);
                // Nearest filtering makes each vertex read exactly its own texel, since the shader
                // samples texel centres.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                // Repeat wrapping lets the shader's neighbour samples at uv plus or minus one
                // texel wrap around the toroidal texture instead of clamping at the edges.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                // Storage only, with no data; the contents stay undefined until the first full
                // upload, which the null texture window guarantees.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R16, side, side, 0,
                        GL11.GL_RED, GL11.GL_UNSIGNED_SHORT, (ShortBuffer) null);
            }
            // The VAO keeps the attribute setup; render's State restore puts back the caller's
            // bindings afterwards anyway.
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        } catch (RuntimeException | Error failure) {
            dispose();
            throw failure;
        }
    }

    /**
     * Brings one level's texture up to date with tile and returns the bytes sent. When the
     * previous window has the same request id and settings, ClipmapTextureUpdatePlan.between works
     * out the rectangles and new offsets from the old and new origins; otherwise fullUpload is
     * used. The window is then recorded, and bytes are samples times two, so a plan of 66049
     * samples reports 132098 bytes.
     */
    private static long updateTexture(
            int level, ClipmapHeightTilePayload tile) {
        TextureWindow previous = textureWindows[level];
        // Identity check: the very same payload object has already been written into this texture.
        if (previous != null && previous.sourceTile() == tile) return 0L;
        boolean compatible = previous != null && previous.matches(tile);
        ClipmapTextureUpdatePlan.Plan plan = compatible
                ? ClipmapTextureUpdatePlan.between(
                        tile.gridCells(),
                        tile.cellSpacingBlocks(),
                        previous.originX(),
                        previous.originZ(),
                        previous.offsetX(),
                        previous.offsetZ(),
                        tile.originX(),
                        tile.originZ(),
                        innerHalfCells[level])
                : ClipmapTextureUpdatePlan.fullUpload(tile.gridCells());
        // When the plan has no rectangles, nothing is bound; the window is still recorded so the
        // next comparison starts from this tile's origin and offsets.
        if (!plan.rectangles().isEmpty()) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[level]);
            for (ClipmapTextureUpdatePlan.Rect rectangle : plan.rectangles()) {
                uploadGridRectangle(tile, rectangle, plan.offsetX(),
                        plan.offsetZ());
            }
        }
        textureWindows[level] = new TextureWindow(
                tile,
                tile.requestId(),
                tile.dimensionKey(),
                tile.nearRenderDistanceChunks(),
                tile.gridCells(),
                tile.cellSpacingBlocks(),
                tile.originX(),
                tile.originZ(),
                tile.minHeight(),
                tile.maxHeight(),
                plan.offsetX(),
                plan.offsetZ());
        return plan.uploadedSamples() * (long) Short.BYTES;
    }

    /**
     * Copies one rectangle of the tile grid into the texture at its position shifted by the
     * toroidal offset modulo side. A rectangle running past the texture edge is split, in each
     * axis, into a part up to the edge and a part that restarts at texel 0, giving up to four
     * uploads. With side 257, x 100, width 20 and offset 150, the destination is 250, the first
     * part 7 wide, and the second 13 wide from source x 107 to target x 0.
     */
    private static void uploadGridRectangle(
            ClipmapHeightTilePayload tile,
            ClipmapTextureUpdatePlan.Rect rectangle,
            int offsetX,
            int offsetZ) {
        int side = tile.gridCells() + 1;
        int destinationX =
                Math.floorMod(rectangle.x() + offsetX, side);
        int destinationZ =
                Math.floorMod(rectangle.z() + offsetZ, side);
        int firstWidth =
                Math.min(rectangle.width(), side - destinationX);
        int secondWidth = rectangle.width() - firstWidth;
        int firstHeight =
                Math.min(rectangle.height(), side - destinationZ);
        int secondHeight = rectangle.height() - firstHeight;
        int[] widths = {firstWidth, secondWidth};
        int[] heights = {firstHeight, secondHeight};
        int[] sourceX = {rectangle.x(), rectangle.x() + firstWidth};
        int[] sourceZ = {rectangle.z(), rectangle.z() + firstHeight};
        int[] targetX = {destinationX, 0};
        int[] targetZ = {destinationZ, 0};
        ShortBuffer buffer = reusableHeightUpload;
        for (int zPart = 0; zPart < 2; zPart++) {
            // A zero-sized part means the rectangle did not cross the edge in that axis.
            if (heights[zPart] == 0) continue;
            for (int xPart = 0; xPart < 2; xPart++) {
                if (widths[xPart] == 0) continue;
                // Each piece reuses the one buffer: cleared, filled with exactly that piece's
                // samples, then flipped so glTexSubImage2D reads from position 0 up to what was
                // written.
                buffer.clear();
                tile.copyHeightsRegionTo(sourceX[xPart],
                        sourceZ[zPart], widths[xPart],
                        heights[zPart], buffer);
                buffer.flip();
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                        targetX[xPart], targetZ[zPart],
                        widths[xPart], heights[zPart],
                        GL11.GL_RED, GL11.GL_UNSIGNED_SHORT,
                        buffer);
            }
        }
    }

    /**
     * Snapshot of a level texture's contents: the payload it came from, the settings that must
     * stay equal for an incremental update, the origin it was aligned to, and the toroidal offsets
     * the shader adds through uTextureOffset.
     */
    private record TextureWindow(
            ClipmapHeightTilePayload sourceTile,
            long requestId,
            String dimensionKey,
            int nearChunks,
            int gridCells,
            int spacing,
            long originX,
            long originZ,
            int minHeight,
            int maxHeight,
            int offsetX,
            int offsetZ) {
        /**
         * Compares everything except origin and offsets, because a moved origin is handled by
         * uploading only the exposed rectangles; the level index needs no check since each window
         * belongs to one slot.
         */
        private boolean matches(ClipmapHeightTilePayload tile) {
            return requestId == tile.requestId()
                    && dimensionKey.equals(tile.dimensionKey())
                    && nearChunks == tile.nearRenderDistanceChunks()
                    && gridCells == tile.gridCells()
                    && spacing == tile.cellSpacingBlocks()
                    && minHeight == tile.minHeight()
                    && maxHeight == tile.maxHeight();
        }
    }

    /**
     * Sets depth testing with LEQUAL and depth writes, turns off blending and culling, and builds
     * a camera-relative view-projection whose far plane reaches at least one and a half times the
     * fog end. It then uploads the shared and per-level uniforms, draws each level with its own
     * texture and index buffer, and finally hands the proxies to VisibleSurfaceProxyRenderer with
     * the same extended projection.
     */
    private static void draw(
            RenderLevelStageEvent event,
            Map<Integer, ClipmapHeightTilePayload> tiles,
            List<VisibleSurfaceProxy> proxies,
            ClipmapEnvironment.State environment) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // Strip the view translation; clipmap positions are uploaded
        // relative to the camera.
        GL20.glUseProgram(program);
        // Copied into scratch matrices, so the event's matrices are left unchanged.
        Matrix4f modelView = MODEL_VIEW.set(event.getModelViewMatrix());
        modelView.setTranslation(0.0F, 0.0F, 0.0F);
        Matrix4f projection =
                EXTENDED_PROJECTION.set(event.getProjectionMatrix());
        float vanillaFarPlane =
                ClipmapProjectionMath.farPlaneBlocks(projection);
        // Terrain must still be drawn where fog finishes, so the far plane grows to 1.5 times the
        // fog end when the vanilla plane is shorter: a fog end of 20000 blocks asks for 30000.
        float requiredFarPlane =
                Math.max(vanillaFarPlane, fogRange.endBlocks() * 1.50F);
        float actualFarPlane =
                ClipmapProjectionMath.extendFarPlane(projection, requiredFarPlane);
        if (DEBUG && !farPlaneDiagnosticLogged) {
            farPlaneDiagnosticLogged = true;
            System.out.printf(Locale.ROOT,
                    "[RealScale Geometry Clipmap] projectionFar vanilla=%.1f clipmap=%.1f fogEnd=%.1f blocks%n",
                    vanillaFarPlane, actualFarPlane, fogRange.endBlocks());
        }
        // Projection times model-view, because JOML's mul multiplies on the right.
        Matrix4f viewProjection = VIEW_PROJECTION.set(projection).mul(modelView);
        FloatBuffer matrix = MATRIX_UPLOAD;
        matrix.clear();
        // get leaves the position at 0, so all 16 floats remain to upload.
        viewProjection.get(matrix);
        GL20.glUniformMatrix4fv(uniforms.viewProjection(), false, matrix);
        Camera camera = event.getCamera();
        double cameraX = camera.getPosition().x;
        double cameraY = camera.getPosition().y;
        double cameraZ = camera.getPosition().z;
        // Only the camera Y goes to the shader; X and Z are subtracted from each level origin in
        // double below, keeping float precision near the camera even far from the world origin.
        GL20.glUniform1f(uniforms.cameraY(), (float) cameraY);
        GL20.glUniform1f(uniforms.gridCells(), gridCells);
        // Level 0's range serves every level because render already required all tiles to share
        // it.
        ClipmapHeightTilePayload heightRange = tiles.get(0);
        GL20.glUniform1f(uniforms.heightMin(), heightRange.minHeight());
        GL20.glUniform1f(uniforms.heightMax(), heightRange.maxHeight());
        GL20.glUniform1f(uniforms.seaLevel(), environment.seaLevel());
        GL20.glUniform3f(uniforms.sunDirection(), environment.sunX(),
                environment.sunY(), environment.sunZ());
        GL20.glUniform1f(uniforms.ambientLight(), environment.ambientLight());
        GL20.glUniform1f(uniforms.directLight(), environment.directLight());
        GL20.glUniform1f(uniforms.fogStart(), fogRange.startBlocks());
        GL20.glUniform1f(uniforms.fogEnd(), fogRange.endBlocks());
        ClipmapFogColor.upload(uniforms.fogColor());
        // Sampler unit 0, where the draw loop binds each level's texture.
        GL20.glUniform1i(uniforms.heightMap(), 0);
        // Near chunks times 16 blocks minus one chunk, never below zero: 12 chunks give 176
        // blocks.
        GL20.glUniform1f(uniforms.nearClipBlocks(), Math.max(0.0F, nearChunks * 16.0F - 16.0F));

        FloatBuffer originUpload = ORIGIN_UPLOAD;
        FloatBuffer noiseOriginUpload = NOISE_ORIGIN_UPLOAD;
        FloatBuffer textureOffsetUpload = TEXTURE_OFFSET_UPLOAD;
        FloatBuffer spacingUpload = SPACING_UPLOAD;
        FloatBuffer skirtDepthUpload = SKIRT_DEPTH_UPLOAD;
        FloatBuffer morphBandUpload = MORPH_BAND_UPLOAD;
        FloatBuffer innerHalfCellsUpload = INNER_HALF_CELLS_UPLOAD;
        originUpload.clear();
        noiseOriginUpload.clear();
        textureOffsetUpload.clear();
        spacingUpload.clear();
        skirtDepthUpload.clear();
        morphBandUpload.clear();
        innerHalfCellsUpload.clear();
        // All six array entries are always written so each uniform array gets a full upload;
        // levels with no tile get placeholders and are never drawn, since the draw loop stops at
        // tiles.size(). textureWindows[i] is set for every present tile because render ran
        // updateTexture on each before draw.
        for (int i = 0; i < LEVEL_COUNT; i++) {
            ClipmapHeightTilePayload tile = tiles.get(i);
            if (tile == null) {
                originUpload.put(0.0F).put(0.0F);
                noiseOriginUpload.put(0.0F).put(0.0F);
                textureOffsetUpload.put(0.0F).put(0.0F);
                spacingUpload.put(1.0F);
                skirtDepthUpload.put(0.0F);
                morphBandUpload.put(0.0F);
                innerHalfCellsUpload.put(0.0F);
            } else {
                TextureWindow textureWindow = textureWindows[i];
                // The subtraction happens in double before the cast, so only the small
                // camera-relative value is rounded to float.
                originUpload
                        .put((float) (tile.originX() - cameraX))
                        .put((float) (tile.originZ() - cameraZ));
                // Noise coordinates wrap every 262144 blocks, the period of the fragment shader's
                // noise (2048 x 128 and 512 x 512), so every level sees the same noise at a point.
                noiseOriginUpload
                        .put(Math.floorMod(tile.originX(), 262_144L))
                        .put(Math.floorMod(tile.originZ(), 262_144L));
                // The offsets the texture was last written with, so the shader's mod lookup finds
                // each grid point's texel.
                textureOffsetUpload
                        .put(textureWindow.offsetX())
                        .put(textureWindow.offsetZ());
                spacingUpload.put(tile.cellSpacingBlocks());
                // Skirt depth scales with cell size, clamped to 4..32 blocks.
                skirtDepthUpload.put(Math.min(32.0F,
                        Math.max(4.0F, tile.cellSpacingBlocks() * 0.125F)));
                // The coarsest drawn level has no parent grid to blend toward, so its morph band
                // is zero; every finer level blends over eight cells at its outer edge.
                morphBandUpload.put(i == tiles.size() - 1 ? 0.0F : 8.0F);
                innerHalfCellsUpload.put(innerHalfCells[i]);
            }
        }
        // Flip sets each limit to the values written, which LWJGL uses as the element count for
        // the glUniform*fv calls.
        originUpload.flip();
        noiseOriginUpload.flip();
        textureOffsetUpload.flip();
        spacingUpload.flip();
        skirtDepthUpload.flip();
        morphBandUpload.flip();
        innerHalfCellsUpload.flip();
        GL20.glUniform2fv(uniforms.origin(), originUpload);
        GL20.glUniform2fv(uniforms.noiseOrigin(), noiseOriginUpload);
        GL20.glUniform2fv(uniforms.textureOffset(), textureOffsetUpload);
        GL20.glUniform1fv(uniforms.spacing(), spacingUpload);
        GL20.glUniform1fv(uniforms.skirtDepth(), skirtDepthUpload);
        GL20.glUniform1fv(uniforms.morphBandCells(), morphBandUpload);
        GL20.glUniform1fv(uniforms.innerHalfCells(), innerHalfCellsUpload);

        GL30.glBindVertexArray(vao);
        // Coarsest first; uLevel picks the per-level entries of the uniform arrays, and each level
        // needs its own texture and its own index buffer with its own hole size.
        for (int level = tiles.size() - 1; level >= 0; level--) {
            GL20.glUniform1i(uniforms.level(), level);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[level]);
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffers[level]);
            GL11.glDrawElements(GL11.GL_TRIANGLES, indexCounts[level], GL11.GL_UNSIGNED_INT, 0L);
        }
        GL30.glBindVertexArray(0);

        // Proxies are drawn after the terrain, centred on the finest level.
        ClipmapHeightTilePayload centreTile = tiles.get(0);
        // Centre of the finest level: origin plus half the grid in cells times spacing, so origin
        // -512 with 256 cells of 4 blocks gives -512 + 128 * 4 = 0.
        long centreX = centreTile.originX()
                + (long) (centreTile.gridCells() / 2)
                * centreTile.cellSpacingBlocks();
        long centreZ = centreTile.originZ()
                + (long) (centreTile.gridCells() / 2)
                * centreTile.cellSpacingBlocks();
        // Proxy brightness is ambient light plus 65 percent of direct light.
        VisibleSurfaceProxyRenderer.draw(
                event, projection, proxies, centreX, centreZ, nearChunks,
                fogRange.startBlocks(), fogRange.endBlocks(),
                environment.ambientLight()
                        + environment.directLight() * 0.65F);
    }

    /**
     * Compiles both stages, links them, and returns the program. The shaders are detached after a
     * successful link, and the finally block always deletes the shader objects; linked is cleared
     * before returning so only a failed program is detached and deleted there. A link failure
     * throws with the GL info log.
     */
    private static int linkProgram(String vertexSource, String fragmentSource) {
        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        boolean vertexAttached = false;
        boolean fragmentAttached = false;
        try {
            vertex = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
            fragment = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
            linked = GL20.glCreateProgram();
            if (linked == 0) {
                throw new IllegalStateException("OpenGL failed to allocate Geometry Clipmap shader program");
            }
            GL20.glAttachShader(linked, vertex);
            vertexAttached = true;
            GL20.glAttachShader(linked, fragment);
            fragmentAttached = true;
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("Geometry Clipmap shader link failed: "
                        + GL20.glGetProgramInfoLog(linked));
            }
            GL20.glDetachShader(linked, vertex);
            vertexAttached = false;
            GL20.glDetachShader(linked, fragment);
            fragmentAttached = false;
            int result = linked;
            linked = 0;
            return result;
        } finally {
            if (linked != 0) {
                if (vertexAttached && vertex != 0) GL20.glDetachShader(linked, vertex);
                if (fragmentAttached && fragment != 0) GL20.glDetachShader(linked, fragment);
                GL20.glDeleteProgram(linked);
            }
            if (vertex != 0) GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
        }
    }

    /**
     * Returns a compiled shader object; on a compile failure or any other throw the object is
     * deleted before the exception propagates, so the caller has nothing to free.
     */
    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        if (shader == 0) {
            throw new IllegalStateException("OpenGL failed to allocate Geometry Clipmap shader object");
        }
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("Geometry Clipmap shader compile failed: "
                        + GL20.glGetShaderInfoLog(shader));
            }
            return shader;
        } catch (RuntimeException | Error failure) {
            GL20.glDeleteShader(shader);
            throw failure;
        }
    }

    /**
     * Locations for every uniform draw sets. Array uniforms are looked up through their [0]
     * element, where the glUniform*fv calls write consecutive entries; a uniform the GLSL compiler
     * removes has location -1, and GL ignores uploads to that location.
     */
    private record UniformLocations(
            int viewProjection,
            int cameraY,
            int gridCells,
            int heightMin,
            int heightMax,
            int seaLevel,
            int sunDirection,
            int ambientLight,
            int directLight,
            int fogStart,
            int fogEnd,
            int fogColor,
            int heightMap,
            int nearClipBlocks,
            int origin,
            int spacing,
            int textureOffset,
            int noiseOrigin,
            int skirtDepth,
            int morphBandCells,
            int innerHalfCells,
            int level) {
        private static UniformLocations lookup(int program) {
            return new UniformLocations(
                    GL20.glGetUniformLocation(program, "uViewProjection"),
                    GL20.glGetUniformLocation(program, "uCameraY"),
                    GL20.glGetUniformLocation(program, "uGridCells"),
                    GL20.glGetUniformLocation(program, "uHeightMin"),
                    GL20.glGetUniformLocation(program, "uHeightMax"),
                    GL20.glGetUniformLocation(program, "uSeaLevel"),
                    GL20.glGetUniformLocation(program, "uSunDirection"),
                    GL20.glGetUniformLocation(program, "uAmbientLight"),
                    GL20.glGetUniformLocation(program, "uDirectLight"),
                    GL20.glGetUniformLocation(program, "uFogStart"),
                    GL20.glGetUniformLocation(program, "uFogEnd"),
                    GL20.glGetUniformLocation(program, "uFogColor"),
                    GL20.glGetUniformLocation(program, "uHeightMap"),
                    GL20.glGetUniformLocation(program, "uNearClipBlocks"),
                    GL20.glGetUniformLocation(program, "uOrigin[0]"),
                    GL20.glGetUniformLocation(program, "uSpacing[0]"),
                    GL20.glGetUniformLocation(program, "uTextureOffset[0]"),
                    GL20.glGetUniformLocation(program, "uNoiseOrigin[0]"),
                    GL20.glGetUniformLocation(program, "uSkirtDepth[0]"),
                    GL20.glGetUniformLocation(program, "uMorphBandCells[0]"),
                    GL20.glGetUniformLocation(program, "uInnerHalfCells[0]"),
                    GL20.glGetUniformLocation(program, "uLevel"));
        }
    }

    /**
     * Snapshot of each piece of GL state this renderer changes, taken in render before any change
     * and restored in its finally block.
     */
    private record State(
            int program,
            int vao,
            int arrayBuffer,
            int pixelUnpackBuffer,
            int activeTexture,
            int texture0,
            int unpackAlignment,
            int unpackRowLength,
            int unpackSkipPixels,
            int unpackSkipRows,
            int unpackSwapBytes,
            int depthFunc,
            boolean depthTest,
            boolean blend,
            boolean cull,
            boolean depthMask) {
        /**
         * The texture bound on unit 0 can be read only while unit 0 is active, so the active unit
         * is switched there briefly and then set back before the rest is read.
         */
        private static State capture() {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            int texture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL13.glActiveTexture(active);
            return new State(
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING),
                    GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING),
                    active,
                    texture0,
                    GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
                    GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),
                    GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
                    GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
                    GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        }

        /**
         * The unit 0 texture is rebound before the saved active unit is restored, the reverse of
         * capture; depth, blend and cull go back through RenderSystem, the same calls draw used to
         * change them.
         */
        private void restore() {
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pixelUnpackBuffer);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture0);
            GL13.glActiveTexture(activeTexture);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, unpackSwapBytes);
            if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthFunc(depthFunc);
            RenderSystem.depthMask(depthMask);
        }
    }
}
