/*
 * Immutable value describing one distant feature: a block position, a radius and height, a 24-bit
 * colour and one of four kind codes. The constructor rejects bad sizes and unknown kinds, so every
 * instance holds positive finite dimensions and a type from 1 to 4. Equality and hashing compare
 * all seven fields, so proxies can be deduplicated in sets or compared between collections.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.Objects;

/**
 * Client-only representation of a distant voxel/surface feature.
 */
public final class VisibleSurfaceProxy {
  public static final int TREE_CANOPY = 1;
  public static final int FLOATING_ISLAND = 2;
  public static final int BUILDING_EXTERIOR = 3;
  public static final int CAVE_MOUTH = 4;

  private final int x;
  private final int y;
  private final int z;
  private final float radius;
  private final float height;
  private final int rgb;
  private final int type;

  public VisibleSurfaceProxy(int x, int y, int z, float radius, float height, int rgb, int type) {
    // NaN and infinities fail isFinite, and zero or negative sizes fail the positivity test.
    if (!Float.isFinite(radius) || !Float.isFinite(height)
        || radius <= 0.0F || height <= 0.0F) {
      throw new IllegalArgumentException("Proxy dimensions must be finite and positive");
    }
    // Accepted kinds form the contiguous range 1 to 4, so a kind added beyond CAVE_MOUTH must also
    // widen this check.
    if (type < TREE_CANOPY || type > CAVE_MOUTH) {
      throw new IllegalArgumentException("Unknown visible-surface proxy type: " + type);
    }
    this.x = x;
    this.y = y;
    this.z = z;
    this.radius = radius;
    this.height = height;
    // The alpha byte is masked off; for example, 0xFF336699 is stored as 0x336699.
    this.rgb = rgb & 0x00FF_FFFF;
    this.type = type;
  }

  public int x() { return x; }
  public int y() { return y; }
  public int z() { return z; }
  public float radius() { return radius; }
  public float height() { return height; }
  public int rgb() { return rgb; }
  public int type() { return type; }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof VisibleSurfaceProxy proxy)) return false;
    // Floats are compared with Float.compare, which matches the boxed Float equality used by
    // Objects.hash, so equal proxies always hash equally.
    return x == proxy.x
        && y == proxy.y
        && z == proxy.z
        && Float.compare(radius, proxy.radius) == 0
        && Float.compare(height, proxy.height) == 0
        && rgb == proxy.rgb
        && type == proxy.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y, z, radius, height, rgb, type);
  }

  @Override
  public String toString() {
    return "VisibleSurfaceProxy[x=" + x
        + ", y=" + y
        + ", z=" + z
        + ", radius=" + radius
        + ", height=" + height
        + ", rgb=" + rgb
        + ", type=" + type + "]";
  }
}
