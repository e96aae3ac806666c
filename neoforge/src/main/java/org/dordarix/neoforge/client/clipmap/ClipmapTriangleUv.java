/*
 * Writes texture coordinates for one terrain triangle into six destination floats, u then v for
 * each of the three vertices, with each method using its own mapping. computeInto stretches the
 * triangle's own bounding box over 2..14 on each axis. computeWorldAlignedInto places the vertices
 * in a fixed world window through mapToSprite, which clamps into that same range.
 * computeCellAlignedInto ignores positions and maps grid indices onto inset cell corners. For
 * vertical skirts, the first two methods project onto a wall plane picked from gridX, with y as
 * the vertical axis.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.Objects;

/** Projects triangle-local terrain surfaces into a tightly clamped block-atlas sprite. */
public final class ClipmapTriangleUv {
  /**
   * UV_MIN and UV_MAX are the bounds of every U and V that computeInto and mapToSprite produce, so
   * UV_RANGE is 12.
   */
  private static final float UV_MIN = 2.0F;
  private static final float UV_MAX = 14.0F;
  private static final float UV_RANGE = UV_MAX - UV_MIN;
  /**
   * Degeneracy threshold, compared against world-unit spans in computeInto and against the
   * UV-space cross product in computeWorldAlignedInto.
   */
  private static final float MIN_SPAN = 1.0e-6F;

  private ClipmapTriangleUv() {}

  public static void computeInto(
      float[] x,
      float[] y,
      float[] z,
      int[] gridX,
      int[] gridZ,
      boolean verticalSkirt,
      float[] destination) {
    Objects.requireNonNull(x, "x");
    Objects.requireNonNull(y, "y");
    Objects.requireNonNull(z, "z");
    Objects.requireNonNull(gridX, "gridX");
    Objects.requireNonNull(gridZ, "gridZ");
    Objects.requireNonNull(destination, "destination");
    // Longer arrays are accepted, but only entries 0..2 are read and only destination slots 0..5
    // are written.
    if (x.length < 3
        || y.length < 3
        || z.length < 3
        || gridX.length < 3
        || gridZ.length < 3
        || destination.length < 6) {
      throw new IllegalArgumentException("triangle UV arrays must contain at least three vertices");
    }
    float minUAxis = Float.POSITIVE_INFINITY;
    float maxUAxis = Float.NEGATIVE_INFINITY;
    float minVAxis = Float.POSITIVE_INFINITY;
    float maxVAxis = Float.NEGATIVE_INFINITY;
    // When all three gridX values match, the skirt wall runs along Z, so x is constant and z is
    // used as the horizontal axis. For example, gridX 5,5,5 picks z, while 5,6,6 picks x.
    boolean useGridZForSkirt =
        verticalSkirt && gridX[0] == gridX[1] && gridX[1] == gridX[2];
    for (int vertex = 0; vertex < 3; ++vertex) {
      float uAxis =
          verticalSkirt
              ? (useGridZForSkirt ? z[vertex] : x[vertex])
              : x[vertex];
      float vAxis = verticalSkirt ? y[vertex] : z[vertex];
      // A NaN or infinite value would poison the min/max pass and every UV derived from it.
      if (!Float.isFinite(uAxis) || !Float.isFinite(vAxis)) {
        throw new IllegalArgumentException("triangle UV input must be finite");
      }
      minUAxis = Math.min(minUAxis, uAxis);
      maxUAxis = Math.max(maxUAxis, uAxis);
      minVAxis = Math.min(minVAxis, vAxis);
      maxVAxis = Math.max(maxVAxis, vAxis);
    }
    float uSpan = maxUAxis - minUAxis;
    float vSpan = maxVAxis - minVAxis;
    // Both axes are divided by their span below, so a near-zero span on either axis, such as a
    // projection collapsed to a line, would produce huge or NaN coordinates.
    if (uSpan <= MIN_SPAN || vSpan <= MIN_SPAN) {
      throw new IllegalArgumentException("triangle UV projection is degenerate");
    }
    // The axes are read a second time because normalising needs the min and max from the first
    // pass.
    for (int vertex = 0; vertex < 3; ++vertex) {
      float uAxis =
          verticalSkirt
              ? (useGridZForSkirt ? z[vertex] : x[vertex])
              : x[vertex];
      float vAxis = verticalSkirt ? y[vertex] : z[vertex];
      // Each axis is scaled independently, so for u values 0, 4 and 2 the output U is 2, 14 and 8.
      destination[vertex * 2] = UV_MIN + ((uAxis - minUAxis) / uSpan) * UV_RANGE;
      destination[vertex * 2 + 1] = UV_MIN + ((vAxis - minVAxis) / vSpan) * UV_RANGE;
    }
  }

  /**
   * Projects every vertex from a fixed world window. Unlike {@link #computeInto}, the U/V mapping
   * does not depend on the triangle's own extent.
   */
  public static void computeWorldAlignedInto(
      float[] x,
      float[] y,
      float[] z,
      int[] gridX,
      int[] gridZ,
      boolean verticalSkirt,
      float worldHalfExtent,
      float minWorldY,
      float maxWorldY,
      float[] destination) {
    Objects.requireNonNull(x, "x");
    Objects.requireNonNull(y, "y");
    Objects.requireNonNull(z, "z");
    Objects.requireNonNull(gridX, "gridX");
    Objects.requireNonNull(gridZ, "gridZ");
    Objects.requireNonNull(destination, "destination");
    if (x.length < 3
        || y.length < 3
        || z.length < 3
        || gridX.length < 3
        || gridZ.length < 3
        || destination.length < 6) {
      throw new IllegalArgumentException("triangle UV arrays must contain at least three vertices");
    }
    // The horizontal window is -worldHalfExtent..+worldHalfExtent on both ground axes, and the Y
    // window is used only for skirt V.
    if (!Float.isFinite(worldHalfExtent)
        || worldHalfExtent <= 0.0F
        || !Float.isFinite(minWorldY)
        || !Float.isFinite(maxWorldY)
        || maxWorldY <= minWorldY) {
      throw new IllegalArgumentException("world-aligned UV bounds must be finite and non-degenerate");
    }
    boolean useGridZForSkirt = verticalSkirt && gridX[0] == gridX[1] && gridX[1] == gridX[2];
    for (int vertex = 0; vertex < 3; ++vertex) {
      // All three coordinates are checked, including the one the chosen projection ignores.
      if (!Float.isFinite(x[vertex]) || !Float.isFinite(y[vertex]) || !Float.isFinite(z[vertex])) {
        throw new IllegalArgumentException("triangle UV input must be finite");
      }
      float horizontal =
          verticalSkirt
              ? (useGridZForSkirt ? z[vertex] : x[vertex])
              : x[vertex];
      float vertical = verticalSkirt ? y[vertex] : z[vertex];
      // Out-of-window values clamp to 2 or 14. With worldHalfExtent 512, x 0 gives 8 and x 600
      // gives 14.
      destination[vertex * 2] = mapToSprite(horizontal, -worldHalfExtent, worldHalfExtent);
      destination[vertex * 2 + 1] =
          verticalSkirt
              ? mapToSprite(vertical, minWorldY, maxWorldY)
              : mapToSprite(vertical, -worldHalfExtent, worldHalfExtent);
    }
    // The 2D cross product of the UV edges is checked after mapping because clamping can collapse
    // vertices that were distinct in world space.
    float du1 = destination[2] - destination[0];
    float dv1 = destination[3] - destination[1];
    float du2 = destination[4] - destination[0];
    float dv2 = destination[5] - destination[1];
    if (Math.abs(du1 * dv2 - du2 * dv1) <= MIN_SPAN) {
      throw new IllegalArgumentException("world-aligned triangle UV projection is degenerate");
    }
  }

  /** Assigns each vertex of a flat surface triangle to a uniform corner of one grid quad. */
  public static void computeCellAlignedInto(int[] gridX, int[] gridZ, float[] destination) {
    Objects.requireNonNull(gridX, "gridX");
    Objects.requireNonNull(gridZ, "gridZ");
    Objects.requireNonNull(destination, "destination");
    if (gridX.length < 3 || gridZ.length < 3 || destination.length < 6) {
      throw new IllegalArgumentException("triangle grid and UV arrays must contain three vertices");
    }
    int minX = Math.min(gridX[0], Math.min(gridX[1], gridX[2]));
    int minZ = Math.min(gridZ[0], Math.min(gridZ[1], gridZ[2]));
    int maxX = Math.max(gridX[0], Math.max(gridX[1], gridX[2]));
    int maxZ = Math.max(gridZ[0], Math.max(gridZ[1], gridZ[2]));
    int spanX = maxX - minX;
    int spanZ = maxZ - minZ;
    // The triangle must span exactly one cell on both axes, so a skirt whose gridX values are all
    // equal is rejected here.
    if (spanX != 1 || spanZ != 1) {
      throw new IllegalArgumentException("surface triangle must belong to one grid quad");
    }
    // For example, gridX 10,11,11 with gridZ 4,4,5 gives U 0.5, 15.5, 15.5 and V 0.5, 0.5, 15.5.
    final float insetMin = 0.5F;
    final float insetRange = 15.0F;
    for (int vertex = 0; vertex < 3; ++vertex) {
      // Corners map to 0.5 or 15.5 in the 16-texel sprite, keeping samples off atlas neighbours.
      destination[vertex * 2] = insetMin + (gridX[vertex] - minX) * insetRange;
      destination[vertex * 2 + 1] = insetMin + (gridZ[vertex] - minZ) * insetRange;
    }
  }

  /**
   * Normalises value into [0,1], clamps it, then rescales it to 2..14. Callers have already
   * checked that maximum exceeds minimum, so the division has a nonzero divisor.
   */
  private static float mapToSprite(float value, float minimum, float maximum) {
    float normalized = Math.max(0.0F, Math.min(1.0F, (value - minimum) / (maximum - minimum)));
    return UV_MIN + normalized * UV_RANGE;
  }
}
