package org.dordarix.neoforge;

import java.util.function.BiPredicate;

/** Canonical overworld sky-island geometry shared by biome selection and terrain placement. */
public final class SkyIslandLayout {
    /**
     * One base site per 320-block cell.
     */
    public static final int GRID = 320;
    public static final int MIN_ISOLATION = 256;
    public static final int MAX_ISOLATION = 640;
    public static final int SLOTS = 5;
    /**
     * Satellite offset 80 plus the largest radius 14 gives 94.
     */
    public static final int MAX_SITE_REACH = 94;
    /**
     * Base topY 183..203, satellites +/-3, and the band topY-13..topY+8 give 167..214.
     */
    public static final int MIN_BIOME_Y = 167;
    public static final int MAX_BIOME_Y = 214;
    private static final int DIRECTIONS = 16;

    private static final int[] PROBE_RADII = { 64, 128, 192, 256, 352, 448, 544, 640 };
    private static final int[] PROBE_X = new int[PROBE_RADII.length * DIRECTIONS];
    private static final int[] PROBE_Z = new int[PROBE_X.length];
    private static final int[][] SATELLITES = { { 0, 0 }, { 80, 0 }, { -80, 0 }, { 0, 80 }, { 0, -80 } };

    static {
        // Precomputes 8 rings of 16 probes 22.5 degrees apart, e.g. ring 64 gives (64,0) then
        // (59,24).
        for (int n = 0; n < PROBE_RADII.length; n++) {
            for (int i = 0; i < DIRECTIONS; i++) {
                double angle = i * 2.0 * Math.PI / DIRECTIONS;
                PROBE_X[n * DIRECTIONS + i] = (int) Math.round(PROBE_RADII[n] * Math.cos(angle));
                PROBE_Z[n * DIRECTIONS + i] = (int) Math.round(PROBE_RADII[n] * Math.sin(angle));
            }
        }
    }

    private SkyIslandLayout() {}

    public record Site(int x, int z, int topY, int radius) {}

    private static long mix(long x) {
        x ^= x >>> 30; x *= 0xbf58476d1ce4e5b9L; x ^= x >>> 27;
        x *= 0x94d049bb133111ebL; return x ^ (x >>> 31);
    }

    public static Site at(int blockX, int blockZ) {
        // Cells are centred on multiples of 320: x 159 is in cell 0 and x 160 is in cell 1.
        long gx = Math.floorDiv(blockX + GRID / 2L, GRID), gz = Math.floorDiv(blockZ + GRID / 2L, GRID);
        long hash = mix(gx * 0x9e3779b97f4a7c15L ^ gz * 0xc2b2ae3d27d4eb4fL ^ 0x3bc7f54a83e1d209L);
        // Offsets the site by -48..47 blocks from the cell centre.
        int x = (int) (gx * GRID - 48L + Math.floorMod(hash, 96L));
        int z = (int) (gz * GRID - 48L + Math.floorMod(hash >>> 15, 96L));
        // topY is 183..203 and radius is 10..14.
        return new Site(x, z, 183 + (int) Math.floorMod(hash >>> 30, 21L), 10 + (int) Math.floorMod(hash >>> 47, 5L));
    }

    /**
     * Upper bound for all possible islands around this base site.
     * The biome source uses it to skip distant columns without evaluating the ocean tiers.
     */
    public static boolean mayIntersectIslands(Site base, int x, int z) {
        // Widened to long so the subtraction cannot overflow.
        return Math.abs((long) x - base.x()) <= MAX_SITE_REACH
                && Math.abs((long) z - base.z()) <= MAX_SITE_REACH;
    }

    /**
     * Slot 0 is the base site; the other slots sit 80 blocks away along the axes, with their own
     * height and radius derived deterministically from the base.
     */
    public static Site satellite(Site base, int slot) {
        if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("invalid sky slot");
        if (slot == 0) return base;
        long hash = mix(((long) base.x() << 32) ^ (base.z() & 0xffffffffL) ^ 0x9e3779b97f4a7c15L * slot);
        // Satellite topY is within 3 of the base and its radius is 7..11.
        return new Site(base.x() + SATELLITES[slot][0], base.z() + SATELLITES[slot][1],
                base.topY() + (int) Math.floorMod(hash, 7L) - 3, 7 + (int) Math.floorMod(hash >>> 27, 5L));
    }

    /**
     * Classifies how isolated the base site is: 0 unless it lies in deep ocean, otherwise by the
     * first probe ring that leaves the ocean, or 3 if every ring stays in ocean.
     */
    public static int oceanTier(Site base, BiPredicate<Integer, Integer> deep, BiPredicate<Integer, Integer> ocean) {
        if (!deep.test(base.x(), base.z())) return 0;
        for (int ring = 0; ring < PROBE_RADII.length; ring++) {
            int first = ring * DIRECTIONS;
            for (int i = 0; i < DIRECTIONS; i++)
                if (!ocean.test(base.x() + PROBE_X[first + i], base.z() + PROBE_Z[first + i]))
                    return ring < 4 ? 0 : ring < 6 ? 1 : 2;
        }
        return 3;
    }

    public static int countForTier(int tier) {
        // Tier 1 keeps the base only, tier 2 adds the +x and -x satellites, and tier 3 keeps all
        // five.
        return switch (tier) { case 1 -> 1; case 2 -> 3; case 3 -> SLOTS; default -> 0; };
    }

    public static boolean remoteDeepOcean(Site base, BiPredicate<Integer, Integer> deep, BiPredicate<Integer, Integer> ocean) {
        return oceanTier(base, deep, ocean) > 0;
    }

    public static boolean insideBiome(Site site, int x, int y, int z) {
        long dx = (long) x - site.x(), dz = (long) z - site.z();
        return dx * dx + dz * dz <= (long) site.radius() * site.radius() && y >= site.topY() - 13 && y <= site.topY() + 8;
    }
}
