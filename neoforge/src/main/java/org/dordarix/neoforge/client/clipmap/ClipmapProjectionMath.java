/*
 * Reads the near and far distances from the m22 and m32 entries of a perspective matrix, and can
 * rewrite those two entries in place to push the far plane out. extendFarPlane relies on both
 * readers to validate the matrix before and after the change.
 */
package org.dordarix.neoforge.client.clipmap;

import org.joml.Matrix4f;

/** Extracts the near and far planes of a perspective projection and extends its far plane. */
public final class ClipmapProjectionMath {
    private ClipmapProjectionMath() {}

    /**
     * With m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), m22 + 1 = -2n/(f-n), so m32 / (m22 + 1)
     * recovers f. An m22 of exactly -1, as in an infinite far plane, fails the denominator check.
     */
    public static float farPlaneBlocks(Matrix4f projection) {
        float m22 = projection.m22();
        float m32 = projection.m32();
        float denominator = m22 + 1.0f;
        if (!Float.isFinite(m22) || !Float.isFinite(m32) || Math.abs(denominator) < 1.0e-8f) {
            throw new IllegalArgumentException("projection has no finite perspective far plane");
        }
        float far = m32 / denominator;
        if (!Float.isFinite(far) || far <= 0.0f) {
            throw new IllegalArgumentException("projection has an invalid perspective far plane");
        }
        return far;
    }

    /**
     * Likewise m22 - 1 = -2f/(f-n), so m32 / (m22 - 1) yields n; for example, n = 0.05 and f = 256
     * give back 0.05.
     */
    public static float nearPlaneBlocks(Matrix4f projection) {
        float m22 = projection.m22();
        float m32 = projection.m32();
        float denominator = m22 - 1.0f;
        if (!Float.isFinite(m22) || !Float.isFinite(m32) || Math.abs(denominator) < 1.0e-8f) {
            throw new IllegalArgumentException("projection has no finite perspective near plane");
        }
        float near = m32 / denominator;
        if (!Float.isFinite(near) || near <= 0.0f) {
            throw new IllegalArgumentException("projection has an invalid perspective near plane");
        }
        return near;
    }

    /**
     * Replaces the matrix's far clip without changing its near plane. A far plane already at or
     * beyond the requested distance is kept unchanged.
     */
    public static float extendFarPlane(Matrix4f projection, float requiredFarBlocks) {
        if (projection == null || !Float.isFinite(requiredFarBlocks) || requiredFarBlocks <= 0.0f) {
            throw new IllegalArgumentException("projection and positive finite far plane are required");
        }
        float near = nearPlaneBlocks(projection);
        float far = farPlaneBlocks(projection);
        // Never shortens the frustum; the matrix is changed only when more distance is needed.
        if (requiredFarBlocks <= far) return far;
        if (requiredFarBlocks <= near) throw new IllegalArgumentException("far plane must exceed the near plane");
        float denominator = requiredFarBlocks - near;
        projection.m22(-(requiredFarBlocks + near) / denominator);
        projection.m32(-(2.0f * requiredFarBlocks * near) / denominator);
        // Re-reads the far plane from the rewritten matrix, so float rounding can make it differ
        // slightly from the requested value.
        return farPlaneBlocks(projection);
    }
}
