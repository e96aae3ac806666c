/*
 * Validates a clipmap configuration once in the constructor, then compute turns a camera position
 * into nested square levels around a shared snapped centre. Cell spacing doubles per level, and
 * each level's inner window is either the protected hole (level 0) or the previous level's outer
 * window. Containment and vertex alignment are checked for every level. Passing the previous
 * Layout back into compute lets createUpdatePlan count only the vertex samples exposed since that
 * call, provided the configuration is identical.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the block geometry for RealScale's geometry clipmap.
 *
 * <p>All levels share one centre snapped to the coarsest level's spacing. The finest level leaves an
 * inner hole whose radius is the near render radius minus half that snap spacing; each coarser level
 * surrounds the previous level's outer window. Positions are represented with signed 64-bit block
 * coordinates.
 */
public final class GeometryClipmapLayout {
  /**
   * The defaults give spacings 4 through 128 blocks. The finest half extent is 512 and the
   * coarsest is 16384 blocks.
   */
  public static final int DEFAULT_GRID_CELLS = 256;
  public static final int DEFAULT_LEVEL_COUNT = 6;
  public static final int DEFAULT_BASE_CELL_SPACING_BLOCKS = 4;
  public static final int DEFAULT_NEAR_RENDER_DISTANCE_CHUNKS = 10;

  private final int gridCells;
  private final int levelCount;
  private final int baseCellSpacingBlocks;
  private final int nearRenderDistanceChunks;
  /**
   * With the defaults this is 160 - 64 = 96 blocks. It is a multiple of the base spacing because
   * both terms are.
   */
  private final long effectiveInnerRadiusBlocks;

  public GeometryClipmapLayout() {
    this(
        DEFAULT_GRID_CELLS,
        DEFAULT_LEVEL_COUNT,
        DEFAULT_BASE_CELL_SPACING_BLOCKS,
        DEFAULT_NEAR_RENDER_DISTANCE_CHUNKS);
  }

  public GeometryClipmapLayout(
      int gridCells,
      int levelCount,
      int baseCellSpacingBlocks,
      int nearRenderDistanceChunks) {
    // The bit test accepts only powers of two, and the value is also capped at 256.
    if (gridCells < 16 || gridCells > 256 || (gridCells & (gridCells - 1)) != 0) {
      throw new IllegalArgumentException("gridCells must be a power of two >= 16");
    }
    if (levelCount < 2 || levelCount > 8) {
      throw new IllegalArgumentException("levelCount must be between 2 and 8");
    }
    if (baseCellSpacingBlocks < 1 || (baseCellSpacingBlocks & (baseCellSpacingBlocks - 1)) != 0) {
      throw new IllegalArgumentException("base cell spacing must be a positive power of two");
    }
    if (nearRenderDistanceChunks < 2 || nearRenderDistanceChunks > 64) {
      throw new IllegalArgumentException("near render distance must be between 2 and 64 chunks");
    }

    long nearRadius = nearRenderDistanceChunks * 16L;
    // The snap spacing equals the coarsest level's spacing. Every level spacing divides it, so the
    // shared centre lies on every level's vertex grid.
    long centreSnapSpacing = ((long) baseCellSpacingBlocks) << (levelCount - 1);
    // Rounding to the nearest snap point leaves the camera up to half a snap spacing from the
    // centre, so the protected radius shrinks by that much.
    long cameraOffsetAllowance = centreSnapSpacing / 2L;
    if (nearRadius <= cameraOffsetAllowance) {
      throw new IllegalArgumentException(
          "near view distance must exceed half the clipmap snap spacing");
    }
    long protectedInnerRadius = nearRadius - cameraOffsetAllowance;
    long finestHalfExtent = ((long) (gridCells / 2)) * baseCellSpacingBlocks;
    if (nearRadius % baseCellSpacingBlocks != 0) {
      // The near radius must land on a vertex of the finest grid.
      throw new IllegalArgumentException("near render radius must align to the finest clipmap grid");
    }
    // With the defaults, 96 < 512 passes.
    if (protectedInnerRadius >= finestHalfExtent) {
      throw new IllegalArgumentException(
          "finest clipmap window must extend beyond its camera-safe inner radius");
    }
    this.gridCells = gridCells;
    this.levelCount = levelCount;
    this.baseCellSpacingBlocks = baseCellSpacingBlocks;
    this.nearRenderDistanceChunks = nearRenderDistanceChunks;
    this.effectiveInnerRadiusBlocks = protectedInnerRadius;
  }

  /** Picks a power-of-two base cell spacing suited to {@code chunks} and builds a default layout. */
  public static GeometryClipmapLayout forRenderDistanceChunks(int chunks) {
    if (chunks < 2 || chunks > 64) {
      throw new IllegalArgumentException("render distance must be between 2 and 64 chunks");
    }
    // Traced for 10 chunks: 4<<4 = 64 < 160, 10 <= 16 and 160 % 4 = 0, so spacing stays 4. For 64
    // chunks the second loop grows spacing to 16, and for 2 chunks the first loop shrinks it to 1.
    // The first loop keeps half the snap spacing below the near radius, the second ties spacing to
    // the distance, and the third restores alignment.
    int spacing = DEFAULT_BASE_CELL_SPACING_BLOCKS;
    long nearRadius = chunks * 16L;
    while ((((long) spacing) << (DEFAULT_LEVEL_COUNT - 2)) >= nearRadius) {
      spacing >>= 1;
    }
    while (chunks > 4L * spacing) {
      spacing <<= 1;
    }
    while (nearRadius % spacing != 0L) {
      spacing >>= 1;
    }
    return new GeometryClipmapLayout(
        DEFAULT_GRID_CELLS, DEFAULT_LEVEL_COUNT, spacing, chunks);
  }

  /** Computes levels without a previous layout, so every level is planned as a full refresh. */
  public Layout compute(double cameraX, double cameraZ) {
    return compute(cameraX, cameraZ, null);
  }

  /**
   * Computes the centre-snapped clipmap and, when {@code previous} is given, each level's update
   * plan relative to it.
   */
  public Layout compute(double cameraX, double cameraZ, Layout previous) {
    validateCameraCoordinate(cameraX);
    validateCameraCoordinate(cameraZ);
    validatePrevious(previous);

    List<Level> levels = new ArrayList<>(levelCount);
    long centreSnapSpacing = ((long) baseCellSpacingBlocks) << (levelCount - 1);
    // Both axes snap to the same spacing, and all levels share this centre.
    long sharedCenterX = snapNearest(cameraX, centreSnapSpacing);
    long sharedCenterZ = snapNearest(cameraZ, centreSnapSpacing);
    for (int i = 0; i < levelCount; ++i) {
      long spacing = ((long) baseCellSpacingBlocks) << i;
      // Each outer window is gridCells cells wide, which is gridCells + 1 vertices per side.
      long halfExtent = (gridCells / 2) * spacing;
      Bounds outer =
          new Bounds(
              sharedCenterX - halfExtent,
              sharedCenterZ - halfExtent,
              sharedCenterX + halfExtent,
              sharedCenterZ + halfExtent);
      final Bounds inner;
      if (i == 0) {
        inner =
            new Bounds(
                sharedCenterX - effectiveInnerRadiusBlocks,
                sharedCenterZ - effectiveInnerRadiusBlocks,
                sharedCenterX + effectiveInnerRadiusBlocks,
                sharedCenterZ + effectiveInnerRadiusBlocks);
      } else {
        inner = levels.get(i - 1).outerBounds();
      }
      // Coarser windows are twice the previous one around the same centre, and level 0's hole is
      // bounded by the constructor, so this guards the layout invariants.
      if (!outer.contains(inner)) {
        throw new IllegalStateException("clipmap level " + i + " does not contain its inner window");
      }
      // Offsets are taken from outer.minX/minZ, the level's vertex origin, so ring edges must fall
      // on whole cells.
      if (!isGridAligned(inner.minX() - outer.minX(), spacing)
          || !isGridAligned(inner.minZ() - outer.minZ(), spacing)
          || !isGridAligned(inner.maxX() - outer.minX(), spacing)
          || !isGridAligned(inner.maxZ() - outer.minZ(), spacing)) {
        throw new IllegalStateException(
            "clipmap ring boundaries must align to level " + i + " vertices");
      }

      UpdatePlan update = createUpdatePlan(i, sharedCenterX, sharedCenterZ, spacing, previous);
      levels.add(new Level(i, spacing, sharedCenterX, sharedCenterZ, outer, inner, update));
    }

    return new Layout(
        gridCells,
        levelCount,
        baseCellSpacingBlocks,
        nearRenderDistanceChunks,
        effectiveInnerRadiusBlocks,
        levels);
  }

  private UpdatePlan createUpdatePlan(
      int levelIndex, long centerX, long centerZ, long spacing, Layout previous) {
    long side = (long) gridCells + 1L;
    long fullSampleCount = side * side;
    // Without a previous layout, all (gridCells + 1)² samples are reported, with zero shift.
    if (previous == null) return new UpdatePlan(0, 0, fullSampleCount, true);

    Level old = previous.levels().get(levelIndex);
    long deltaX = centerX - old.centerX();
    long deltaZ = centerZ - old.centerZ();
    // The centre moves in multiples of the snap spacing, which every level spacing divides. With
    // the defaults, a 128-block move is a shift of 32 cells at level 0 and 1 cell at level 5.
    if (deltaX % spacing != 0L || deltaZ % spacing != 0L) {
      throw new IllegalStateException("clipmap snap delta is not cell aligned");
    }
    long shiftX = deltaX / spacing;
    long shiftZ = deltaZ / spacing;
    long absX = Math.abs(shiftX);
    long absZ = Math.abs(shiftZ);
    if (absX == 0L && absZ == 0L) return new UpdatePlan(0, 0, 0L, false);
    // A shift of a whole window or more leaves no overlap with the old samples.
    if (absX >= gridCells || absZ >= gridCells) {
      return new UpdatePlan(toIntSaturated(shiftX), toIntSaturated(shiftZ), fullSampleCount, true);
    }

    // Newly exposed samples form an L-shaped shell of side * (|dx| + |dz|) - |dx||dz| vertices;
    // the corner where both strips overlap is counted once.
    long newSamples = absX * side + absZ * side - absX * absZ;
    // The count is capped at a full refresh when the shell would cover the whole grid.
    if (newSamples >= fullSampleCount) {
      return new UpdatePlan(toIntSaturated(shiftX), toIntSaturated(shiftZ), fullSampleCount, true);
    }
    return new UpdatePlan(
        toIntSaturated(shiftX), toIntSaturated(shiftZ), newSamples, false);
  }

  private void validatePrevious(Layout previous) {
    if (previous == null) return;
    // Level indices, spacings and sample counts are compared against the old layout, so any
    // configuration change must be rejected.
    if (previous.gridCells() != gridCells
        || previous.levelCount() != levelCount
        || previous.baseCellSpacingBlocks() != baseCellSpacingBlocks
        || previous.nearRenderDistanceChunks() != nearRenderDistanceChunks
        || previous.levels().size() != levelCount) {
      throw new IllegalArgumentException("previous layout was created with a different clipmap configuration");
    }
  }

  private static long snapNearest(double coordinate, long spacing) {
    // The coordinate is floored to a block, then rounded to the nearest multiple with ties going
    // up. With spacing 128, 63.9 gives 0, 64 gives 128 and -65 gives -128.
    long block = (long) Math.floor(coordinate);
    return Math.floorDiv(block + spacing / 2L, spacing) * spacing;
  }

  private static boolean isGridAligned(long offsetFromOrigin, long spacing) {
    // floorMod keeps the test correct for negative offsets.
    return Math.floorMod(offsetFromOrigin, spacing) == 0L;
  }

  private static void validateCameraCoordinate(double coordinate) {
    // Restricting the camera to the int range keeps snapped centres plus half extents well inside
    // long.
    if (!Double.isFinite(coordinate)
        || coordinate < Integer.MIN_VALUE
        || coordinate > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "camera coordinate must be finite and inside Minecraft's block-coordinate range");
    }
  }

  /**
   * Clamps shift values that do not fit in an int to the nearest int bound.
   */
  private static int toIntSaturated(long value) {
    if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
    if (value < Integer.MIN_VALUE) return Integer.MIN_VALUE;
    return (int) value;
  }

  public record Layout(
      int gridCells,
      int levelCount,
      int baseCellSpacingBlocks,
      int nearRenderDistanceChunks,
      long effectiveInnerRadiusBlocks,
      List<Level> levels) {
    public Layout {
      // List.copyOf makes the level list unmodifiable and rejects null elements.
      levels = List.copyOf(levels);
    }

    public long nearRadiusBlocks() {
      return nearRenderDistanceChunks * 16L;
    }

    public long maxAxisExtentBlocks() {
      // This is half the coarsest level's width, 16384 blocks with the defaults.
      return levels.get(levels.size() - 1).outerBounds().widthX() / 2L;
    }
  }

  public record Level(
      int index,
      long cellSpacingBlocks,
      long centerX,
      long centerZ,
      Bounds outerBounds,
      Bounds innerBounds,
      UpdatePlan updatePlan) {}

  /** Axis-aligned block bounds with positive area. */
  public record Bounds(long minX, long minZ, long maxX, long maxZ) {
    public Bounds {
      // Zero-width bounds throw, so every window built by compute must have a positive radius.
      if (maxX <= minX || maxZ <= minZ) {
        throw new IllegalArgumentException("bounds must have positive area");
      }
    }

    public boolean contains(Bounds other) {
      return other.minX >= minX && other.minZ >= minZ && other.maxX <= maxX && other.maxZ <= maxZ;
    }

    /**
     * Unlike contains, points on the edges count as outside.
     */
    public boolean containsStrict(long x, long z) {
      return x > minX && x < maxX && z > minZ && z < maxZ;
    }

    public long widthX() {
      return maxX - minX;
    }

    public long widthZ() {
      return maxZ - minZ;
    }
  }

  /**
   * Vertex samples newly exposed by a snap move. Components are vertex-grid deltas and are positive
   * toward increasing X or Z; only L-shaped wedges between the old and new N+1-vertex shells are
   * charged. Moving a full window or farther invalidates the whole window.
   */
  public record UpdatePlan(
      int shiftCellsX, int shiftCellsZ, long newSampleVertices, boolean fullRefresh) {}
}
