/*
 * Samples terrain heights on the square vertex lattice that covers a clipmap level's outer bounds,
 * storing them row by row in a float array alongside a BitSet that marks which vertices hold a
 * height. Vertices strictly inside the level's inner bounds get NaN and stay unmarked, so heightAt
 * refuses them and isSampledAt reports false. Every sample overload funnels into the six-argument
 * form, which can copy heights from an earlier aligned grid instead of calling the sampler, polls
 * for cancellation and reports progress as it goes.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.BitSet;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Terrain height storage for one {@code (gridCells + 1)^2} clipmap grid.
 *
 * <p>Vertices strictly inside the level's inner window are explicitly represented as absent.
 */
public final class ClipmapHeightGrid {
    private final int gridCells;
    private final int gridSide;
    private final int cellSpacingBlocks;
    private final long originX;
    private final long originZ;
    /**
     * Stored row-major by z, then x; entries for hole vertices are NaN.
     */
    private final float[] heights;
    private final BitSet sampled;
    /**
     * Counts only vertices that the sampler was called for, not those copied from the inheritance
     * source.
     */
    private final int newlySampledVertexCount;

    private ClipmapHeightGrid(int gridCells, int cellSpacingBlocks, long originX, long originZ,
            float[] heights, BitSet sampled, int newlySampledVertexCount) {
        this.gridCells = gridCells;
        gridSide = gridCells + 1;
        this.cellSpacingBlocks = cellSpacingBlocks;
        this.originX = originX;
        this.originZ = originZ;
        this.heights = heights;
        this.sampled = sampled;
        this.newlySampledVertexCount = newlySampledVertexCount;
    }

    /** Samples every vertex in the level's outer bounds except those strictly inside the inner window. */
    public static ClipmapHeightGrid sample(GeometryClipmapLayout.Level level, int gridCells,
            SurfaceHeightSampler sampler) {
        return sample(level, gridCells, sampler, null);
    }

    /**
     * Reuses samples from a previous grid of the same resolution and spacing where its vertices line
     * up, and samples only the remaining vertices.
     */
    public static ClipmapHeightGrid sample(GeometryClipmapLayout.Level level, int gridCells,
            SurfaceHeightSampler sampler, ClipmapHeightGrid inheritanceSource) {
        // Uses a supplier that always answers true, so this variant never cancels.
        return sample(level, gridCells, sampler, inheritanceSource, () -> true);
    }

    /**
     * Checks {@code stillCurrent} every 32 vertices and throws a {@link CancellationException} once it
     * reports that the sampling is obsolete.
     */
    public static ClipmapHeightGrid sample(GeometryClipmapLayout.Level level, int gridCells,
            SurfaceHeightSampler sampler, ClipmapHeightGrid inheritanceSource,
            BooleanSupplier stillCurrent) {
        return sample(level, gridCells, sampler, inheritanceSource, stillCurrent, ignored -> {});
    }

    /** Variant that also reports sampling progress as a percentage. */
    public static ClipmapHeightGrid sample(GeometryClipmapLayout.Level level, int gridCells,
            SurfaceHeightSampler sampler, ClipmapHeightGrid inheritanceSource,
            BooleanSupplier stillCurrent, IntConsumer overallPercentComplete) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(sampler, "sampler");
        Objects.requireNonNull(stillCurrent, "stillCurrent");
        Objects.requireNonNull(overallPercentComplete, "progress");
        if (gridCells < 1) throw new IllegalArgumentException("gridCells must be positive");
        GeometryClipmapLayout.Bounds outer = level.outerBounds();
        long cellSpacing = level.cellSpacingBlocks();
        // The outer bounds must span exactly gridCells cells, so the gridCells + 1 vertices on
        // each side land on both the min and max edges.
        if (outer.widthX() != gridCells * cellSpacing || outer.widthZ() != gridCells * cellSpacing) {
            throw new IllegalArgumentException("outer bounds do not match the requested grid dimensions");
        }
        // Inheritance needs a matching cell count and spacing, because source indices are found by
        // dividing world offsets by this level's spacing.
        if (inheritanceSource != null && (inheritanceSource.gridCells != gridCells
                || inheritanceSource.cellSpacingBlocks != cellSpacing)) {
            throw new IllegalArgumentException("previous grid has incompatible resolution or cell spacing");
        }
        int side = gridCells + 1;
        float[] values = new float[Math.multiplyExact(side, side)];
        BitSet sampled = new BitSet(values.length);
        GeometryClipmapLayout.Bounds hole = level.innerBounds();
        int newlySampled = 0;
        for (int z = 0; z < side; z++) {
            long worldZ = outer.minZ() + (long) z * cellSpacing;
            for (int x = 0; x < side; x++) {
                long worldX = outer.minX() + (long) x * cellSpacing;
                int index = z * side + x;
                // At every 32nd vertex, starting at index 0, polls stillCurrent before doing any
                // work for that vertex, then reports progress.
                if ((index & 31) == 0 && !stillCurrent.getAsBoolean()) {
                    throw new CancellationException("Obsolete RealScale clipmap sampling");
                }
                if ((index & 31) == 0) {
                    // Computed in long to avoid overflow; for example, 64 cells give 4225
                    // vertices, and index 2112 reports 49.
                    overallPercentComplete.accept((int) ((long) index * 100L / values.length));
                }
                // Only vertices strictly inside the hole are skipped; vertices on the hole's
                // boundary are still sampled.
                if (hole.containsStrict(worldX, worldZ)) {
                    values[index] = Float.NaN;
                    continue;
                }
                int inheritedX = -1;
                int inheritedZ = -1;
                if (inheritanceSource != null) {
                    // A vertex is inherited only if it lies exactly on the source lattice and
                    // within its side. For example, with source origin -256 and spacing 4, world X
                    // -248 maps to source column 2, while -250 leaves a remainder and is sampled
                    // anew.
                    long relativeX = worldX - inheritanceSource.originX;
                    long relativeZ = worldZ - inheritanceSource.originZ;
                    if (relativeX % cellSpacing == 0L && relativeZ % cellSpacing == 0L) {
                        long sourceX = relativeX / cellSpacing;
                        long sourceZ = relativeZ / cellSpacing;
                        if (sourceX >= 0L && sourceX < inheritanceSource.gridSide
                                && sourceZ >= 0L && sourceZ < inheritanceSource.gridSide) {
                            inheritedX = (int) sourceX;
                            inheritedZ = (int) sourceZ;
                        }
                    }
                }
                // A source vertex that sat inside its own hole is not reused, so it is sampled
                // here.
                if (inheritedX >= 0 && inheritanceSource.isSampledAt(inheritedX, inheritedZ)) {
                    values[index] = inheritanceSource.heightAt(inheritedX, inheritedZ);
                } else {
                    // Math.toIntExact throws ArithmeticException if a world coordinate does not
                    // fit in an int.
                    float height = sampler.sampleHeight(Math.toIntExact(worldX), Math.toIntExact(worldZ));
                    // NaN is reserved for hole vertices, so a sampler that returns NaN or an
                    // infinity aborts the whole grid.
                    if (!Float.isFinite(height)) {
                        throw new IllegalArgumentException("height sampler returned a non-finite value at "
                                + worldX + "," + worldZ);
                    }
                    values[index] = height;
                    newlySampled++;
                }
                sampled.set(index);
            }
        }
        // Reports 100 once after the loop, since the reports inside the loop stop short of it.
        overallPercentComplete.accept(100);
        return new ClipmapHeightGrid(gridCells, Math.toIntExact(cellSpacing), outer.minX(), outer.minZ(),
                values, sampled, newlySampled);
    }

    public int gridCells() { return gridCells; }
    public int gridSide() { return gridSide; }
    public int cellSpacingBlocks() { return cellSpacingBlocks; }
    public long originX() { return originX; }
    public long originZ() { return originZ; }
    /**
     * Includes both inherited and newly sampled vertices.
     */
    public int sampledVertexCount() { return sampled.cardinality(); }
    public int newlySampledVertexCount() { return newlySampledVertexCount; }

    public boolean isSampledAt(int x, int z) {
        return sampled.get(index(x, z));
    }

    /**
     * Throws for hole vertices rather than returning their NaN placeholder.
     */
    public float heightAt(int x, int z) {
        int index = index(x, z);
        if (!sampled.get(index)) {
            throw new IllegalStateException("vertex is inside a finer clipmap window and was intentionally not sampled");
        }
        return heights[index];
    }

    /**
     * The copy still holds NaN at hole vertices, which callers can test with isSampledAt.
     */
    public float[] copyHeights() {
        return heights.clone();
    }

    /**
     * Both x and z run from 0 to gridCells inclusive.
     */
    private int index(int x, int z) {
        if (x < 0 || x >= gridSide || z < 0 || z >= gridSide) {
            throw new IndexOutOfBoundsException("clipmap grid coordinate outside " + gridSide + "x" + gridSide);
        }
        return z * gridSide + x;
    }

    /** Supplies the surface height at a world block position. */
    @FunctionalInterface
    public interface SurfaceHeightSampler {
        float sampleHeight(int worldX, int worldZ);
    }
}
