/*
 * Draws a list of proxies as instanced billboards, using a GL program, vertex array and two
 * buffers that are built on first use and kept in static fields. Each call to draw re-uploads the
 * instance data only when the list object or the integer centre changes. It then sets the
 * per-frame uniforms and issues three instanced draws that differ only in the horizontal axis of
 * the quad. The vertex shader positions and culls each quad, and the fragment shader carves one of
 * four procedural shapes by the instance type before applying light and fog. Every entry point
 * asserts the render thread, and dispose frees everything so the next draw rebuilds it.
 */
package org.dordarix.neoforge.client.clipmap;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/** Draws distant tree, building and similar silhouettes as instanced crossed billboards. */
final class VisibleSurfaceProxyRenderer {
    /**
     * Corner x runs from -1 to 1 and y from 0 to 1, so each quad spans 2 × radius along uAxis and
     * rises height above the instance base. Positions arrive relative to the upload centre, and
     * subtracting uCameraOffset makes them camera-relative. The output position (2,2,2,1) lies
     * outside the clip volume, so every triangle of a culled instance is discarded.
     */
    private static final String VERTEX = """
            #version 410 core
            layout(location=0) in vec2 aCorner;
            layout(location=1) in vec3 iPositionRelative;
            layout(location=2) in vec2 iShape;
            layout(location=3) in vec3 iColor;
            layout(location=4) in float iType;
            uniform mat4 uViewProjection;
            uniform vec3 uAxis;
            uniform vec3 uCameraOffset;
            uniform float uNearRadiusSquared;
            uniform float uFarRadiusSquared;
            out vec2 vUv;
            out vec3 vColor;
            out float vType;
            out float vDistance;
            void main() {
                vec3 centerRelative = iPositionRelative - uCameraOffset;
                float centerDistanceSquared = dot(centerRelative.xz, centerRelative.xz);
                vUv = vec2(aCorner.x * 0.5 + 0.5, aCorner.y);
                vColor = iColor;
                vType = iType;
                // Cull each complete proxy by its centre to avoid slicing a
                // billboard when only one of its vertices crosses a radius.
                if (centerDistanceSquared < uNearRadiusSquared
                        || centerDistanceSquared > uFarRadiusSquared) {
                    vDistance = sqrt(centerDistanceSquared);
                    gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
                    return;
                }
                vec3 relative = centerRelative
                    + vec3(aCorner.x * iShape.x * uAxis.x,
                           aCorner.y * iShape.y,
                           aCorner.x * iShape.x * uAxis.z);
                vDistance = length(relative.xz);
                // The hardware clipper handles the view frustum; instance
                // data stays centre-relative and is not rebuilt each frame.
                gl_Position = uViewProjection * vec4(relative, 1.0);
            }
            """;
    /**
     * The type is tested against the thresholds 1.5, 2.5 and 3.5, so type 1 (or lower) takes the
     * first branch, 2 the second, 3 the third, and anything above 3.5 the last. Each branch
     * discards fragments outside its outline, measured by x, the distance from the quad's vertical
     * centre line. Fog is blended by horizontal distance, so height does not affect it.
     */
    private static final String FRAGMENT = """
            #version 410 core
            in vec2 vUv;
            in vec3 vColor;
            in float vType;
            in float vDistance;
            uniform float uFogStart;
            uniform float uFogEnd;
            uniform vec3 uFogColor;
            uniform float uLightLevel;
            out vec4 fragColor;
            void main() {
                float x = abs(vUv.x - 0.5);
                vec3 color = vColor;
                if (vType < 1.5) {
                    float silhouette = 0.39 + 0.10 * sin(vUv.y * 5.2);
                    silhouette *= 1.0 - smoothstep(0.62, 1.0, vUv.y);
                    silhouette += 0.025 * sin(vUv.y * 25.0 + vUv.x * 8.0);
                    bool trunk = vUv.y < 0.35 && x < 0.065;
                    bool canopy = vUv.y >= 0.20 && x < max(0.025, silhouette);
                    if (!trunk && !canopy) discard;
                    float foliageShade = 0.80 + 0.20
                        * smoothstep(0.15, 0.90, vUv.y);
                    color = trunk ? vec3(0.28, 0.19, 0.10)
                        : vColor * foliageShade;
                } else if (vType < 2.5) {
                    float halfWidth = mix(0.22, 0.48, smoothstep(0.0, 0.55, vUv.y));
                    halfWidth *= 1.0 - 0.18 * smoothstep(0.72, 1.0, vUv.y);
                    if (x > halfWidth) discard;
                    color = vUv.y > 0.78
                        ? vec3(0.27, 0.39, 0.25)
                        : mix(vec3(0.31, 0.30, 0.27), vec3(0.48, 0.46, 0.40), vUv.y);
                } else if (vType < 3.5) {
                    float roofWidth = mix(0.46, 0.06, max(0.0, (vUv.y - 0.76) / 0.24));
                    if (x > roofWidth) discard;
                    float windowsX = fract(vUv.x * 6.0);
                    float windowsY = fract(vUv.y * 9.0);
                    bool window = vUv.y > 0.12 && vUv.y < 0.74
                        && windowsX > 0.20 && windowsX < 0.66
                        && windowsY > 0.22 && windowsY < 0.72;
                    color = window ? mix(vColor, vec3(0.13, 0.23, 0.29), 0.77)
                        : vColor * (vUv.y > 0.76 ? 0.72 : 1.0);
                } else {
                    float arch = 0.22 + 0.25 * sqrt(max(0.0, 1.0 - pow((vUv.x - 0.5) / 0.5, 2.0)));
                    bool rim = vUv.y < arch && vUv.y > arch - 0.12;
                    bool opening = vUv.y < arch - 0.12 && vUv.y > 0.06;
                    if (!rim && !opening) discard;
                    color = opening ? vec3(0.035, 0.035, 0.04) : vColor;
                }
                color *= uLightLevel;
                float fog = smoothstep(uFogStart, uFogEnd, vDistance);
                color = mix(color, uFogColor, fog);
                fragColor = vec4(color, 1.0);
            }
            """;

    /**
     * Proxies past this count are dropped without notice during upload.
     */
    private static final int MAX_PROXIES = 4096;
    /**
     * Layout per instance: relative x, y, z, radius, height, r, g, b, type. This must match the
     * attribute offsets 0, 3, 5 and 8 set in ensureResources.
     */
    private static final int INSTANCE_FLOATS = 9;
    /**
     * Allocated once at the maximum size and refilled on each upload.
     */
    private static final FloatBuffer INSTANCE_UPLOAD =
            BufferUtils.createFloatBuffer(MAX_PROXIES * INSTANCE_FLOATS);
    private static final FloatBuffer MATRIX_UPLOAD = BufferUtils.createFloatBuffer(16);
    /**
     * These scratch matrices are reused on every draw, which relies on all calls coming from the
     * render thread.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    private static int program;
    private static UniformLocations uniforms;
    private static int vao;
    private static int cornerBuffer;
    private static int instanceBuffer;
    /**
     * Compared by reference, so a list changed in place while keeping the same centre is not
     * re-uploaded.
     */
    private static List<VisibleSurfaceProxy> uploadedProxies;
    /**
     * The sentinel cannot equal a real centre, so the first draw after dispose always uploads.
     */
    private static long uploadedCenterX = Long.MIN_VALUE;
    private static long uploadedCenterZ = Long.MIN_VALUE;
    private static int uploadedCount;

    private VisibleSurfaceProxyRenderer() {
    }

    static void draw(
            RenderLevelStageEvent event,
            Matrix4f extendedProjection,
            List<VisibleSurfaceProxy> proxies,
            long centerX,
            long centerZ,
            int nearChunks,
            float fogStart,
            float fogEnd,
            float lightLevel) {
        RenderSystem.assertOnRenderThread();
        // Clearing the cache here makes the next non-empty list upload again, even if it is the
        // same object as before.
        if (proxies == null || proxies.isEmpty()) {
            uploadedProxies = null;
            uploadedCount = 0;
            return;
        }

        ensureResources();
        // Instance positions depend on the centre, so moving the centre forces a rebuild even when
        // the list is unchanged.
        if (uploadedProxies != proxies
                || uploadedCenterX != centerX || uploadedCenterZ != centerZ) {
            uploadInstances(proxies, centerX, centerZ);
        }
        if (uploadedCount == 0) return;

        Vec3 camera = event.getCamera().getPosition();
        // Copying into the scratch matrix keeps the event's own matrix untouched. Clearing the
        // translation leaves only the rotation, because the camera position is applied through
        // uCameraOffset instead.
        Matrix4f modelView = MODEL_VIEW.set(event.getModelViewMatrix());
        modelView.setTranslation(0.0F, 0.0F, 0.0F);
        // The result is projection × rotation, the order needed to apply the view first.
        Matrix4f viewProjection = VIEW_PROJECTION.set(extendedProjection).mul(modelView);
        FloatBuffer matrix = MATRIX_UPLOAD;
        matrix.clear();
        // get leaves the position at 0, so all 16 floats remain to upload.
        viewProjection.get(matrix);

        // One chunk of margin is taken off, clamped at zero. For example, nearChunks = 4 gives 48
        // blocks (2304 squared), and nearChunks = 0 gives 0, which disables near culling.
        double nearRadius = Math.max(0.0D, nearChunks * 16.0D - 16.0D);
        // The far cutoff sits 64 blocks past full fog. For example, fogEnd = 512 culls centres
        // beyond 576 blocks.
        double farRadius = fogEnd + 64.0D;
        GL20.glUseProgram(program);
        GL20.glUniformMatrix4fv(uniforms.viewProjection, false, matrix);
        // X and Z are offset by the same centre as the instances, so both sides share one frame. Y
        // stays absolute because instance y is uploaded without an offset.
        GL20.glUniform3f(
                uniforms.cameraOffset,
                (float) (camera.x - centerX),
                (float) camera.y,
                (float) (camera.z - centerZ));
        GL20.glUniform1f(uniforms.nearRadiusSquared, (float) (nearRadius * nearRadius));
        GL20.glUniform1f(uniforms.farRadiusSquared, (float) (farRadius * farRadius));
        GL20.glUniform1f(uniforms.fogStart, fogStart);
        GL20.glUniform1f(uniforms.fogEnd, fogEnd);
        GL20.glUniform1f(uniforms.lightLevel, lightLevel);
        ClipmapFogColor.upload(uniforms.fogColor);
        // The VAO already holds both the per-vertex corner attribute and the per-instance
        // attributes, so no buffer binding is needed here.
        GL30.glBindVertexArray(vao);
        int axisLocation = uniforms.axis;
        // Three crossed billboards per proxy: along X, along Z and along the diagonal.
        GL20.glUniform3f(axisLocation, 1.0F, 0.0F, 0.0F);
        // Each instance draws the six corners as two triangles, and all three axis passes reuse
        // the same instance data.
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, uploadedCount);
        GL20.glUniform3f(axisLocation, 0.0F, 0.0F, 1.0F);
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, uploadedCount);
        // The diagonal axis is normalised (1/√2 in each component), so diagonal quads keep the
        // same 2 × radius width.
        GL20.glUniform3f(axisLocation, 0.70710677F, 0.0F, 0.70710677F);
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, uploadedCount);
        GL30.glBindVertexArray(0);
    }

    /**
     * Writes at most MAX_PROXIES entries of INSTANCE_FLOATS floats each, then records the list,
     * centre and count that draw compares against.
     */
    private static void uploadInstances(
            List<VisibleSurfaceProxy> proxies, long centerX, long centerZ) {
        FloatBuffer instances = INSTANCE_UPLOAD;
        instances.clear();
        int count = 0;
        for (VisibleSurfaceProxy proxy : proxies) {
            if (count >= MAX_PROXIES) break;
            instances.put(proxy.x() - centerX);
            instances.put(proxy.y());
            instances.put(proxy.z() - centerZ);
            instances.put(proxy.radius());
            instances.put(proxy.height());
            // Unpacks 0xRRGGBB into 0 to 1 channels. For example, 0x336699 gives 51/255 = 0.2,
            // 102/255 = 0.4 and 153/255 = 0.6.
            instances.put(((proxy.rgb() >>> 16) & 0xFF) / 255.0F);
            instances.put(((proxy.rgb() >>> 8) & 0xFF) / 255.0F);
            instances.put((proxy.rgb() & 0xFF) / 255.0F);
            instances.put(proxy.type());
            count++;
        }
        // Flipping sets the limit to count × 9, so glBufferData sends only the floats actually
        // written.
        instances.flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceBuffer);
        // Replaces the whole buffer store with a store of exactly this size each time.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, instances, GL15.GL_STATIC_DRAW);
        uploadedProxies = proxies;
        uploadedCenterX = centerX;
        uploadedCenterZ = centerZ;
        uploadedCount = count;
    }

    /** Frees all GL resources and forgets the uploaded instance data. */
    static void dispose() {
        // The zero checks let this run after a partial setup or more than once. Resetting program
        // to 0 makes ensureResources rebuild on the next draw.
        RenderSystem.assertOnRenderThread();
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (cornerBuffer != 0) GL15.glDeleteBuffers(cornerBuffer);
        if (instanceBuffer != 0) GL15.glDeleteBuffers(instanceBuffer);
        if (program != 0) GL20.glDeleteProgram(program);
        vao = 0;
        cornerBuffer = 0;
        instanceBuffer = 0;
        program = 0;
        uniforms = null;
        uploadedProxies = null;
        uploadedCenterX = Long.MIN_VALUE;
        uploadedCenterZ = Long.MIN_VALUE;
        uploadedCount = 0;
    }

    private static void ensureResources() {
        // A non-zero program is the only marker that the resources exist.
        if (program != 0) return;
        try {
            program = link(VERTEX, FRAGMENT);
            uniforms = UniformLocations.lookup(program);
            vao = GL30.glGenVertexArrays();
            cornerBuffer = GL15.glGenBuffers();
            instanceBuffer = GL15.glGenBuffers();
            if (vao == 0 || cornerBuffer == 0 || instanceBuffer == 0) {
                throw new IllegalStateException(
                        "OpenGL failed to allocate surface-proxy buffers");
            }

            // Six 2D corners forming two triangles: (-1,0) (1,0) (1,1) and (-1,0) (1,1) (-1,1).
            FloatBuffer corners = BufferUtils.createFloatBuffer(12);
            corners.put(new float[] {
                    -1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F,
                    -1.0F, 0.0F, 1.0F, 1.0F, -1.0F, 1.0F
            }).flip();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, cornerBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, corners, GL15.GL_STATIC_DRAW);
            // Attribute 0 keeps the default divisor of 0, so it advances per vertex while
            // attributes 1 to 4 advance per instance.
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(
                    0, 2, GL11.GL_FLOAT, false, 2 * Float.BYTES, 0L);

            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceBuffer);
            // The stride is 36 bytes, with byte offsets 0, 12, 20 and 32 for attributes 1 to 4.
            int stride = INSTANCE_FLOATS * Float.BYTES;
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 0L);
            // A divisor of 1 steps this attribute once per instance instead of once per vertex.
            GL33.glVertexAttribDivisor(1, 1);
            GL20.glEnableVertexAttribArray(2);
            GL20.glVertexAttribPointer(
                    2, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
            GL33.glVertexAttribDivisor(2, 1);
            GL20.glEnableVertexAttribArray(3);
            GL20.glVertexAttribPointer(
                    3, 3, GL11.GL_FLOAT, false, stride, 5L * Float.BYTES);
            GL33.glVertexAttribDivisor(3, 1);
            GL20.glEnableVertexAttribArray(4);
            GL20.glVertexAttribPointer(
                    4, 1, GL11.GL_FLOAT, false, stride, 8L * Float.BYTES);
            GL33.glVertexAttribDivisor(4, 1);
            // The VAO is unbound before the buffer, so later buffer binds elsewhere cannot alter
            // it.
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        } catch (RuntimeException | Error failure) {
            dispose();
            throw failure;
        }
    }

    /**
     * GL returns -1 for a name the linker dropped, and glUniform calls with -1 are ignored.
     */
    private record UniformLocations(
            int viewProjection,
            int axis,
            int cameraOffset,
            int nearRadiusSquared,
            int farRadiusSquared,
            int fogStart,
            int fogEnd,
            int fogColor,
            int lightLevel) {
        private static UniformLocations lookup(int program) {
            return new UniformLocations(
                    GL20.glGetUniformLocation(program, "uViewProjection"),
                    GL20.glGetUniformLocation(program, "uAxis"),
                    GL20.glGetUniformLocation(program, "uCameraOffset"),
                    GL20.glGetUniformLocation(program, "uNearRadiusSquared"),
                    GL20.glGetUniformLocation(program, "uFarRadiusSquared"),
                    GL20.glGetUniformLocation(program, "uFogStart"),
                    GL20.glGetUniformLocation(program, "uFogEnd"),
                    GL20.glGetUniformLocation(program, "uFogColor"),
                    GL20.glGetUniformLocation(program, "uLightLevel"));
        }
    }

    /**
     * The attachment flags record what the finally block must undo if a step fails. Shader objects
     * are always deleted there, since a linked program keeps working after its shaders are
     * detached.
     */
    private static int link(String vertexSource, String fragmentSource) {
        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        boolean vertexAttached = false;
        boolean fragmentAttached = false;
        try {
            vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource);
            fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
            linked = GL20.glCreateProgram();
            if (linked == 0) {
                throw new IllegalStateException(
                        "OpenGL failed to allocate surface-proxy shader program");
            }
            GL20.glAttachShader(linked, vertex);
            vertexAttached = true;
            GL20.glAttachShader(linked, fragment);
            fragmentAttached = true;
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(
                        "Visible proxy shader link failed: "
                                + GL20.glGetProgramInfoLog(linked));
            }
            GL20.glDetachShader(linked, vertex);
            vertexAttached = false;
            GL20.glDetachShader(linked, fragment);
            fragmentAttached = false;
            int result = linked;
            // Zeroing linked stops the finally block from deleting the program being returned.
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
     * On a compile failure the shader is deleted before rethrowing, so the caller only ever
     * receives a compiled shader.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        if (shader == 0) {
            throw new IllegalStateException(
                    "OpenGL failed to allocate surface-proxy shader object");
        }
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(
                        "Visible proxy shader compile failed: "
                                + GL20.glGetShaderInfoLog(shader));
            }
            return shader;
        } catch (RuntimeException | Error failure) {
            GL20.glDeleteShader(shader);
            throw failure;
        }
    }
}
