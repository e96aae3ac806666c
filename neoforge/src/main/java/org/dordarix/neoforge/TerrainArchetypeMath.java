/*
 * Reshapes a terrain density value for one of six landform families, or for a climate-weighted mix
 * of all six, by adding or subtracting a family-specific relief term at a block column. Each call
 * first passes a coastal land gate built from the continent value, then dispatches on the family
 * string to a shaping method that scales a positional profile by the configured gains. Profiles
 * that depend only on position are memoised in per-thread, per-instance caches. These are ridge
 * bands, canyon troughs, glacial valleys, volcanic shields, and karst towers and sinks. The
 * volcanic and karst profiles share a one-entry cache of the 2048-block site cell underneath them.
 */
package org.dordarix.neoforge;

/**
 * Family-specific terrain morphology. Glacial, volcanic and karst shapes are
 * pure functions of block position, so they are cached and reused when the
 * same column is sampled repeatedly.
 *
 * The caches are ThreadLocal because chunk work may run in parallel. They are
 * direct-mapped, so they use a bounded amount of memory.
 */
final class TerrainArchetypeMath {
    /**
     * Side length in blocks of the square site cells; each cell holds one volcanic or karst
     * centre, and each 2048-wide strip along x holds one glacial valley.
     */
    private static final int CELL = 2048;
    private static final double TAU = Math.PI * 2.0;

    /**
     * Selects the branch in both switches below; a name listed in neither gives zero profiles and
     * an unchanged density.
     */
    private final String family;
    private final double macroGain;
    private final double mesoGain;
    private final double microGain;
    private final double reliefGain;
    private final double ridgeSharpness;
    private final double cliffIndex;
    private final double valleyIndex;
    private final double ridgeIndex;
    private final double anisotropyGain;
    private final double duneAxisRadians;
    /**
     * Repeat length of the alpine, canyon and dune waves and of the glacial meander, and the input
     * to the four fitted radii below.
     */
    private final double dominantWavelengthM;
    /**
     * Cosine and sine of the axis angle, precomputed so orientedAcross costs two multiplications
     * per call.
     */
    private final double axisCos;
    private final double axisSin;
    /**
     * Derived from the wavelength by fittedScale in the constructor; read by the glacial, volcanic
     * and karst profiles.
     */
    private final double glacialWidth;
    private final double volcanicRadius;
    private final double karstTowerRadius;
    private final double karstSinkRadius;
    /** natural_automate only: alpine, canyon, glacial, volcanic, karst, dune with these gains. */
    private final TerrainArchetypeMath[] blend;

    /**
     * Per-thread memo of the last site cell: its cell coordinates, jittered centre and sinkhole
     * point. valid starts false, so a fresh object never matches cell (0, 0).
     */
    private static final class SiteGeometry {
        int cellX;
        int cellZ;
        boolean valid;
        double centerX;
        double centerZ;
        double sinkX;
        double sinkZ;
    }

    /**
     * Shared by the volcanic and karst paths; one entry skips the hash and offsets whenever
     * successive lookups stay within one cell.
     */
    private final ThreadLocal<SiteGeometry> siteGeometryCache = ThreadLocal.withInitial(SiteGeometry::new);

    /**
     * Returns the cached object itself, and the next lookup for another cell on this thread
     * overwrites it, so callers read its fields before looking up again. The centre is the cell
     * origin plus 1024 plus a hashed offset; for example, block x -1 gives floorDiv cell -1,
     * origin -2048, centre x -1024 plus offset.
     */
    private SiteGeometry siteGeometry(int cellX, int cellZ) {
        SiteGeometry site = siteGeometryCache.get();
        if (site.valid && site.cellX == cellX && site.cellZ == cellZ) return site;
        long hash = MountainReliefMath.siteHash(cellX, cellZ);
        double centerX = cellX * (double) CELL + CELL * 0.5 + MountainReliefMath.centerOffsetX(hash);
        double centerZ = cellZ * (double) CELL + CELL * 0.5 + MountainReliefMath.centerOffsetZ(hash);
        // Remixing the site hash with a fixed constant yields a second offset for the sinkhole,
        // scaled by 1.8 and measured from the centre rather than the cell middle.
        long sinkHash = MountainReliefMath.mix(hash ^ 0x6a09e667f3bcc909L);
        double sinkX = centerX + MountainReliefMath.centerOffsetX(sinkHash) * 1.8;
        double sinkZ = centerZ + MountainReliefMath.centerOffsetZ(sinkHash) * 1.8;
        site.centerX = centerX;
        site.centerZ = centerZ;
        site.sinkX = sinkX;
        site.sinkZ = sinkZ;
        site.cellX = cellX;
        site.cellZ = cellZ;
        site.valid = true;
        return site;
    }

    // 1024-column direct-mapped cache of the volcanic radial profile, keyed by
    // block column.
    private static final int VOLCANIC_CACHE_SLOTS = 1024;

    /**
     * Direct-mapped table where each column hashes to one slot and a new column evicts the old
     * one. occupied stops the zero-filled keys array from counting as a hit for column (0, 0). The
     * last* fields are a one-entry fast path checked before hashing.
     */
    private static final class VolcanicShapeCache {
        private final long[] keys = new long[VOLCANIC_CACHE_SLOTS];
        private final double[] shapes = new double[VOLCANIC_CACHE_SLOTS];
        private final boolean[] occupied = new boolean[VOLCANIC_CACHE_SLOTS];
        private boolean lastValid;
        private long lastKey;
        private double lastShape;
    }

    /**
     * Held per instance as well as per thread, because the shapes depend on this instance's
     * radius.
     */
    private final ThreadLocal<VolcanicShapeCache> volcanicShapeCache = ThreadLocal.withInitial(VolcanicShapeCache::new);

    private static final int HORIZONTAL_CACHE_SLOTS = 1024;

    /**
     * Keyed by the raw bit patterns of the double coordinates, so fractional positions get their
     * own entries and 0.0 and -0.0 are distinct keys. first holds the ridge band factor for
     * alpine, the trough for canyon and glacial; second holds the canyon shoulder; other families
     * store zeros.
     */
    private static final class HorizontalShapeCache {
        private final long[] xBits = new long[HORIZONTAL_CACHE_SLOTS];
        private final long[] zBits = new long[HORIZONTAL_CACHE_SLOTS];
        private final double[] first = new double[HORIZONTAL_CACHE_SLOTS];
        private final double[] second = new double[HORIZONTAL_CACHE_SLOTS];
        private final boolean[] occupied = new boolean[HORIZONTAL_CACHE_SLOTS];
        private boolean lastValid;
        private long lastXBits;
        private long lastZBits;
        private double lastFirst;
        private double lastSecond;
    }

    /**
     * Per instance because the stored values depend on this instance's family and wavelength; a
     * shared cache would mix families at equal coordinates.
     */
    private final ThreadLocal<HorizontalShapeCache> horizontalShapeCache =
            ThreadLocal.withInitial(HorizontalShapeCache::new);

    /**
     * Same layout as the volcanic cache, but one slot stores both tower and sink so a single
     * lookup serves both terms of karstTowers.
     */
    private static final class KarstShapeCache {
        private final long[] keys = new long[KARST_CACHE_SLOTS];
        private final double[] towers = new double[KARST_CACHE_SLOTS];
        private final double[] sinks = new double[KARST_CACHE_SLOTS];
        private final boolean[] occupied = new boolean[KARST_CACHE_SLOTS];
        private boolean lastValid;
        private long lastKey;
        private double lastTower;
        private double lastSink;
    }

    private final ThreadLocal<KarstShapeCache> karstShapeCache = ThreadLocal.withInitial(KarstShapeCache::new);

    TerrainArchetypeMath(String family, double macroGain, double mesoGain, double microGain,
                         double reliefGain, double ridgeSharpness, double cliffIndex,
                         double valleyIndex, double ridgeIndex, double anisotropyGain,
                         double duneAxisRadians, double dominantWavelengthM) {
        this.family = family;
        this.macroGain = macroGain;
        this.mesoGain = mesoGain;
        this.microGain = microGain;
        this.reliefGain = reliefGain;
        this.ridgeSharpness = ridgeSharpness;
        this.cliffIndex = cliffIndex;
        this.valleyIndex = valleyIndex;
        this.ridgeIndex = ridgeIndex;
        this.anisotropyGain = anisotropyGain;
        this.duneAxisRadians = duneAxisRadians;
        this.dominantWavelengthM = dominantWavelengthM;
        this.axisCos = Math.cos(duneAxisRadians);
        this.axisSin = Math.sin(duneAxisRadians);
        // Must run after dominantWavelengthM is assigned, since fittedScale reads it. A wavelength
        // of 20000 gives glacial width 700, volcanic radius 500, tower radius 450 (clamped from
        // 500) and sink radius 200 (clamped from 240).
        this.glacialWidth = fittedScale(0.035, 180.0, 1_600.0);
        this.volcanicRadius = fittedScale(0.025, 250.0, 800.0);
        this.karstTowerRadius = fittedScale(0.025, 80.0, 450.0);
        this.karstSinkRadius = fittedScale(0.012, 40.0, 200.0);
        // Only natural_automate allocates members; each member gets its own family name, so its
        // blend stays null and nesting stops at one level.
        this.blend = "natural_automate".equals(family) ? new TerrainArchetypeMath[6] : null;
        String[] families = {"alpine", "canyon", "glacial", "volcanic", "karst", "dune"};
        for (int i = 0; blend != null && i < 6; i++) blend[i] = new TerrainArchetypeMath(families[i], macroGain,
                mesoGain, microGain, reliefGain, ridgeSharpness, cliffIndex, valleyIndex, ridgeIndex,
                anisotropyGain, duneAxisRadians, dominantWavelengthM);
    }

    /**
     * The six families ignore region and climate and give exactly the five-argument result.
     * natural_automate returns the weighted mean of the six family shapes, built with this
     * instance's gains, on vanilla overworld climate bands: cold (temperature below -0.45) gives
     * glacial; hot (above 0.55) and dry (humidity below -0.1) gives dune; warm (above 0.2) and wet
     * (above 0.1) gives karst; elsewhere the region signal gives alpine below -1/3, canyon
     * between and volcanic above 1/3. Each edge is a smoothstep 0.1 wide centred on it, and the
     * weights sum to 1, so the density stays continuous across the edges.
     */
    double compute(double original, double continent, double signal, double regionSignal,
                   double temperature, double humidity, double x, double z) {
        if (blend == null) return compute(original, continent, signal, x, z);
        double glacial = 1.0 - smoothstep(-0.50, -0.40, temperature);
        double dune = (1.0 - glacial) * smoothstep(0.50, 0.60, temperature)
                * (1.0 - smoothstep(-0.15, -0.05, humidity));
        double karst = (1.0 - glacial - dune) * smoothstep(0.15, 0.25, temperature)
                * smoothstep(0.05, 0.15, humidity);
        double rest = 1.0 - glacial - dune - karst;
        double alpine = rest * (1.0 - smoothstep(-0.383, -0.283, regionSignal));
        double volcanic = rest * smoothstep(0.283, 0.383, regionSignal);
        // Canyon takes whatever rest the alpine and volcanic weights leave, and the order matches
        // the families array. Example: temperature 0, humidity 0 and region 0 give glacial 0, dune
        // 0, karst 0 (temperature below 0.15), rest 1, alpine 0 and volcanic 0. Canyon then gets
        // weight 1.
        double[] weights = {alpine, rest - alpine - volcanic, glacial, volcanic, karst, dune};
        double result = 0.0;
        for (int i = 0; i < 6; i++) {
            // Zero-weight members are skipped, so away from the edge bands a single member is
            // evaluated.
            if (weights[i] > 0.0) result += weights[i] * blend[i].compute(original, continent, signal, x, z);
        }
        return result;
    }

    double compute(double original, double continent, double rawSignal, double x, double z) {
        // Ocean density stays intact; the land gate ramps in from the coast.
        double landGate = smoothstep(-0.10, 0.22, continent);
        // Example: continent 0.06 sits halfway up the ramp, t = 0.16 / 0.32 = 0.5, and the gate is
        // 0.5. At -0.10 or below the gate is exactly 0 and no shape is computed.
        if (landGate <= 0.0) return original;
        // Clamping to [-1, 1] keeps the |signal| factors in alpine and canyon within their stated
        // weights.
        double signal = unitNoise(rawSignal);
        return switch (family) {
            case "alpine" -> alpine(original, landGate, signal, x, z);
            case "canyon" -> canyon(original, landGate, signal, x, z);
            case "glacial" -> glacialValley(original, landGate, x, z);
            case "volcanic" -> volcanicShield(original, landGate, x, z);
            case "karst" -> karstTowers(original, landGate, x, z, signal);
            case "dune" -> duneRidges(original, landGate, x, z, signal);
            // Any other name, including natural_automate reached through this overload, returns
            // the input unchanged.
            default -> original;
        };
    }

    /**
     * Writes the result into cache.lastFirst and cache.lastSecond instead of returning it; callers
     * read those fields right after the call. The lookup order is the last-entry match, then the
     * hashed slot, then a fresh computation stored in both.
     */
    private void horizontalShapesAt(HorizontalShapeCache cache, double x, double z) {
        long xBits = Double.doubleToRawLongBits(x);
        long zBits = Double.doubleToRawLongBits(z);
        if (cache.lastValid && cache.lastXBits == xBits && cache.lastZBits == zBits) return;
        // Folds both 64-bit patterns into one int; after the final mix the mask keeps the low ten
        // bits, which works because the slot count is a power of two.
        int hash = (int) (xBits ^ (xBits >>> 32) ^ Long.rotateLeft(zBits, 13) ^ (zBits >>> 32));
        int slot = (hash ^ (hash >>> 16)) & (HORIZONTAL_CACHE_SLOTS - 1);
        if (cache.occupied[slot] && cache.xBits[slot] == xBits && cache.zBits[slot] == zBits) {
            cache.lastXBits = xBits;
            cache.lastZBits = zBits;
            cache.lastFirst = cache.first[slot];
            cache.lastSecond = cache.second[slot];
            cache.lastValid = true;
            return;
        }

        double first = 0.0;
        double second = 0.0;
        switch (family) {
            case "alpine" -> {
                double across = orientedAcross(x, z);
                double phase = TAU * across / dominantWavelengthM;
                // Bands repeat once per wavelength along the axis; the half-rectified, squared
                // cosine keeps the factor between 0.85 in the gaps and 1.0 on a crest.
                first = 0.85 + 0.15 * Math.pow(Math.max(0.0, Math.cos(phase)), 2.0);
            }
            case "canyon" -> {
                double across = orientedAcross(x, z);
                // |sin| is zero at each multiple of the wavelength along the axis, so
                // valleyDistance is 0 on a trough floor and 1 midway between troughs.
                double valleyDistance = Math.abs(Math.sin(Math.PI * across / dominantWavelengthM));
                first = 1.0 - smoothstep(0.0, 0.18, valleyDistance);
                // The trough fades out by 0.18, while the shoulder rises from 0.18 to 0.25 and
                // falls to zero by 0.42, so a raised rim flanks each trough without overlapping
                // it.
                second = smoothstep(0.18, 0.25, valleyDistance)
                        * (1.0 - smoothstep(0.25, 0.42, valleyDistance));
            }
            case "glacial" -> {
                // Only x is split into cells, so each strip's valley runs along z and meanders
                // sideways by 0.22 of the width, with the phase shifted 1.17 radians per strip.
                // Width 700 gives a 154-block swing and a full-depth floor within 196 blocks of
                // the centre line. Beyond 700 blocks the valley has no effect.
                int cellX = Math.floorDiv((int) x, CELL);
                double centerX = cellX * (double) CELL + CELL * 0.5
                        + glacialWidth * 0.22 * Math.sin(TAU * z / dominantWavelengthM + cellX * 1.17);
                double across = Math.abs(x - centerX);
                first = 1.0 - smoothstep(glacialWidth * 0.28, glacialWidth, across);
            }
            default -> { }
        }
        // No probing: two positions sharing a slot evict each other, and each miss costs one
        // recomputation.
        cache.xBits[slot] = xBits;
        cache.zBits[slot] = zBits;
        cache.first[slot] = first;
        cache.second[slot] = second;
        cache.occupied[slot] = true;
        cache.lastXBits = xBits;
        cache.lastZBits = zBits;
        cache.lastFirst = first;
        cache.lastSecond = second;
        cache.lastValid = true;
    }

    private double alpine(double original, double landGate, double signal, double x, double z) {
        // Add new rock fabric without undoing the original plateau topology.
        double highlandGate = smoothstep(0.65, 1.7, original);
        HorizontalShapeCache cache = horizontalShapeCache.get();
        horizontalShapesAt(cache, x, z);
        double ridgeBands = cache.lastFirst;
        // The lift peaks at reliefGain * 0.22 * macroGain * ridgeSharpness where the signal is
        // zero, and vanishes where |signal| reaches 1.
        return original + landGate * highlandGate * reliefGain * 0.22
                * macroGain * ridgeSharpness * ridgeBands * (1.0 - Math.abs(signal));
    }

    private double canyon(double original, double landGate, double signal, double x, double z) {
        HorizontalShapeCache cache = horizontalShapeCache.get();
        horizontalShapesAt(cache, x, z);
        double canyonTrough = cache.lastFirst;
        double canyonShoulder = cache.lastSecond;
        // Cuts depth from |signal| and the trough and adds a small rim from the shoulder. With all
        // gains at 1 and a full gate, a trough floor at |signal| 1 loses 0.38, while a shoulder
        // crest gains at most 0.025.
        return original - landGate * reliefGain * (
                0.28 * mesoGain * cliffIndex * Math.abs(signal) + 0.10 * valleyIndex * canyonTrough
        ) + landGate * reliefGain * 0.025 * cliffIndex * canyonShoulder;
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // Equal edges become a hard step instead of a division by zero.
        if (edge0 == edge1) return x < edge0 ? 0.0 : 1.0;
        // t is clamped to [0, 1] and shaped by 3t^2 - 2t^3, so the result stays in [0, 1] with
        // zero slope at both edges.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double unitNoise(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }

    private static double distance(double x1, double z1, double x2, double z2) {
        return Math.hypot(x1 - x2, z1 - z2);
    }

    // Position projected onto the configured axis direction.
    private double orientedAcross(double x, double z) {
        return x * axisCos + z * axisSin;
    }

    private double fittedScale(double fraction, double min, double max) {
        return Math.max(min, Math.min(max, dominantWavelengthM * fraction));
    }

    private double glacialValley(double original, double gate, double x, double z) {
        HorizontalShapeCache cache = horizontalShapeCache.get();
        horizontalShapesAt(cache, x, z);
        double trough = cache.lastFirst;
        // The 0.12 floor keeps a trough even when valleyIndex is 0.
        return original - gate * reliefGain * 0.44 * Math.max(valleyIndex, 0.12) * trough;
    }

    private double volcanicShield(double original, double gate, double x, double z) {
        // The casts truncate, so all samples with the same truncated coordinates share one cached
        // profile.
        int blockX = (int) x;
        int blockZ = (int) z;
        double shape = volcanicShapeAt(blockX, blockZ);
        if (shape == 0.0) return original;
        return original + gate * reliefGain * 0.55 * Math.max(macroGain, 0.12) * shape;
    }

    private double volcanicShapeAt(int x, int z) {
        // Packs x into the high 32 bits and z, taken as unsigned, into the low 32, giving a
        // distinct key for each column pair.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        VolcanicShapeCache cache = volcanicShapeCache.get();
        if (cache.lastValid && cache.lastKey == key) return cache.lastShape;
        int hash = x * 0x9e3779b9 ^ Integer.rotateLeft(z * 0x85ebca6b, 13);
        int slot = (hash ^ (hash >>> 16)) & (VOLCANIC_CACHE_SLOTS - 1);
        if (cache.occupied[slot] && cache.keys[slot] == key) {
            cache.lastValid = true;
            cache.lastKey = key;
            cache.lastShape = cache.shapes[slot];
            return cache.lastShape;
        }

        int cellX = Math.floorDiv(x, CELL);
        int cellZ = Math.floorDiv(z, CELL);
        SiteGeometry site = siteGeometry(cellX, cellZ);
        double radius = volcanicRadius;
        double shape;
        // The box test skips hypot for columns clearly outside the radius, and the radial check
        // trims the corners the box still admits.
        if (Math.abs(x - site.centerX) >= radius || Math.abs(z - site.centerZ) >= radius) {
            shape = 0.0;
        } else {
            double radial = distance(x, z, site.centerX, site.centerZ) / radius;
            if (radial >= 1.0) {
                shape = 0.0;
            } else {
                // The shield falls from 1 at the centre to 0 at the rim, and the caldera dip
                // matters only close in. At radial 0 the shape is 1 - 0.16 = 0.84; at radial 0.5
                // the dip is negligible and the shape is about 0.39.
                double shield = Math.pow(Math.max(0.0, 1.0 - radial), 1.35);
                double caldera = 0.16 * Math.exp(-Math.pow(radial / 0.12, 2.0));
                shape = shield - caldera;
            }
        }
        cache.keys[slot] = key;
        cache.shapes[slot] = shape;
        cache.occupied[slot] = true;
        cache.lastValid = true;
        cache.lastKey = key;
        cache.lastShape = shape;
        return shape;
    }

    // 1024-column direct-mapped cache of karst tower and sinkhole profiles.
    private static final int KARST_CACHE_SLOTS = 1024;

    private void karstShapesAt(KarstShapeCache cache, int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        if (cache.lastValid && cache.lastKey == key) return;
        int hash = x * 0x9e3779b9 ^ Integer.rotateLeft(z * 0x85ebca6b, 13);
        int slot = (hash ^ (hash >>> 16)) & (KARST_CACHE_SLOTS - 1);
        if (cache.occupied[slot] && cache.keys[slot] == key) {
            cache.lastValid = true;
            cache.lastKey = key;
            cache.lastTower = cache.towers[slot];
            cache.lastSink = cache.sinks[slot];
            return;
        }

        int cellX = Math.floorDiv(x, CELL);
        int cellZ = Math.floorDiv(z, CELL);
        SiteGeometry site = siteGeometry(cellX, cellZ);
        double towerRadius = karstTowerRadius;
        double tower = 0.0;
        // The tower is full within 0.55 of its radius and fades to zero at the radius; with radius
        // 450 it is flat out to 247.5 blocks.
        if (Math.abs(x - site.centerX) < towerRadius && Math.abs(z - site.centerZ) < towerRadius) {
            double radial = distance(x, z, site.centerX, site.centerZ);
            tower = 1.0 - smoothstep(towerRadius * 0.55, towerRadius, radial);
        }
        double sinkRadius = karstSinkRadius;
        double sink = 0.0;
        // The sink uses a tighter 0.45 plateau around its own offset point, which can lie in a
        // different spot from the tower.
        if (Math.abs(x - site.sinkX) < sinkRadius && Math.abs(z - site.sinkZ) < sinkRadius) {
            sink = 1.0 - smoothstep(sinkRadius * 0.45, sinkRadius,
                    distance(x, z, site.sinkX, site.sinkZ));
        }
        cache.keys[slot] = key;
        cache.towers[slot] = tower;
        cache.sinks[slot] = sink;
        cache.occupied[slot] = true;
        cache.lastValid = true;
        cache.lastKey = key;
        cache.lastTower = tower;
        cache.lastSink = sink;
    }

    private double karstTowers(double original, double gate, double x, double z, double signal) {
        KarstShapeCache cache = karstShapeCache.get();
        karstShapesAt(cache, (int) x, (int) z);
        // Only positive selector values raise extra relief. Example: macroGain 0.4 and microGain
        // 0.2 give a ridgeGain of 0.5, so a signal of 1 adds 0.04 before the gate and relief
        // factors.
        double noiseTower = Math.max(0.0, signal) * 0.08 * ridgeGain();
        return original + gate * reliefGain * (
                0.36 * Math.max(ridgeIndex, 0.12) * cache.lastTower
                        + noiseTower
                        - 0.22 * Math.max(valleyIndex, 0.12) * cache.lastSink
        );
    }

    private double duneRidges(double original, double gate, double x, double z, double signal) {
        // The selector shifts the phase by at most 0.12 radians, bending ridge lines without
        // changing their spacing.
        double phase = TAU * orientedAcross(x, z) / dominantWavelengthM + signal * 0.12;
        // The phase-shifted second harmonic skews the profile so rising and falling sides differ;
        // the sum stays within plus or minus 1.28.
        double wave = Math.sin(phase) + 0.28 * Math.sin(2.0 * phase + 0.6);
        return original + gate * reliefGain * 0.10 * Math.max(macroGain, 0.12)
                * anisotropyGain * wave;
    }

    /**
     * Floored at 0.12 so noise towers keep some height when both gains are zero.
     */
    private double ridgeGain() { return Math.max(0.12, macroGain + 0.5 * microGain); }
}
