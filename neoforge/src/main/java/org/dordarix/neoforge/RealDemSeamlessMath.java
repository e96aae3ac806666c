/*
 * Computes terrain heights from a measured elevation grid loaded into static fields when the class
 * initializes. Inside the measured rectangle, heights come from separable monotone cubic
 * interpolation. Outside it, they are extrapolated along the edge slope, and a smoothstep weight
 * falls from 1 at the rectangle edge to 0 at fadeMeters away. Per-thread, direct-mapped caches
 * keyed by integer column store these heights and weights. The static fields depend on their
 * textual order: HEIGHTS needs CELL and GRID, and SOURCE_CORNERS calls measuredHeight, which reads
 * HEIGHTS.
 */
package org.dordarix.neoforge;

final class RealDemSeamlessMath {
    /**
     * Static initializers run top to bottom, so moving HEIGHTS or SOURCE_CORNERS above CELL or
     * GRID would make them read zero or null.
     */
    private static final RealDemDataSource DEM = RealDemDataSource.loadMeasured();
    private static final double CELL = DEM.cellMeters();
    /**
     * The width serves as the size of both axes, so HEIGHTS is built as a GRID by GRID square.
     */
    private static final int GRID = DEM.width();
    private static final double[][] HEIGHTS = loadHeights();
    /**
     * Indexed as zi * 2 + xi: 0 is min x and min z, 1 is max x and min z, 2 is min x and max z, 3
     * is max x and max z.
     */
    private static final CornerSamples[] SOURCE_CORNERS = loadCornerSamples();

    /**
     * The height at a rectangle corner, plus the heights one cell inward along x and along z, used
     * for extrapolating into the diagonal regions.
     */
    private record CornerSamples(double center, double xNeighbor, double zNeighbor) {}

    /**
     * Must stay a power of two, because slots are chosen by masking with size minus one.
     */
    private static final int COLUMN_SAMPLE_CACHE_SIZE = 4096;

    /**
     * One instance per thread is reused for every return value, so a caller must read weight and
     * height before its next call on the same thread.
     */
    static final class ColumnSample {
        double weight;
        double height;
    }

    /**
     * A direct-mapped table where a colliding key overwrites its slot, plus a one-entry memo of
     * the last lookup for repeated queries of the same column.
     */
    private static final class ColumnSampleCache {
        final int[] xs = new int[COLUMN_SAMPLE_CACHE_SIZE];
        final int[] zs = new int[COLUMN_SAMPLE_CACHE_SIZE];
        final int[] fadeWidths = new int[COLUMN_SAMPLE_CACHE_SIZE];
        final double[] weights = new double[COLUMN_SAMPLE_CACHE_SIZE];
        final double[] heights = new double[COLUMN_SAMPLE_CACHE_SIZE];
        final boolean[] valid = new boolean[COLUMN_SAMPLE_CACHE_SIZE];
        boolean lastValid;
        int lastX;
        int lastZ;
        int lastFadeWidth;
        double lastWeight;
        double lastHeight;
        final ColumnSample sample = new ColumnSample();
    }

    private static final ThreadLocal<ColumnSampleCache> COLUMN_SAMPLE_CACHE = ThreadLocal.withInitial(ColumnSampleCache::new);

    /**
     * Bounds are inclusive on all four sides.
     */
    private static boolean insideMeasuredRectangle(int x, int z) {
        return x >= DEM.originX() && x <= DEM.maxX()
                && z >= DEM.originZ() && z <= DEM.maxZ();
    }

    /**
     * The box test rejects far points cheaply, and then the exact squared distance to the nearest
     * rectangle point is compared with fadeMeters squared. Long arithmetic keeps the sums from
     * overflowing near the int limits. Example: rectangle 0..100 on both axes, fade 10, point
     * (106, 108) gives 36 + 64 = 100, which is not below 100, so the point is outside.
     */
    static boolean outsideFadeRegion(int x, int z, int fadeMeters) {
        if (fadeMeters <= 0 || insideMeasuredRectangle(x, z)) return false;
        int minX = DEM.originX();
        int maxX = DEM.maxX();
        int minZ = DEM.originZ();
        int maxZ = DEM.maxZ();
        if (x <= (long) minX - fadeMeters || x >= (long) maxX + fadeMeters
                || z <= (long) minZ - fadeMeters || z >= (long) maxZ + fadeMeters) return true;
        long dx = x < minX ? (long) minX - x : x > maxX ? (long) x - maxX : 0L;
        long dz = z < minZ ? (long) minZ - z : z > maxZ ? (long) z - maxZ : 0L;
        return dx * dx + dz * dz >= (long) fadeMeters * fadeMeters;
    }

    /**
     * Returns exactly 0 beyond the fade circle without calling hypot; the smoothstep would also
     * reach 0 at t = 1.
     */
    private static double exactWeightOutside(int x, int z, int fadeMeters) {
        if (insideMeasuredRectangle(x, z)) return 1.0;
        if (fadeMeters <= 0) return weightOutside(x, z, fadeMeters);
        return outsideFadeRegion(x, z, fadeMeters) ? 0.0 : weightOutside(x, z, fadeMeters);
    }

    /**
     * Checks the last-call memo first, then a hashed slot keyed by x, z and fadeMeters, and
     * computes the values on a miss.
     */
    static ColumnSample cachedColumnSample(int x, int z, int fadeMeters) {
        ColumnSampleCache cache = COLUMN_SAMPLE_CACHE.get();
        if (cache.lastValid
                && cache.lastX == x
                && cache.lastZ == z
                && cache.lastFadeWidth == fadeMeters) {
            cache.sample.weight = cache.lastWeight;
            cache.sample.height = cache.lastHeight;
            return cache.sample;
        }
        int hash = x * 0x9E3779B9 ^ Integer.rotateLeft(z * 0x85EBCA6B, 13)
                ^ fadeMeters * 0xC2B2AE35;
        // Folding the high half into the low half before masking lets the upper hash bits affect
        // which of the 4096 slots is used.
        int slot = (hash ^ (hash >>> 16)) & (COLUMN_SAMPLE_CACHE_SIZE - 1);
        double weight;
        double height;
        if (cache.valid[slot]
                && cache.xs[slot] == x
                && cache.zs[slot] == z
                && cache.fadeWidths[slot] == fadeMeters) {
            weight = cache.weights[slot];
            height = cache.heights[slot];
        } else {
            weight = exactWeightOutside(x, z, fadeMeters);
            // A column with zero weight contributes nothing, so the cost of extendedHeight is
            // skipped and 0 is stored.
            height = weight <= 0.0 ? 0.0 : extendedHeight(x, z);
            cache.xs[slot] = x;
            cache.zs[slot] = z;
            cache.fadeWidths[slot] = fadeMeters;
            cache.weights[slot] = weight;
            cache.heights[slot] = height;
            cache.valid[slot] = true;
        }
        // The memo is refreshed on both slot hits and misses, so an immediate repeat skips
        // hashing.
        cache.lastX = x;
        cache.lastZ = z;
        cache.lastFadeWidth = fadeMeters;
        cache.lastWeight = weight;
        cache.lastHeight = height;
        cache.lastValid = true;
        cache.sample.weight = weight;
        cache.sample.height = height;
        return cache.sample;
    }

    /**
     * Same layout as ColumnSampleCache but keyed by x and z only, since height does not depend on
     * the fade width.
     */
    private static final class HeightCache {
        final int[] xs = new int[CACHE_SIZE];
        final int[] zs = new int[CACHE_SIZE];
        final double[] values = new double[CACHE_SIZE];
        final boolean[] valid = new boolean[CACHE_SIZE];
        boolean lastValid;
        int lastX;
        int lastZ;
        double lastValue;
    }

    /**
     * Must stay a power of two for the mask used to pick a slot.
     */
    private static final int CACHE_SIZE = 4096;
    private static final ThreadLocal<HeightCache> HEIGHT_CACHE =
            ThreadLocal.withInitial(HeightCache::new);

    /**
     * Uses the same two-level lookup as cachedColumnSample: last-call memo, then direct-mapped
     * slot.
     */
    static double cachedExtendedHeight(int x, int z) {
        HeightCache cache = HEIGHT_CACHE.get();
        if (cache.lastValid && cache.lastX == x && cache.lastZ == z) return cache.lastValue;
        int hash = x * 0x9E3779B9 ^ Integer.rotateLeft(z * 0x85EBCA6B, 13);
        int slot = (hash ^ (hash >>> 16)) & (CACHE_SIZE - 1);
        double height;
        if (cache.valid[slot] && cache.xs[slot] == x && cache.zs[slot] == z) {
            height = cache.values[slot];
        } else {
            height = extendedHeight(x, z);
            cache.valid[slot] = true;
            cache.xs[slot] = x;
            cache.zs[slot] = z;
            cache.values[slot] = height;
        }
        cache.lastValid = true;
        cache.lastX = x;
        cache.lastZ = z;
        cache.lastValue = height;
        return height;
    }

    /**
     * The literal 1024 must match the mask 1023 used to pick a slot.
     */
    private static final class WeightCache {
        final long[] coordinates = new long[1024];
        final int[] fadeWidths = new int[1024];
        final double[] weights = new double[1024];
        final boolean[] valid = new boolean[1024];
        boolean lastValid;
        long lastCoordinate;
        int lastFadeWidth;
        double lastWeight;
    }

    private static final ThreadLocal<WeightCache> WEIGHT_CACHE =
            ThreadLocal.withInitial(WeightCache::new);

    /**
     * The inside, box and circle tests from outsideFadeRegion are repeated inline, so only columns
     * in the fade band reach the thread-local cache.
     */
    static double cachedWeightOutside(int x, int z, int fadeMeters) {
        int minX = DEM.originX();
        int maxX = DEM.maxX();
        int minZ = DEM.originZ();
        int maxZ = DEM.maxZ();
        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) return 1.0;
        if (fadeMeters <= 0) return weightOutside(x, z, fadeMeters);
        if (x <= (long) minX - fadeMeters || x >= (long) maxX + fadeMeters
                || z <= (long) minZ - fadeMeters || z >= (long) maxZ + fadeMeters) return 0.0;
        long dx = x < minX ? (long) minX - x : x > maxX ? (long) x - maxX : 0L;
        long dz = z < minZ ? (long) minZ - z : z > maxZ ? (long) z - maxZ : 0L;
        if (dx * dx + dz * dz >= (long) fadeMeters * fadeMeters) return 0.0;

        // Packs x into the high 32 bits and z into the low 32 bits; the mask stops a negative z
        // from sign-extending over x, so z = -1 contributes only 0xFFFFFFFF.
        long coordinate = ((long) x << 32) | (z & 0xFFFF_FFFFL);
        WeightCache cache = WEIGHT_CACHE.get();
        if (cache.lastValid
                && cache.lastCoordinate == coordinate
                && cache.lastFadeWidth == fadeMeters) {
            return cache.lastWeight;
        }
        int hash = x * 0x9E3779B9 ^ Integer.rotateLeft(z * 0x85EBCA6B, 13)
                ^ fadeMeters * 0xC2B2AE35;
        int slot = (hash ^ (hash >>> 16)) & 1023;
        double result;
        if (cache.valid[slot]
                && cache.coordinates[slot] == coordinate
                && cache.fadeWidths[slot] == fadeMeters) {
            result = cache.weights[slot];
        } else {
            result = weightOutside(x, z, fadeMeters);
            cache.coordinates[slot] = coordinate;
            cache.fadeWidths[slot] = fadeMeters;
            cache.weights[slot] = result;
            cache.valid[slot] = true;
        }
        cache.lastCoordinate = coordinate;
        cache.lastFadeWidth = fadeMeters;
        cache.lastWeight = result;
        cache.lastValid = true;
        return result;
    }

    private RealDemSeamlessMath() {}

    /**
     * Rows are indexed by z and columns by x, each sampled at origin plus CELL times the index.
     */
    private static double[][] loadHeights() {
        double[][] heights = new double[GRID][GRID];
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                heights[z][x] = DEM.worldSolidYAt(DEM.originX() + CELL * x, DEM.originZ() + CELL * z);
            }
        }
        return heights;
    }

    /**
     * Neighbors step one cell inward: plus CELL from the min corner and minus CELL from the max
     * corner.
     */
    private static CornerSamples[] loadCornerSamples() {
        CornerSamples[] corners = new CornerSamples[4];
        for (int zi = 0; zi < 2; zi++) {
            for (int xi = 0; xi < 2; xi++) {
                double cx = xi == 0 ? DEM.originX() : DEM.maxX();
                double cz = zi == 0 ? DEM.originZ() : DEM.maxZ();
                corners[zi * 2 + xi] = new CornerSamples(
                        measuredHeight(cx, cz),
                        measuredHeight(cx + (xi == 0 ? CELL : -CELL), cz),
                        measuredHeight(cx, cz + (zi == 0 ? CELL : -CELL)));
            }
        }
        return corners;
    }

    private static double limit(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Harmonic-mean slope, zero whenever the adjacent deltas differ in sign or either is zero,
     * which keeps the curve from overshooting. Example: left 1, right 3 gives 2 * 3 / 4 = 1.5.
     */
    private static double monotoneSlope(double left, double right) {
        if (left * right <= 0.0) return 0.0;
        return 2.0 * left * right / (left + right);
    }

    // Monotone cubic Hermite interpolation between start and end, clamped to their range.
    private static double smoothSegment(
            double previous, double start, double end, double following, double t) {
        double delta = end - start;
        if (delta == 0.0) return start;
        double leftDelta = start - previous;
        double rightDelta = following - end;
        double slopeStart = monotoneSlope(leftDelta, delta);
        double slopeEnd = monotoneSlope(delta, rightDelta);
        double t2 = t * t;
        double t3 = t2 * t;
        double result = (2.0 * t3 - 3.0 * t2 + 1.0) * start
                + (t3 - 2.0 * t2 + t) * slopeStart
                + (-2.0 * t3 + 3.0 * t2) * end
                + (t3 - t2) * slopeEnd;
        // The clamp guarantees the result stays between the two endpoints even with the chosen
        // tangents.
        return limit(result, Math.min(start, end), Math.max(start, end));
    }

    /**
     * Out-of-range indices are clamped, so queries off the grid repeat the edge values.
     */
    private static double corner(int row, int col) {
        return HEIGHTS[(int) limit(row, 0, GRID - 1)][(int) limit(col, 0, GRID - 1)];
    }

    /**
     * The row is clamped to the grid, while ix must lie in 0..GRID-2. A missing neighbor at either
     * end is linearly extrapolated, so the end tangent reuses the segment's own delta.
     */
    private static double sampleRow(int row, int ix, double t) {
        double[] heights = HEIGHTS[Math.max(0, Math.min(GRID - 1, row))];
        double height0 = heights[ix];
        double height1 = heights[ix + 1];
        double heightBefore = ix > 0 ? heights[ix - 1] : 2.0 * height0 - height1;
        double heightAfter = ix < GRID - 2 ? heights[ix + 2] : 2.0 * height1 - height0;
        return smoothSegment(heightBefore, height0, height1, heightAfter, t);
    }

    /**
     * The point is clamped to the rectangle, converted to fractional cell coordinates, and
     * interpolated along x in four rows, then along z across those rows. The floor is capped at
     * GRID-2, so a point on the max edge uses the last segment with a fraction of 1. Example:
     * origin 0, CELL 2, x = 5 gives gx 2.5, ix 2 and fx 0.5.
     */
    static double measuredHeight(double x, double z) {
        double cx = limit(x, DEM.originX(), DEM.maxX());
        double cz = limit(z, DEM.originZ(), DEM.maxZ());
        double gx = (cx - DEM.originX()) / CELL;
        double gz = (cz - DEM.originZ()) / CELL;
        int ix = Math.min(GRID - 2, (int) Math.floor(gx));
        int iz = Math.min(GRID - 2, (int) Math.floor(gz));
        double fx = gx - ix;
        double fz = gz - iz;
        double lowRow = sampleRow(iz, ix, fx);
        double highRow = sampleRow(iz + 1, ix, fx);
        double below = iz > 0 ? sampleRow(iz - 1, ix, fx) : 2.0 * lowRow - highRow;
        double above = iz < GRID - 2 ? sampleRow(iz + 2, ix, fx) : 2.0 * highRow - lowRow;
        return smoothSegment(below, lowRow, highRow, above, fz);
    }

    /**
     * Applies a smoothstep to the distance from the rectangle divided by fadeMeters. Example: half
     * the fade width gives t = 0.5, and 1 - 0.25 * 2 = 0.5.
     */
    static double weightOutside(double x, double z, int fadeMeters) {
        double dx = x - limit(x, DEM.originX(), DEM.maxX());
        double dz = z - limit(z, DEM.originZ(), DEM.maxZ());
        double t = limit(Math.hypot(dx, dz) / fadeMeters, 0.0, 1.0);
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    /**
     * A quadratic ease whose slope falls from 1 to 0 at a distance of 128, so the result is capped
     * at 128 - 64 = 64. Example: -64 gives 64 - 16 = 48, so the result is -48.
     */
    static double taperedOutsideDisplacement(double distance) {
        double length = Math.min(Math.abs(distance), 128.0);
        double softened = length - length * length / 256.0;
        return Math.copySign(softened, distance);
    }

    // Extrapolates past the measured rectangle along the edge slope; diagonal regions use the corner samples.
    static double extendedHeight(double x, double z) {
        // Along an edge, the neighbor is sampled live at the clamped point; in a diagonal region,
        // the precomputed corner samples are used instead.
        double cx = limit(x, DEM.originX(), DEM.maxX());
        double cz = limit(z, DEM.originZ(), DEM.maxZ());
        double dx = x - cx;
        double dz = z - cz;
        // The index follows SOURCE_CORNERS: plus 2 for the max-z side and plus 1 for the max-x
        // side.
        CornerSamples corner = dx != 0.0 && dz != 0.0
                ? SOURCE_CORNERS[(z < DEM.originZ() ? 0 : 2) + (x < DEM.originX() ? 0 : 1)]
                : null;
        double center = corner == null ? measuredHeight(cx, cz) : corner.center();
        // The z slope is measured from this unmodified center, so the x and z extrapolations add
        // independently instead of feeding into each other.
        double originalCenter = center;
        if (dx != 0.0) {
            double neighbor = corner == null
                    ? measuredHeight(cx + (dx < 0.0 ? CELL : -CELL), cz)
                    : corner.xNeighbor();
            // Dividing by the signed step gives the rise toward the interior. Multiplying by the
            // signed outward displacement then continues that trend outward, with the slope
            // clamped to plus or minus 1.25.
            double slope = (neighbor - center) / (dx < 0.0 ? CELL : -CELL);
            center += limit(slope, -1.25, 1.25) * taperedOutsideDisplacement(dx);
        }
        if (dz != 0.0) {
            double neighbor = corner == null
                    ? measuredHeight(cx, cz + (dz < 0.0 ? CELL : -CELL))
                    : corner.zNeighbor();
            double slope = (neighbor - originalCenter) / (dz < 0.0 ? CELL : -CELL);
            center += limit(slope, -1.25, 1.25) * taperedOutsideDisplacement(dz);
        }
        // The final height is clamped to the fixed range -64 to 2031.
        return limit(center, -64, 2031);
    }
}
