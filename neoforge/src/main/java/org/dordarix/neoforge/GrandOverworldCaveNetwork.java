/*
 * Computes a deterministic cave "strength" for any block position: 0 outside every cavity, rising
 * toward 1 at the centre of a hall or tunnel. Each 768-block cell is built once per thread into a
 * Cache holding its four layers of halls, corridors to neighbouring cells, side galleries,
 * inter-layer shafts and arterial trunks, and the most recently used caches are kept per thread.
 * strength tests every component of the point's cell. componentMaskForColumn precomputes, per
 * column, which components can reach that column horizontally, so strengthFromColumnWithMask only
 * evaluates those. entranceStrength is a separate surface shaft that strength does not include.
 */
package org.dordarix.neoforge;

import java.util.Arrays;

/**
 * Deterministic cavern graph used to carve one connected interior from the surface into the
 * deep world.
 *
 * <p>Each 768-block cell supplies one jittered hall per layer plus two side galleries. Halls are
 * joined by tunnels to the neighboring cells' halls, by shafts to the layer above, and on layers
 * 1-2 by occasional arterial trunks spanning three cells.
 */
public final class GrandOverworldCaveNetwork {
    /**
     * Horizontal cell size in blocks; a cell's hall sits near its middle, e.g. cell 0 centres at
     * 384 before jitter.
     */
    public static final int CELL = 768;
    public static final int MIN_Y = -40;
    public static final int MAX_Y = 1920;
    /**
     * strength and the column variants return 0 above this height, while entranceStrength is
     * capped by MAX_Y instead.
     */
    static final int MAX_GEOMETRY_Y = 1700;
    public static final int LAYERS = 4;

    private GrandOverworldCaveNetwork() {}

    /**
     * Direction index 0..3 means +X, -X, +Z, -Z; corridor arrays and corridor mask bits use the
     * same order.
     */
    private static final int[] DIR_X = {1, -1, 0, 0};
    private static final int[] DIR_Z = {0, 0, 1, -1};
    /**
     * A hall's y is level + floorMod(h >>> 37, variation) - variation / 2, so layer 0 spans
     * 98..172.
     */
    private static final int[] HEIGHT_LEVELS = {135, 395, 790, 1330};
    private static final int[] HEIGHT_VARIATIONS = {75, 110, 180, 220};

    /**
     * Axis-aligned ellipsoid: centre plus three semi-axes.
     */
    public record Hall(double x, double y, double z, double radiusX, double radiusY, double radiusZ) {}
    /**
     * verticalScale multiplies radius to give the vertical semi-axis; kind is 0 for corridors and
     * galleries except tall (1) and wide (2), 3 for shafts and 4 for trunks.
     */
    public record Passage(double radius, double verticalScale, int kind) {}

    /** Region-local result for one 768x768 cell. */
    private static final class Cache {
        /**
         * Integer.MIN_VALUE marks a cache that has not been loaded yet.
         */
        int gx = Integer.MIN_VALUE, gz = Integer.MIN_VALUE;
        /**
         * 256 two-way buckets: columnBucket gives 0..255 and a bucket owns slots bucket*2 and
         * bucket*2+1.
         */
        private static final int COLUMN_SLOTS = 512, COLUMN_BUCKETS = 256;
        /**
         * Per-bucket toggle choosing which of two occupied slots is overwritten next.
         */
        final byte[] columnVictim = new byte[COLUMN_BUCKETS];
        final int[] columnX = new int[COLUMN_SLOTS], columnZ = new int[COLUMN_SLOTS];
        /**
         * A column slot counts only while its epoch equals the cache epoch, so reloading the cell
         * invalidates all slots by bumping epoch.
         */
        final int[] columnEpoch = new int[COLUMN_SLOTS]; final long[] columnComponents = new long[COLUMN_SLOTS];
        /**
         * Single-entry memo in front of the two-way column table.
         */
        int lastColumnX, lastColumnZ; long lastColumnMask; boolean lastColumnValid;
        /**
         * Starts at 1 so zero-initialised slots never match.
         */
        int epoch = 1;
        final Hall[][] halls = new Hall[LAYERS][5];       // center + (+X,-X,+Z,-Z)
        final Hall[][] galleries = new Hall[LAYERS][2];
        final long[][] corridorKeys = new long[LAYERS][4];
        final long[][] sideKeys = new long[LAYERS][2];
        final Passage[][] widths = new Passage[LAYERS][4]; // index 0..3 match DIR_X/DIR_Z
        final Passage[][] sideWidths = new Passage[LAYERS][2];
        final long[] shaftKeys = new long[LAYERS - 1]; final Passage[] shafts = new Passage[LAYERS - 1];
        // Arterial trunks, indexed by tier, axis and anchor. Ends and width are null when the
        // anchor is inactive.
        final Hall[][][] arteryA = new Hall[2][2][2], arteryB = new Hall[2][2][2];
        final Passage[][][] arteryWidth = new Passage[2][2][2]; final long[][][] arteryKey = new long[2][2][2];

        /**
         * Rebuilds every component of cell (x, z) in place; this reuse of arrays is why the epoch
         * must change.
         */
        void load(int x, int z) {
            if (gx == x && gz == z) return;
            gx = x; gz = z; lastColumnValid = false;
            // On int wraparound, clears all slot epochs so a slot stamped long ago cannot become
            // valid again.
            if (++epoch == 0) { Arrays.fill(columnEpoch, 0); epoch = 1; }
            for (int layer = 0; layer < LAYERS; layer++) {
                Hall center = hall(x, z, layer); halls[layer][0] = center;
                for (int i = 0; i < 4; i++) {
                    Hall other = hall(x + DIR_X[i], z + DIR_Z[i], layer); halls[layer][i + 1] = other;
                    // passageKey orders its ends, so this cell's +X corridor and the east
                    // neighbour's -X corridor get the same key, width and curve.
                    long key = passageKey(center, other); corridorKeys[layer][i] = key; widths[layer][i] = passage(key, false);
                }
                for (int i = 0; i < 2; i++) {
                    Hall side = satellite(x, z, layer, i); galleries[layer][i] = side;
                    long key = passageKey(center, side); sideKeys[layer][i] = key; sideWidths[layer][i] = passage(key, true);
                }
            }
            for (int layer = 0; layer < LAYERS - 1; layer++) {
                shaftKeys[layer] = passageKey(halls[layer][0], halls[layer + 1][0]);
                // Shaft radius is 20..36 blocks.
                shafts[layer] = new Passage(20 + Math.floorMod(shaftKeys[layer] >>> 12, 17), 1.0, 3);
            }
            // Layers 1-2 may carry trunks along X and Z between halls three cells apart. Anchors
            // are aligned to multiples of three, so every cell along a trunk sees the same one.
            for (int tier = 0; tier < 2; tier++) for (int axis = 0; axis < 2; axis++) for (int previous = 0; previous < 2; previous++) {
                // Anchors are multiples of three; for x = 7, previous 0 gives the trunk 6→9 and
                // previous 1 gives 3→6; for x = -1 floorDiv yields -3.
                int ax = axis == 0 ? Math.floorDiv(x, 3) * 3 - previous * 3 : x;
                int az = axis == 1 ? Math.floorDiv(z, 3) * 3 - previous * 3 : z;
                // Null ends mark an inactive trunk; strength and the mask builder both skip it.
                if (!arterialActive(ax, az, tier + 1, axis == 0)) { arteryA[tier][axis][previous] = null; arteryB[tier][axis][previous] = null; arteryWidth[tier][axis][previous] = null; continue; }
                Hall a = hall(ax, az, tier + 1), b = hall(ax + (axis == 0 ? 3 : 0), az + (axis == 1 ? 3 : 0), tier + 1);
                long key = passageKey(a, b); arteryA[tier][axis][previous] = a; arteryB[tier][axis][previous] = b; arteryKey[tier][axis][previous] = key;
                // Trunk radius 47..83, stretched 1.65x vertically.
                arteryWidth[tier][axis][previous] = new Passage(47 + Math.floorMod(key >>> 11, 37), 1.65, 4);
            }
        }
    }

    /** A small recent-region set keeps an east-west column sweep from rebuilding geometry. */
    private static final class RegionCache {
        /**
         * Eight caches in four two-way buckets.
         */
        private static final int REGION_SLOTS = 8, REGION_BUCKETS = 4;
        private final Cache[] regions = new Cache[REGION_SLOTS];
        private final byte[] victim = new byte[REGION_BUCKETS];
        private Cache last;

        Cache get(int gx, int gz) {
            // Fast path for the cell used last.
            Cache recent = last; if (recent != null && recent.gx == gx && recent.gz == gz) return recent;
            int hash = gx * 0x9E3779B9 ^ Integer.rotateLeft(gz * 0x85EBCA6B, 13);
            // Bucket takes two bits of the mixed hash; its slots are bucket*2 and bucket*2+1.
            int bucket = (hash ^ (hash >>> 16)) & (REGION_BUCKETS - 1), first = bucket << 1;
            Cache a = regions[first]; if (a != null && a.gx == gx && a.gz == gz) { last = a; return a; }
            Cache b = regions[first + 1]; if (b != null && b.gx == gx && b.gz == gz) { last = b; return b; }
            // Empty slots are filled first; otherwise the bucket's toggle alternates the evicted
            // slot, and that Cache object is reloaded rather than replaced.
            int slot; if (a == null) slot = first; else if (b == null) slot = first + 1;
            else { slot = first + (victim[bucket] & 1); victim[bucket] ^= 1; }
            Cache c = regions[slot]; if (c == null) regions[slot] = c = new Cache(); c.load(gx, gz); last = c; return c;
        }
    }
    /**
     * One RegionCache per thread, since Cache objects are mutated on every lookup without locking.
     */
    private static final ThreadLocal<RegionCache> LOCAL = ThreadLocal.withInitial(RegionCache::new);

    /** Memo of whether a cell has a surface entrance and which hall it is anchored to. */
    private static final class EntranceSite {
        /**
         * valid is false until the first load, so the very first query always computes.
         */
        int gx, gz; boolean valid, active; Hall anchor; double width;
        void load(int x, int z) {
            if (valid && gx == x && gz == z) return;
            // About one cell in nine gets an entrance.
            gx = x; gz = z; valid = true; long key = cellKey(x, z, 0); active = Math.floorMod(key, 9) == 0;
            // The lines below pick layer 1 when the low two key bits are zero, else layer 0, and a
            // shaft radius of 11..18.
            if (!active) { anchor = null; width = 0; return; }
            // Anchor to the hall of the lowest or second layer.
            int layer = (key & 3) == 0 ? 1 : 0; anchor = hall(x, z, layer); width = 11 + Math.floorMod(key >>> 17, 8);
        }
    }
    private static final ThreadLocal<EntranceSite> ENTRANCES = ThreadLocal.withInitial(EntranceSite::new);

    /**
     * The SplitMix64 finalizer: spreads every input bit across the 64-bit result.
     */
    private static long mix(long value) {
        value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L; value ^= value >>> 27;
        value *= 0x94D049BB133111EBL; return value ^ (value >>> 31);
    }

    /**
     * Same cell and layer always give the same key, on every thread and run, which keeps the world
     * deterministic.
     */
    private static long cellKey(int gx, int gz, int layer) {
        return mix(gx * -7046029254386353131L ^ gz * -4417276706812531889L ^ layer * 7146057691288625177L
            ^ 0x39CE758A1D4E2B67L);
    }

    /** @param layer 0 (lowest) through 3 (highest) */
    public static Hall hall(int gx, int gz, int layer) {
        if (layer < 0 || layer >= LAYERS) throw new IllegalArgumentException("layer");
        long h = cellKey(gx, gz, layer);
        // Jitter is -55..55 blocks on each axis from separate bits of the key.
        int jitterX = (int)Math.floorMod(h, 111L) - 55, jitterZ = (int)Math.floorMod(h >>> 19, 111L) - 55;
        double y = HEIGHT_LEVELS[layer] + Math.floorMod(h >>> 37, HEIGHT_VARIATIONS[layer]) - HEIGHT_VARIATIONS[layer] / 2;
        // 0..99; values below 13 (13%) choose the large cathedral shape.
        int scale = (int)Math.floorMod(h >>> 48, 100L);
        double rx, ry, rz;
        // Cathedral semi-axes run 145..157, 105..111 and 135..147; otherwise, e.g. scale 60 gives
        // 84, 59 and 83.
        if (scale < 13) { rx = 145 + scale; ry = 105 + scale / 2.0; rz = 135 + scale; } // rare cathedral
        else { rx = 78 + scale % 54; ry = 44 + scale % 45; rz = 75 + scale % 52; }
        // Cell origin is computed in long so large cell indices do not overflow int.
        return new Hall(gx * (long) CELL + CELL / 2 + jitterX, y, gz * (long) CELL + CELL / 2 + jitterZ, rx, ry, rz);
    }

    /** Deterministic side chamber near the owning hall, joined to it by a side tunnel. */
    public static Hall satellite(int gx, int gz, int layer, int index) {
        if (layer < 0 || layer >= LAYERS || index < 0 || index > 1) throw new IllegalArgumentException("gallery");
        Hall origin = hall(gx, gz, layer); long key = cellKey(gx, gz, layer);
        // Each index remixes the cell key with its own constant, so the two galleries land
        // independently.
        long g = mix(key ^ (index * -7723592293110705685L));
        int signX = (g & 1L) == 0 ? 1 : -1, signZ = (g & 2L) == 0 ? 1 : -1;
        // Offsets are 116..159 blocks on each horizontal axis, with signs from the two low bits.
        double x = origin.x() + signX * (116 + Math.floorMod(g >>> 13, 44L));
        double z = origin.z() + signZ * (116 + Math.floorMod(g >>> 21, 44L));
        // Vertical offset is -30..30 from the owning hall.
        double y = origin.y() + Math.floorMod(g >>> 33, 61L) - 30.0;
        // Radius 27..61, flattened to 0.82 vertically and 0.95 along Z.
        double r = 27 + Math.floorMod(g >>> 42, 35L); return new Hall(x, y, z, r, r * .82, r * .95);
    }

    /**
     * Only layers 1 and 2 carry trunks; about one aligned anchor in six per axis is active.
     */
    static boolean arterialActive(int anchorGX, int anchorGZ, int layer, boolean xAxis) {
        if (layer != 1 && layer != 2) return false;
        long key = mix(cellKey(anchorGX, anchorGZ, layer) ^ (xAxis ? 9148712298019859857L : 5465186980773330720L));
        return Math.floorMod(key, 6) == 0;
    }

    /** Canonical pair order gives both neighboring cells the same key, width and curve. */
    private static long passageKey(Hall a, Hall b) {
        if (a.x() > b.x() || (a.x() == b.x() && a.z() > b.z()) || (a.x() == b.x() && a.z() == b.z() && a.y() > b.y())) { Hall t = a; a = b; b = t; }
        long k1 = mix(Double.doubleToLongBits(a.x()) ^ Long.rotateLeft(Double.doubleToLongBits(a.y()), 13) ^ Double.doubleToLongBits(a.z()));
        long k2 = mix(Double.doubleToLongBits(b.x()) ^ Long.rotateLeft(Double.doubleToLongBits(b.y()), 13) ^ Double.doubleToLongBits(b.z()));
        return mix(k1 ^ Long.rotateLeft(k2, 23));
    }

    /**
     * The low digits (key mod 100) choose the shape and bits from 11 up choose the radius; e.g.
     * type 70 gives a tall passage of radius 24..50 with 2.25x height.
     */
    private static Passage passage(long key, boolean gallery) {
        int type = Math.floorMod(key, 100);
        // Gallery tunnels ignore type and are always radius 12..31.
        if (gallery) return new Passage(12 + Math.floorMod(key >>> 11, 20), 1.0, 0);
        if (type < 16) return new Passage(10 + Math.floorMod(key >>> 11, 11), 1.0, 0); // narrow squeeze
        if (type < 58) return new Passage(29 + Math.floorMod(key >>> 11, 23), 1.0, 0);
        if (type < 86) return new Passage(24 + Math.floorMod(key >>> 11, 27), 2.25, 1); // tall
        return new Passage(61 + Math.floorMod(key >>> 11, 33), 1.45, 2);                // wide grand
    }

    /**
     * Recomputes without a cache; matches Cache.widths for the same cell and direction, which must
     * be 0..3.
     */
    static Passage corridor(int gx, int gz, int layer, int direction) {
        Hall a = hall(gx, gz, layer);
        Hall b = hall(gx + DIR_X[direction], gz + DIR_Z[direction], layer);
        return passage(passageKey(a, b), false);
    }

    /**
     * 1 at the centre falling to 0 at the ellipsoid surface, e.g. half a radius along X gives
     * 0.75; per-axis exits skip the full sum for far points.
     */
    private static double hallStrength(double x, double y, double z, Hall hall) {
        double dx = (x - hall.x()) / hall.radiusX(); if (Math.abs(dx) >= 1) return 0.0;
        double dy = (y - hall.y()) / hall.radiusY(); if (Math.abs(dy) >= 1) return 0.0;
        double dz = (z - hall.z()) / hall.radiusZ(); if (Math.abs(dz) >= 1) return 0.0;
        double distance = dx * dx + dy * dy + dz * dz; return distance >= 1 ? 0.0 : 1.0 - distance;
    }

    /**
     * Value is 1 minus the squared normalised distance to a curved, tapered centreline; ends at t
     * = 0 and t = 1 return 0, leaving the joins to the halls.
     */
    static double tunnelStrength(double x, double y, double z, Hall a, Hall b, Passage section, long key) {
        // Canonicalize here too, so tunnel curvature is independent of caller order.
        if (a.x() > b.x() || (a.x() == b.x() && a.z() > b.z()) || (a.x() == b.x() && a.z() == b.z() && a.y() > b.y())) { Hall t = a; a = b; b = t; }
        // The extra 17 horizontally and 16 vertically exceed the largest sway (14 and 10), so the
        // box still holds the whole bent tunnel.
        double pad = section.radius() + 17;
        double verticalPad = section.radius() * section.verticalScale() + 16;
        if (x < Math.min(a.x(), b.x()) - pad || x > Math.max(a.x(), b.x()) + pad || z < Math.min(a.z(), b.z()) - pad
            || z > Math.max(a.z(), b.z()) + pad || y < Math.min(a.y(), b.y()) - verticalPad || y > Math.max(a.y(), b.y()) + verticalPad) return 0.0;

        double vx = b.x() - a.x(), vy = b.y() - a.y(), vz = b.z() - a.z(), len = vx * vx + vy * vy + vz * vz;
        // Ends closer than one block would make the projection divide by almost zero.
        if (len < 1.0) return 0.0;
        double t = ((x - a.x()) * vx + (y - a.y()) * vy + (z - a.z()) * vz) / len;
        if (t <= 0 || t >= 1) return 0.0;
        // The 4t(1-t) factor is 0 at both ends and 1 at the midpoint, so sway peaks at -14..14 and
        // -10..10 mid-tunnel.
        double curve = 4.0 * t * (1.0 - t), swayA = ((int)Math.floorMod(key >>> 19, 29L) - 14) * curve;
        double swayB = ((int)Math.floorMod(key >>> 39, 21L) - 10) * curve;
        double cx = a.x() + vx * t, cy = a.y() + vy * t, cz = a.z() + vz * t;
        // Steep tunnels sway horizontally at 60%; flatter ones sway sideways and vertically.
        if (Math.abs(vy) > Math.max(Math.abs(vx), Math.abs(vz))) { cx += swayA * .6; cz += swayB * .6; }
        else if (Math.abs(vx) >= Math.abs(vz)) { cz += swayA; cy += swayB; }
        else { cx += swayA; cy += swayB; }
        // Radius narrows to 80% at the ends and reaches full size at the midpoint.
        double taper = 0.80 + 0.20 * Math.sin(Math.PI * t) * Math.sin(Math.PI * t);
        double rr = section.radius() * taper, rv = rr * section.verticalScale(), rwx = x - cx, rwy = y - cy, rwz = z - cz, distance;
        // Mostly vertical tunnels use a horizontal elliptical section; others measure the lateral
        // offset perpendicular to their horizontal direction.
        if (Math.abs(vy) > Math.max(Math.abs(vx), Math.abs(vz))) {
            distance = (rwx * rwx + rwz * rwz) / (rr * rr) + rwy * rwy / (rv * rv);
        } else {
            double horizontalLength = Math.hypot(vx, vz);
            // Guards the division below for a nearly vertical segment that still failed the
            // steepness test.
            if (horizontalLength < 1) return 0.0;
            // Signed distance across the horizontal direction, so the offset along the tunnel does
            // not count.
            double lateral = (-vz * rwx + vx * rwz) / horizontalLength;
            distance = lateral * lateral / (rr * rr) + rwy * rwy / (rv * rv);
        }
        return distance >= 1 ? 0.0 : 1.0 - distance;
    }

    /**
     * A gently winding vertical shaft rising from the anchor hall of an entrance cell up to the
     * top of the world.
     */
    static double entranceStrength(double x, double y, double z) {
        if (y < 110 || y > MAX_Y) return 0.0;
        // Cell of the point, as in strength.
        int gx = (int)Math.floor(x / CELL), gz = (int)Math.floor(z / CELL);
        // Per-thread memo, so a column of queries decides entrance and anchor once.
        EntranceSite e = ENTRANCES.get(); e.load(gx, gz);
        if (!e.active) return 0.0;
        Hall anchor = e.anchor; if (y < anchor.y()) return 0.0;
        double width = e.width;
        // Margins of 5 and 4 match the largest sine wobble in X and Z.
        if (Math.abs(x - anchor.x()) > width + 5 || Math.abs(z - anchor.z()) > width + 4) return 0.0;
        double rise = y - anchor.y();
        double centerX = anchor.x() + Math.sin(rise / 92.0) * 5.0;
        double centerZ = anchor.z() + Math.sin(rise / 119.0) * 4.0;
        double dx = (x - centerX) / width; if (Math.abs(dx) >= 1) return 0.0;
        double dz = (z - centerZ) / width, r2 = dx * dx + dz * dz; return r2 >= 1 ? 0.0 : 1.0 - r2;
    }

    /**
     * Also true for -1, the near-border result, since that means any component may be present.
     */
    static boolean mayContainVoidNearColumn(int x, int z) {
        return componentMaskForColumn(x, z) != 0L;
    }

    /**
     * Horizontal box overlap only; height is ignored, so a true result is only a possibility.
     */
    private static boolean hallCouldTouch(Hall hall, double loX, double hiX, double loZ, double hiZ) {
        return loX <= hall.x() + hall.radiusX() && hiX >= hall.x() - hall.radiusX()
            && loZ <= hall.z() + hall.radiusZ() && hiZ >= hall.z() - hall.radiusZ();
    }

    /**
     * reach uses the same radius + 17 pad as tunnelStrength, so any column where that can be
     * nonzero gets its bit.
     */
    private static boolean tunnelCouldTouch(Hall a, Hall b, Passage section, double loX, double hiX, double loZ, double hiZ) {
        double reach = section.radius() + 17;
        return loX <= Math.max(a.x(), b.x()) + reach && hiX >= Math.min(a.x(), b.x()) - reach
            && loZ <= Math.max(a.z(), b.z()) + reach && hiZ >= Math.min(a.z(), b.z()) - reach;
    }

    /**
     * Conservative set of components whose horizontal bounds could touch the footprint within
     * 6 blocks in X and 5 in Z of this column, or -1 when that footprint may cross a cell border.
     * Bit layout: nine bits per layer (hall, four corridors, then hall and tunnel for each of two
     * galleries), bits 36-38 for the inter-layer shafts and bits 39-46 for the arterial trunks.
     * Corridor bits are indexed 0=+X, 1=-X, 2=+Z, 3=-Z; side-gallery bits are gallery*2 + hall/tunnel.
     */
    static long componentMaskForColumn(int x, int z) {
        // Columns within 6 blocks in X or 5 in Z of the cell edge have footprints reaching the
        // next cell, whose parts this cache lacks; e.g. localX 3 returns -1.
        int localX = Math.floorMod(x, CELL), localZ = Math.floorMod(z, CELL);
        if (localX <= 6 || localX >= CELL - 7 || localZ <= 5 || localZ >= CELL - 6) return -1L;
        // Column results are stored in the cache of the column's own cell.
        Cache c = LOCAL.get().get(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
        // Repeated queries for the same column hit this single-entry memo first.
        if (c.lastColumnValid && c.lastColumnX == x && c.lastColumnZ == z) return c.lastColumnMask;
        // Two candidate slots per bucket, checked by epoch and coordinates.
        int bucket = columnBucket(x, z), first = bucket << 1, second = first + 1;
        if (c.columnEpoch[first] == c.epoch && c.columnX[first] == x && c.columnZ[first] == z) { c.lastColumnX = x; c.lastColumnZ = z; c.lastColumnMask = c.columnComponents[first]; c.lastColumnValid = true; return c.lastColumnMask; }
        if (c.columnEpoch[second] == c.epoch && c.columnX[second] == x && c.columnZ[second] == z) { c.lastColumnX = x; c.lastColumnZ = z; c.lastColumnMask = c.columnComponents[second]; c.lastColumnValid = true; return c.lastColumnMask; }
        // Footprint of ±6 in X and ±5 in Z, the same window strengthFromColumn accepts.
        long mask = columnComponentMask(c, x - 6.0, x + 6.0, z - 5.0, z + 5.0);
        // A stale-epoch slot is reused first; when both are current, the bucket toggle alternates.
        int target; if (c.columnEpoch[first] != c.epoch) target = first;
        else if (c.columnEpoch[second] != c.epoch) target = second;
        else { target = first + (c.columnVictim[bucket] & 1); c.columnVictim[bucket] ^= 1; }
        c.columnEpoch[target] = c.epoch; c.columnX[target] = x; c.columnZ[target] = z; c.columnComponents[target] = mask; c.lastColumnX = x; c.lastColumnZ = z; c.lastColumnMask = mask; c.lastColumnValid = true; return mask;
    }

    /** Strength at a point, reusing the component mask of a nearby source column when possible. */
    static double strengthFromColumn(int sourceX, int sourceZ, double x, double y, double z) {
        if (y < MIN_Y || y > MAX_GEOMETRY_Y) return 0.0;
        if (x < sourceX - 6 || x > sourceX + 6 || z < sourceZ - 5 || z > sourceZ + 5
            || Math.floorDiv(sourceX, CELL) != (int)Math.floor(x / CELL)
            || Math.floorDiv(sourceZ, CELL) != (int)Math.floor(z / CELL)) return strength(x, y, z);
        return strengthFromColumnWithMask(sourceX, sourceZ, x, y, z, componentMaskForColumn(sourceX, sourceZ));
    }

    /**
     * mask must come from componentMaskForColumn for the same source column; -1 falls back to
     * strength and 0 means nothing is near.
     */
    static double strengthFromColumnWithMask(int sourceX, int sourceZ, double x, double y, double z, long mask) {
        // The mask is a y-independent upper bound, so only the components it lists are evaluated.
        if (y < MIN_Y || y > MAX_GEOMETRY_Y) return 0.0;
        if (x < sourceX - 6 || x > sourceX + 6 || z < sourceZ - 5 || z > sourceZ + 5
            || Math.floorDiv(sourceX, CELL) != (int)Math.floor(x / CELL)
            || Math.floorDiv(sourceZ, CELL) != (int)Math.floor(z / CELL)) return strength(x, y, z);
        if (mask == -1L) return strength(x, y, z);
        if (mask == 0L) return 0.0;
        Cache c = LOCAL.get().get(Math.floorDiv(sourceX, CELL), Math.floorDiv(sourceZ, CELL));
        double best = 0.0;
        for (int layer = 0; layer < LAYERS; layer++) {
            Hall center = c.halls[layer][0];
            // The same vertical culls as strength keep both paths equal.
            if (Math.abs(y - center.y()) > 235.0 && layer < 3) continue;
            if (Math.abs(y - center.y()) > 350.0 && layer == 3) continue;
            int shift = layer * 9;
            if ((mask & (1L << shift)) != 0) best = Math.max(best, hallStrength(x, y, z, center));
            for (int d = 0; d < 4; d++) if ((mask & (1L << (shift + 1 + d))) != 0) best = Math.max(best, tunnelStrength(x, y, z, center, c.halls[layer][d + 1], c.widths[layer][d], c.corridorKeys[layer][d]));
            // Galleries lie at most 159 blocks out with radius up to 61 and tunnel pad up to 48,
            // and within 80 vertically, so this window drops no gallery point.
            if (Math.abs(x - center.x()) < 225.0 && Math.abs(z - center.z()) < 225.0 && Math.abs(y - center.y()) < 150.0) for (int i = 0; i < 2; i++) {
                if ((mask & (1L << (shift + 5 + i * 2))) != 0) best = Math.max(best, hallStrength(x, y, z, c.galleries[layer][i]));
                if ((mask & (1L << (shift + 6 + i * 2))) != 0) best = Math.max(best, tunnelStrength(x, y, z, center, c.galleries[layer][i], c.sideWidths[layer][i], c.sideKeys[layer][i]));
            }
        }
        // Shaft bits 36..38 link layer n to layer n + 1.
        for (int shaft = 0; shaft < LAYERS - 1; shaft++) if ((mask & (1L << (36 + shaft))) != 0) best = Math.max(best, tunnelStrength(x, y, z, c.halls[shaft][0], c.halls[shaft + 1][0], c.shafts[shaft], c.shaftKeys[shaft]));
        for (int tier = 0; tier < 2; tier++) for (int axis = 0; axis < 2; axis++) for (int previous = 0; previous < 2; previous++) {
            // E.g. tier 1, axis 0, previous 1 gives bit 44.
            int bit = 39 + tier * 4 + axis * 2 + previous;
            // Bits are only set for active trunks, but a null end is still skipped.
            if ((mask & (1L << bit)) != 0) { Hall a = c.arteryA[tier][axis][previous]; if (a != null) best = Math.max(best, tunnelStrength(x, y, z, a, c.arteryB[tier][axis][previous], c.arteryWidth[tier][axis][previous], c.arteryKey[tier][axis][previous])); }
        }
        return best;
    }

    /**
     * Low 8 bits of the mixed coordinates, giving 0..255 for the 256 buckets.
     */
    static int columnBucket(int x, int z) {
        int mixed = x * 0x9E3779B9 ^ z * 0x85EBCA6B;
        return mixed & 0xFF;
    }

    /**
     * Sets a bit for each component whose horizontal bounds overlap the box, in the layout
     * documented on componentMaskForColumn.
     */
    private static long columnComponentMask(Cache c, double loX, double hiX, double loZ, double hiZ) {
        long mask = 0;
        for (int layer = 0; layer < LAYERS; layer++) {
            int shift = layer * 9; Hall center = c.halls[layer][0];
            if (hallCouldTouch(center, loX, hiX, loZ, hiZ)) mask |= 1L << shift;
            for (int d = 0; d < 4; d++) if (tunnelCouldTouch(center, c.halls[layer][d + 1], c.widths[layer][d], loX, hiX, loZ, hiZ)) mask |= 1L << (shift + 1 + d);
            for (int i = 0; i < 2; i++) { Hall h = c.galleries[layer][i]; if (hallCouldTouch(h, loX, hiX, loZ, hiZ)) mask |= 1L << (shift + 5 + i * 2); if (tunnelCouldTouch(center, h, c.sideWidths[layer][i], loX, hiX, loZ, hiZ)) mask |= 1L << (shift + 6 + i * 2); }
        }
        for (int shaft = 0; shaft < LAYERS - 1; shaft++) if (tunnelCouldTouch(c.halls[shaft][0], c.halls[shaft + 1][0], c.shafts[shaft], loX, hiX, loZ, hiZ)) mask |= 1L << (36 + shaft);
        for (int tier = 0; tier < 2; tier++) for (int axis = 0; axis < 2; axis++) for (int previous = 0; previous < 2; previous++) { Hall a = c.arteryA[tier][axis][previous]; if (a != null && tunnelCouldTouch(a, c.arteryB[tier][axis][previous], c.arteryWidth[tier][axis][previous], loX, hiX, loZ, hiZ)) mask |= 1L << (39 + tier * 4 + axis * 2 + previous); }
        return mask;
    }

    /**
     * Max over all components of the point's cell; neighbouring halls contribute only through this
     * cell's corridors and trunks.
     */
    public static double strength(double x, double y, double z) {
        if (y < MIN_Y || y > MAX_GEOMETRY_Y) return 0.0;
        int gx = (int)Math.floor(x / CELL), gz = (int)Math.floor(z / CELL);
        Cache cache = LOCAL.get().get(gx, gz);
        double best = 0.0;
        for (int layer = 0; layer < LAYERS; layer++) {
            Hall h = cache.halls[layer][0];
            // Skips a layer when y is more than 235 (top layer 350) from its hall centre.
            if (Math.abs(y - h.y()) > 235 && layer < LAYERS - 1) continue;
            if (Math.abs(y - h.y()) > 350 && layer == LAYERS - 1) continue;
            best = Math.max(best, hallStrength(x, y, z, h));
            for (int d = 0; d < 4; d++) best = Math.max(best, tunnelStrength(x, y, z, h, cache.halls[layer][d + 1], cache.widths[layer][d], cache.corridorKeys[layer][d]));
            // Galleries are only tested within 225 horizontally and 150 vertically of the hall
            // centre.
            if (Math.abs(x - h.x()) < 225 && Math.abs(z - h.z()) < 225 && Math.abs(y - h.y()) < 150) for (int i = 0; i < 2; i++) {
                Hall side = cache.galleries[layer][i]; best = Math.max(best, hallStrength(x, y, z, side));
                best = Math.max(best, tunnelStrength(x, y, z, h, side, cache.sideWidths[layer][i], cache.sideKeys[layer][i]));
            }
        }
        // Shafts join each layer's hall to the one above, three in all.
        for (int layer = 0; layer < LAYERS - 1; layer++) best = Math.max(best, tunnelStrength(x, y, z,
            cache.halls[layer][0], cache.halls[layer + 1][0], cache.shafts[layer], cache.shaftKeys[layer]));
        // Eight trunk slots, two tiers × two axes × two anchors; null means inactive.
        for (int tier = 0; tier < 2; tier++) for (int axis = 0; axis < 2; axis++) for (int previous = 0; previous < 2; previous++) {
            Hall a = cache.arteryA[tier][axis][previous]; if (a != null) best = Math.max(best, tunnelStrength(x, y, z,
                a, cache.arteryB[tier][axis][previous], cache.arteryWidth[tier][axis][previous], cache.arteryKey[tier][axis][previous]));
        }
        return best;
    }
}
