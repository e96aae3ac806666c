/*
 * Maps a quart position and a vanilla biome path to a cave region, the same inputs always giving
 * the same result. Depth and biome-name filters come first, then a hash of the coarse cell
 * containing the position decides whether a region appears, and a second slice of that hash picks
 * it from a table chosen by the biome's family.
 */
package org.dordarix.neoforge;

public final class CaveBiomeRegionMath {
    public enum Region {
        NONE, DAMP_LIMESTONE, DEEP_FUNGAL, DRY_KARST, UNDERGROUND_SPRINGS,
        VOLCANIC, GLACIAL, GLOW_GROTTO, FOSSIL_CAVES
    }

    private CaveBiomeRegionMath() {}

    /**
     * Mixes the bits with shifts and odd multipliers so neighbouring cells give unrelated hashes.
     */
    private static long avalanche(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    /** Picks a cave region for an original vanilla biome path, or NONE where the original is kept. */
    public static Region select(int quartX, int quartY, int quartZ, String original) {
        if (original == null || original.isEmpty()) return Region.NONE;
        // A quart is four blocks, so the kept range of -60 to 64 blocks is quartY -15 to 16.
        int blockY = quartY * 4;
        if (blockY > 64 || blockY < -60 || original.equals("deep_dark")
                || original.endsWith("ocean") || original.contains("river")
                || original.equals("mushroom_fields")) return Region.NONE;
        boolean ordinaryCave = original.equals("lush_caves")
                || original.equals("dripstone_caves");
        // Biomes other than lush and dripstone caves get regions only at 24 blocks or lower, that
        // is quartY 6 or below.
        if (!ordinaryCave && blockY > 24) return Region.NONE;

        // Cells are 12 quarts (48 blocks) across and 8 quarts (32 blocks) tall; floorDiv puts
        // quartX -1 in cell -1 rather than cell 0.
        int cellX = Math.floorDiv(quartX, 12);
        int cellZ = Math.floorDiv(quartZ, 12);
        int cellY = Math.floorDiv(quartY, 8);
        long hash = avalanche(cellX * 0x9E3779B97F4A7C15L
                ^ cellZ * 0xC2B2AE3D27D4EB4FL
                ^ cellY * 0x94D049BB133111EBL
                ^ 0x647A1683EF22A1B7L);
        // Roughly one cell in 4 gets a region under lush or dripstone caves, one in 9 elsewhere.
        int rarity = ordinaryCave ? 4 : 9;
        if (Math.floorMod(hash, rarity) != 0) return Region.NONE;
        // Uses bits from position 15 up, giving a value from 0 to 10, largely separate from the
        // rarity check on the full hash.
        int kind = (int) Math.floorMod(hash >>> 15, 11L);

        if (original.equals("lush_caves")) {
            return kind < 3 ? Region.DAMP_LIMESTONE : kind < 6 ? Region.DEEP_FUNGAL
                    : kind < 9 ? Region.UNDERGROUND_SPRINGS : Region.GLOW_GROTTO;
        }
        if (original.equals("dripstone_caves")) {
            return kind < 4 ? Region.DRY_KARST : kind < 7 ? Region.DAMP_LIMESTONE
                    : kind < 9 ? Region.VOLCANIC : Region.FOSSIL_CAVES;
        }
        // Frozen names are checked before arid and moist ones and always give GLACIAL whatever the
        // kind.
        boolean frozen = original.startsWith("snowy") || original.contains("frozen")
                || original.equals("ice_spikes") || original.equals("grove")
                || original.equals("jagged_peaks");
        if (frozen) return Region.GLACIAL;
        boolean arid = original.contains("badlands") || original.equals("desert")
                || original.equals("stony_peaks") || original.startsWith("windswept");
        if (arid) return kind < 5 ? Region.VOLCANIC
                : kind < 9 ? Region.DRY_KARST : Region.FOSSIL_CAVES;
        boolean moist = original.contains("jungle") || original.contains("swamp")
                || original.equals("dark_forest") || original.equals("mangrove_swamp");
        if (moist) return kind < 3 ? Region.DEEP_FUNGAL
                : kind < 6 ? Region.UNDERGROUND_SPRINGS
                : kind < 9 ? Region.DAMP_LIMESTONE : Region.GLOW_GROTTO;
        // Fallback table for every other biome, for example kind 10 gives FOSSIL_CAVES.
        return kind < 4 ? Region.DAMP_LIMESTONE
                : kind < 7 ? Region.DRY_KARST
                : kind < 9 ? Region.DEEP_FUNGAL
                : kind == 9 ? Region.GLOW_GROTTO : Region.FOSSIL_CAVES;
    }
}
