/*
 * Adds extra cave galleries on top of the large cave network. For each grid region and each of
 * four layers, a seeded hash sets out three components: a loop tunnel between the two satellite
 * halls, a spur tunnel from one of them to an offset annex hall, and the annex itself. Each
 * region's geometry is built once into Layer objects and kept in a small per-thread cache, next to
 * a per-column cache of which component boxes reach a block column. Callers take the column mask,
 * prefilter by height with mayTouchColumn, then call strengthFromColumn. That method falls back to
 * the full strength search when the warped point leaves the column's reach.
 */
package org.dordarix.neoforge;

/**
 * Extra cave galleries per region and layer: a loop tunnel between the two satellite halls, plus a
 * spur tunnel from one of them to an offset annex hall.
 */
public final class GrandOverworldCaveDesignV2 {
    /**
     * Vertical band for the extra galleries: strength returns 0 outside it, and
     * geometryFitsInsideCell tests each layer's box against it.
     */
    static final int MIN_EXTRA_Y = 0;
    static final int MAX_EXTRA_Y = 1_600;

    /**
     * Holds only static members and is never instantiated.
     */
    private GrandOverworldCaveDesignV2() {}

    /**
     * Axis-aligned box around one component, used only for cheap rejection before the exact
     * strength functions run.
     */
    private static final class Bounds {
        final double minX;
        final double maxX;
        final double minY;
        final double maxY;
        final double minZ;
        final double maxZ;

        Bounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        /**
         * Spans both hall centres and pads by the passage cross-section; vertically the radius is
         * scaled first, e.g. radius 14 and scale 0.9 give a horizontal pad of 31 and a vertical
         * pad of 12.6 + 16 = 28.6.
         */
        static Bounds tunnel(
                GrandOverworldCaveNetwork.Hall from,
                GrandOverworldCaveNetwork.Hall to,
                GrandOverworldCaveNetwork.Passage section) {
            // Pad the passage cross-section horizontally (+17) and vertically (+16).
            double horizontal = section.radius() + 17.0;
            double vertical = section.radius() * section.verticalScale() + 16.0;
            return new Bounds(
                    Math.min(from.x(), to.x()) - horizontal,
                    Math.max(from.x(), to.x()) + horizontal,
                    Math.min(from.y(), to.y()) - vertical,
                    Math.max(from.y(), to.y()) + vertical,
                    Math.min(from.z(), to.z()) - horizontal,
                    Math.max(from.z(), to.z()) + horizontal);
        }

        /**
         * Exactly the hall's three radii, which is the only region where hallStrength can be
         * nonzero.
         */
        static Bounds hall(GrandOverworldCaveNetwork.Hall hall) {
            return new Bounds(
                    hall.x() - hall.radiusX(), hall.x() + hall.radiusX(),
                    hall.y() - hall.radiusY(), hall.y() + hall.radiusY(),
                    hall.z() - hall.radiusZ(), hall.z() + hall.radiusZ());
        }

        /**
         * Widened by 6 on x and 5 on z, the most the caller's warp can move a point horizontally
         * (shift clamped to [-1, 1] times 6 and 5), so a column's mask covers every warped sample
         * that column can produce.
         */
        boolean intersectsSourceColumn(int x, int z) {
            return x + 6.0 >= minX
                    && x - 6.0 <= maxX
                    && z + 5.0 >= minZ
                    && z - 5.0 <= maxZ;
        }

        /**
         * The ±2 margin matches the warp's vertical move of shift * 2.
         */
        boolean intersectsSourceHeight(int y) {
            return y + 2.0 >= minY && y - 2.0 <= maxY;
        }

        /**
         * Exact, unpadded test, used once the warped y itself is known.
         */
        boolean containsY(double y) {
            return y >= minY && y <= maxY;
        }
    }

    /**
     * Geometry of one layer in one region; the seed, annex placement, radii and passage shapes
     * follow only from gx, gz and level.
     */
    private static final class Layer {
        final GrandOverworldCaveNetwork.Hall first;
        final GrandOverworldCaveNetwork.Hall second;
        final GrandOverworldCaveNetwork.Hall source;
        final GrandOverworldCaveNetwork.Hall annex;
        final GrandOverworldCaveNetwork.Passage loop;
        final GrandOverworldCaveNetwork.Passage spur;
        /**
         * Per-tunnel keys passed to tunnelStrength alongside the two end halls.
         */
        final long loopKey;
        final long spurKey;
        final Bounds loopBounds;
        final Bounds spurBounds;
        final Bounds annexBounds;
        /**
         * Union box over all three components; padding of 18 exceeds the tunnel pads of 17 and 16,
         * so it encloses loopBounds, spurBounds and annexBounds and lets strength reject a layer
         * with one test.
         */
        final double minX;
        final double maxX;
        final double minY;
        final double maxY;
        final double minZ;
        final double maxZ;

        Layer(int gx, int gz, int level) {
            GrandOverworldCaveNetwork.Hall center = GrandOverworldCaveNetwork.hall(gx, gz, level);
            first = GrandOverworldCaveNetwork.satellite(gx, gz, level, 0);
            second = GrandOverworldCaveNetwork.satellite(gx, gz, level, 1);

            // Coordinates and level are multiplied by odd constants, xored and scrambled; separate
            // bit ranges of the result then drive independent choices (bit 0, bit 1, and the bits
            // from 11, 26 and 40).
            long seed = mix(gx * 0x9E3779B97F4A7C15L
                    ^ gz * 0xC2B2AE3D27D4EB4FL
                    ^ level * 7146057691288625177L
                    ^ 0x68E31B7C5F9AD204L);
            // Bit 0 picks which satellite hall the spur and annex grow from.
            source = (seed & 1L) == 0L ? first : second;
            // Signs point from the centre hall towards the source, so the annex moves outward;
            // copySign of +0.0 gives +1, so a source level with the centre on an axis moves in the
            // positive direction.
            double signX = Math.copySign(1.0, source.x() - center.x());
            double signZ = Math.copySign(1.0, source.z() - center.z());
            boolean alongX = (seed & 2L) == 0L;
            // The main offset lies in 59..81 and the side offset in 9..22; e.g. a source at x =
            // 100 right of a centre at x = 50, with alongX and mainOffset 70, puts the annex at x
            // = 170.
            double mainOffset = 59 + (int) Math.floorMod(seed >>> 11, 23L);
            double sideOffset = 9 + (int) Math.floorMod(seed >>> 26, 14L);
            // Move the annex away from the center, mostly along one axis.
            double x = source.x() + signX * (alongX ? mainOffset : sideOffset);
            double z = source.z() + signZ * (alongX ? sideOffset : mainOffset);
            // Vertical offset in -14..14 from the source hall.
            double y = source.y() + (int) Math.floorMod(seed >>> 40, 29L) - 14;
            // Radii per level; the final branch covers level 3, since Region builds only levels 0
            // to 3.
            double rx = level == 0 ? 42.0 : level == 1 ? 35.0 : level == 2 ? 24.0 : 47.0;
            double ry = level == 0 ? 18.0 : level == 1 ? 28.0 : level == 2 ? 44.0 : 31.0;
            double rz = level == 0 ? 33.0 : level == 1 ? 35.0 : level == 2 ? 19.0 : 43.0;
            annex = new GrandOverworldCaveNetwork.Hall(x, y, z, rx, ry, rz);
            // Different constants give the loop and spur keys distinct values drawn from the same
            // seed.
            loopKey = mix(seed ^ 0x4A7C15A64D3BE290L);
            spurKey = mix(seed ^ 0x235ABFE0DC71A495L);
            // Radius and vertical scale of the loop tunnel chosen per level, e.g. level 2 has
            // radius 19 and scale 2.1, the tallest cross-section.
            loop = new GrandOverworldCaveNetwork.Passage(
                    level == 0 ? 14.0 : level == 1 ? 18.0 : level == 2 ? 19.0 : 23.0,
                    level == 0 ? 0.9 : level == 1 ? 1.3 : level == 2 ? 2.1 : 1.5,
                    5);
            spur = new GrandOverworldCaveNetwork.Passage(
                    level == 0 ? 14.0 : level == 1 ? 16.0 : level == 2 ? 12.0 : 19.0,
                    level == 0 ? 0.9 : level == 1 ? 1.25 : level == 2 ? 1.9 : 1.4,
                    6);

            loopBounds = Bounds.tunnel(first, second, loop);
            spurBounds = Bounds.tunnel(source, annex, spur);
            annexBounds = Bounds.hall(annex);
            // On each axis the padding is the larger of the widest tunnel reach and the annex
            // radius, so a large annex is never clipped by the union box.
            double reach = Math.max(loop.radius(), spur.radius()) + 18.0;
            minX = Math.min(Math.min(first.x(), second.x()), annex.x()) - Math.max(reach, annex.radiusX());
            maxX = Math.max(Math.max(first.x(), second.x()), annex.x()) + Math.max(reach, annex.radiusX());
            minZ = Math.min(Math.min(first.z(), second.z()), annex.z()) - Math.max(reach, annex.radiusZ());
            maxZ = Math.max(Math.max(first.z(), second.z()), annex.z()) + Math.max(reach, annex.radiusZ());
            double vertical = Math.max(loop.radius() * loop.verticalScale(),
                    spur.radius() * spur.verticalScale()) + 18.0;
            minY = Math.min(Math.min(first.y(), second.y()), annex.y()) - Math.max(vertical, annex.radiusY());
            maxY = Math.max(Math.max(first.y(), second.y()), annex.y()) + Math.max(vertical, annex.radiusY());
        }

        /**
         * Inclusive test against the union box; passing it only means the exact functions must be
         * run.
         */
        boolean couldTouch(double x, double y, double z) {
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Four layers per region, indexed by level.
     */
    private static final class Region {
        final int gx;
        final int gz;
        final Layer[] tiers = new Layer[4];

        Region(int gx, int gz) {
            this.gx = gx;
            this.gz = gz;
            for (int i = 0; i < tiers.length; i++) {
                tiers[i] = new Layer(gx, gz, i);
            }
        }
    }

    /**
     * Per-thread caches: a 2-way set-associative region cache with a one-entry fast path, and a
     * 2-way column-mask cache with its own one-entry fast path.
     */
    private static final class Worker {
        final Region[] regions = new Region[8];
        /**
         * Per bucket, a bit choosing which of the two slots is evicted next.
         */
        final byte[] victim = new byte[4];
        Region recent;
        private static final int COLUMN_SLOTS = 2048;
        private static final int COLUMN_BUCKETS = COLUMN_SLOTS / 2;
        final int[] columnX = new int[COLUMN_SLOTS];
        final int[] columnZ = new int[COLUMN_SLOTS];
        final int[] columnMask = new int[COLUMN_SLOTS];
        final boolean[] columnValid = new boolean[COLUMN_SLOTS];
        final byte[] columnVictim = new byte[COLUMN_BUCKETS];
        /**
         * One-entry cache of the most recent column, checked before hashing.
         */
        int lastColumnX;
        int lastColumnZ;
        int lastColumnMask;
        boolean lastColumnValid;

        /**
         * Checks the last region, then both slots of its hash bucket; on a miss it fills an empty
         * slot or evicts the slot named by victim and flips that bit, so with both slots full,
         * victim 0 evicts the first slot and the next miss evicts the second.
         */
        Region get(int gx, int gz) {
            if (recent != null && recent.gx == gx && recent.gz == gz) {
                return recent;
            }
            int hash = gx * 0x9E3779B9 ^ Integer.rotateLeft(gz * 0x85EBCA6B, 13);
            // Folds the high bits in and keeps two, giving one of four buckets over the eight
            // slots.
            int bucket = (hash ^ (hash >>> 16)) & 3;
            int first = bucket * 2;
            Region firstRegion = regions[first];
            Region secondRegion = regions[first + 1];
            if (firstRegion != null && firstRegion.gx == gx && firstRegion.gz == gz) {
                recent = firstRegion;
                return firstRegion;
            }
            if (secondRegion != null && secondRegion.gx == gx && secondRegion.gz == gz) {
                recent = secondRegion;
                return secondRegion;
            }
            int slot;
            if (firstRegion == null) {
                slot = first;
            } else if (secondRegion == null) {
                slot = first + 1;
            } else {
                slot = first + (victim[bucket] & 1);
                victim[bucket] ^= 1;
            }
            regions[slot] = new Region(gx, gz);
            recent = regions[slot];
            return recent;
        }

        /**
         * Returns a 12-bit mask with three bits per layer in the order loop, spur, annex at bit 3
         * * layer, e.g. layer 2's spur sets bit 7 (0x80); the result depends only on x and z, so
         * it is cached per column.
         */
        int featureMask(int x, int z) {
            if (lastColumnValid && lastColumnX == x && lastColumnZ == z) {
                DensityPerfSampler.caveV2ColumnCacheProbe(true);
                return lastColumnMask;
            }
            int hash = x * 0x9E3779B9 ^ Integer.rotateLeft(z * 0x85EBCA6B, 13);
            // One of 1024 buckets, each owning slots 2 * bucket and 2 * bucket + 1.
            int bucket = (hash ^ (hash >>> 16)) & (COLUMN_BUCKETS - 1);
            int first = bucket << 1;
            for (int slot = first; slot <= first + 1; slot++) {
                if (columnValid[slot] && columnX[slot] == x && columnZ[slot] == z) {
                    lastColumnX = x;
                    lastColumnZ = z;
                    lastColumnMask = columnMask[slot];
                    lastColumnValid = true;
                    DensityPerfSampler.caveV2ColumnCacheProbe(true);
                    return lastColumnMask;
                }
            }

            // The region is the cell containing the column, using floor division so negative
            // coordinates map correctly.
            Region region = get(Math.floorDiv(x, GrandOverworldCaveNetwork.CELL), Math.floorDiv(z, GrandOverworldCaveNetwork.CELL));
            int mask = 0;
            for (int i = 0; i < region.tiers.length; i++) {
                Layer layer = region.tiers[i];
                int bit = i * 3;
                if (layer.loopBounds.intersectsSourceColumn(x, z)) {
                    mask |= 1 << bit;
                }
                if (layer.spurBounds.intersectsSourceColumn(x, z)) {
                    mask |= 1 << (bit + 1);
                }
                if (layer.annexBounds.intersectsSourceColumn(x, z)) {
                    mask |= 1 << (bit + 2);
                }
            }
            // Same fill-empty-then-alternate replacement as the region cache.
            int target;
            if (!columnValid[first]) {
                target = first;
            } else if (!columnValid[first + 1]) {
                target = first + 1;
            } else {
                target = first + (columnVictim[bucket] & 1);
                columnVictim[bucket] ^= 1;
            }
            columnX[target] = x;
            columnZ[target] = z;
            columnMask[target] = mask;
            columnValid[target] = true;
            lastColumnX = x;
            lastColumnZ = z;
            lastColumnMask = mask;
            lastColumnValid = true;
            // Only this path reports a cache miss; both hit paths report true.
            DensityPerfSampler.caveV2ColumnCacheProbe(false);
            return mask;
        }
    }

    /**
     * One Worker per thread, so the caches need no locking and each thread builds its own Region
     * objects.
     */
    private static final ThreadLocal<Worker> LOCAL = ThreadLocal.withInitial(Worker::new);

    static int componentMaskForColumn(int x, int z) {
        return LOCAL.get().featureMask(x, z);
    }

    /**
     * Column prefilter: three bits per layer (loop, spur, annex) whose bounds reach this column,
     * then checked against the height.
     */
    static boolean mayTouchColumn(int x, int y, int z) {
        // The ±2 margin admits columns whose warped y can still reach the band.
        if (y < MIN_EXTRA_Y - 2 || y > MAX_EXTRA_Y + 2) {
            return false;
        }
        return mayTouchColumn(x, y, z, componentMaskForColumn(x, z));
    }

    /** Column prefilter using an already computed column mask. */
    static boolean mayTouchColumn(int x, int y, int z, int mask) {
        // An empty mask means no component box reaches the column, so no region lookup is needed.
        if (mask == 0) {
            return false;
        }
        // Tests each flagged component's box against y with the ±2 warp margin and stops at the
        // first hit.
        Region region = LOCAL.get().get(Math.floorDiv(x, GrandOverworldCaveNetwork.CELL), Math.floorDiv(z, GrandOverworldCaveNetwork.CELL));
        for (int i = 0; i < region.tiers.length; i++) {
            int bit = i * 3;
            Layer layer = region.tiers[i];
            if ((mask & (1 << bit)) != 0 && layer.loopBounds.intersectsSourceHeight(y)) {
                return true;
            }
            if ((mask & (1 << (bit + 1))) != 0 && layer.spurBounds.intersectsSourceHeight(y)) {
                return true;
            }
            if ((mask & (1 << (bit + 2))) != 0 && layer.annexBounds.intersectsSourceHeight(y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates only the components flagged in the source column's mask; falls back to the full
     * evaluation when the warped point leaves the source column's reach or region.
     */
    static double strengthFromColumn(int sourceX, int sourceZ, double x, double y, double z, int mask) {
        // The mask only covers points within ±6 on x and ±5 on z of the source column and within
        // its region, so a warped point outside that, or outside the band, is handled by the full
        // search instead.
        if (y < MIN_EXTRA_Y || y > MAX_EXTRA_Y
                || x < sourceX - 6.0 || x > sourceX + 6.0
                || z < sourceZ - 5.0 || z > sourceZ + 5.0
                || Math.floorDiv(sourceX, GrandOverworldCaveNetwork.CELL) != (int) Math.floor(x / GrandOverworldCaveNetwork.CELL)
                || Math.floorDiv(sourceZ, GrandOverworldCaveNetwork.CELL) != (int) Math.floor(z / GrandOverworldCaveNetwork.CELL)) {
            return strength(x, y, z);
        }
        // Reached only when the warped point is inside the column's reach, where an empty mask
        // means nothing can carve.
        if (mask == 0) {
            return 0.0;
        }
        Region region = LOCAL.get().get(Math.floorDiv(sourceX, GrandOverworldCaveNetwork.CELL), Math.floorDiv(sourceZ, GrandOverworldCaveNetwork.CELL));
        double result = 0.0;
        int evaluated = 0;
        for (int i = 0; i < region.tiers.length; i++) {
            int bit = i * 3;
            Layer layer = region.tiers[i];
            // Uses the exact box, since y is now the warped height rather than the column height.
            if ((mask & (1 << bit)) != 0 && layer.loopBounds.containsY(y)) {
                result = Math.max(result, GrandOverworldCaveNetwork.tunnelStrength(
                        x, y, z, layer.first, layer.second, layer.loop, layer.loopKey));
                evaluated++;
            }
            if ((mask & (1 << (bit + 1))) != 0 && layer.spurBounds.containsY(y)) {
                result = Math.max(result, GrandOverworldCaveNetwork.tunnelStrength(
                        x, y, z, layer.source, layer.annex, layer.spur, layer.spurKey));
                evaluated++;
            }
            if ((mask & (1 << (bit + 2))) != 0 && layer.annexBounds.containsY(y)) {
                result = Math.max(result, hallStrength(x, y, z, layer.annex));
                evaluated++;
            }
        }
        // Reports how many exact evaluations ran, for profiling.
        DensityPerfSampler.caveV2FeatureEvaluations(evaluated);
        return result;
    }

    /**
     * Full search without a mask: every layer whose union box holds the point evaluates all three
     * components, and the largest strength wins, 0 if none.
     */
    static double strength(double x, double y, double z) {
        if (y < MIN_EXTRA_Y || y > MAX_EXTRA_Y) {
            return 0.0;
        }
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        Region region = LOCAL.get().get(Math.floorDiv(bx, GrandOverworldCaveNetwork.CELL), Math.floorDiv(bz, GrandOverworldCaveNetwork.CELL));
        double result = 0.0;
        for (Layer layer : region.tiers) {
            if (layer.couldTouch(x, y, z)) {
                result = Math.max(result, GrandOverworldCaveNetwork.tunnelStrength(
                        x, y, z, layer.first, layer.second, layer.loop, layer.loopKey));
                result = Math.max(result, GrandOverworldCaveNetwork.tunnelStrength(
                        x, y, z, layer.source, layer.annex, layer.spur, layer.spurKey));
                result = Math.max(result, hallStrength(x, y, z, layer.annex));
            }
        }
        return result;
    }

    /**
     * Ellipsoid falloff 1 - q, where q is the squared normalized distance; at the centre it gives
     * 1, and halfway out along x (dx = 0.5) it gives 0.75.
     */
    private static double hallStrength(double x, double y, double z, GrandOverworldCaveNetwork.Hall hall) {
        double dx = (x - hall.x()) / hall.radiusX();
        // Each axis is rejected early, so most points outside the box skip the remaining
        // divisions.
        if (Math.abs(dx) >= 1.0) {
            return 0.0;
        }
        double dy = (y - hall.y()) / hall.radiusY();
        if (Math.abs(dy) >= 1.0) {
            return 0.0;
        }
        double dz = (z - hall.z()) / hall.radiusZ();
        if (Math.abs(dz) >= 1.0) {
            return 0.0;
        }
        double q = dx * dx + dy * dy + dz * dz;
        return q >= 1.0 ? 0.0 : 1.0 - q;
    }

    static GrandOverworldCaveNetwork.Hall annexAt(int gx, int gz, int layer) {
        if (layer < 0 || layer >= 4) {
            // Rejects layers outside the four built per region.
            throw new IllegalArgumentException("layer");
        }
        return LOCAL.get().get(gx, gz).tiers[layer].annex;
    }

    /**
     * Reports whether a layer's union box stays strictly inside a 768-block square with a 24-block
     * margin on each side and within the vertical band.
     */
    static boolean geometryFitsInsideCell(int gx, int gz, int layer) {
        Layer l = LOCAL.get().get(gx, gz).tiers[layer];
        double lowX = gx * 768.0 + 24.0;
        double highX = (gx + 1) * 768.0 - 24.0;
        double lowZ = gz * 768.0 + 24.0;
        double highZ = (gz + 1) * 768.0 - 24.0;
        return l.minX > lowX && l.maxX < highX
                && l.minZ > lowZ && l.maxZ < highZ
                && l.minY >= MIN_EXTRA_Y
                && l.maxY <= MAX_EXTRA_Y;
    }

    /**
     * Bit scrambler: alternating xor-shifts and multiplies spread every input bit over the output,
     * so neighbouring coordinates get unrelated seeds.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
