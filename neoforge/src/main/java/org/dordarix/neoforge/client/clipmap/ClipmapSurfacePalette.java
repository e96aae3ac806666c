/*
 * Maps a vertex's height, the Y component of its normal and the sea level to a packed 0xRRGGBB
 * colour by layering smoothstep weights for rock, beach and snow over a base colour. colorAt
 * blends fixed palette constants in 0..255 units. terrainColorAt derives moisture, snow-line
 * jitter and brightness from value noise on world coordinates and works in 0..1 units. Both share
 * mix, smoothstep, clamp and pack, and the same inputs always give the same colour.
 */
package org.dordarix.neoforge.client.clipmap;

/**
 * Pure, deterministic terrain colour model for clipmap vertices.
 */
public final class ClipmapSurfacePalette {
    private static final int GRASS = 0x789052;
    private static final int ROCK = 0x85857F;
    private static final int SAND = 0xC1AC7F;
    private static final int SNOW = 0xE1E7EA;
    private static final int WATER = 0x64869A;

    private ClipmapSurfacePalette() {}

    /** Packed 0xRRGGBB colour for one clipmap vertex. */
    public static int colorAt(float height, float normalY, float seaLevel,
                              boolean verticalSkirt) {
        // Non-finite inputs are refused before any blending, so NaN never reaches the weights or
        // the packed colour.
        if (!Float.isFinite(height) || !Float.isFinite(normalY)
                || !Float.isFinite(seaLevel)) {
            throw new IllegalArgumentException("surface palette inputs must be finite");
        }

        // Vertical skirt faces are coloured as rock whatever their height or normal.
        if (verticalSkirt) {
            return ROCK;
        }
        // Slope runs from 0 for a flat surface to 1 for a vertical one, e.g. normalY 0.8 gives
        // 0.2.
        float slope = 1.0F - clamp(normalY, 0.0F, 1.0F);
        // Altitude thresholds are measured relative to the sea level.
        float rockCoverage = Math.max(
                smoothstep(0.16F, 0.55F, slope),
                smoothstep(seaLevel + 197.0F, seaLevel + 737.0F, height) * 0.60F);
        // Beach weight fades out between 2 and 25 blocks above sea level and on steeper slopes,
        // and peaks at 0.85.
        float beachCoverage = (1.0F - smoothstep(seaLevel + 2.0F, seaLevel + 25.0F, height))
                * (1.0F - smoothstep(0.10F, 0.34F, slope))
                * 0.85F;
        float snowCoverage = smoothstep(seaLevel + 677.0F, seaLevel + 1157.0F, height);

        float red = channel(GRASS, 16);
        float green = channel(GRASS, 8);
        float blue = channel(GRASS, 0);
        // Layers are applied in the order rock, sand, snow, so each later layer covers the earlier
        // ones.
        red = mix(red, channel(ROCK, 16), rockCoverage);
        green = mix(green, channel(ROCK, 8), rockCoverage);
        blue = mix(blue, channel(ROCK, 0), rockCoverage);
        red = mix(red, channel(SAND, 16), beachCoverage);
        green = mix(green, channel(SAND, 8), beachCoverage);
        blue = mix(blue, channel(SAND, 0), beachCoverage);
        red = mix(red, channel(SNOW, 16), snowCoverage);
        green = mix(green, channel(SNOW, 8), snowCoverage);
        blue = mix(blue, channel(SNOW, 0), snowCoverage);
        return pack(red, green, blue);
    }

    /** Terrain colour with value-noise variation in world coordinates. */
    public static int terrainColorAt(float height, float normalY,
                                     float seaLevel, boolean verticalSkirt,
                                     long worldX, long worldZ) {
        if (!Float.isFinite(height) || !Float.isFinite(normalY)
                || !Float.isFinite(seaLevel)) {
            throw new IllegalArgumentException("surface palette inputs must be finite");
        }
        if (verticalSkirt) {
            return 0x6b665e;
        }
        // Three noise scales with cells of 2048, 512 and 256 blocks, each returning values in
        // 0..1.
        float macroNoise = valueNoise(worldX, worldZ, 2048);
        float regionalNoise = valueNoise(worldX, worldZ, 512);
        float mottleNoise = valueNoise(worldX, worldZ, 256);
        float moisture = clamp(0.72F * macroNoise + 0.28F * regionalNoise, 0.0F, 1.0F);
        float slope = 1.0F - clamp(normalY, 0.0F, 1.0F);

        float dryRed = 0.37F;
        float dryGreen = 0.34F;
        float dryBlue = 0.22F;
        float wetRed = 0.18F;
        float wetGreen = 0.34F;
        float wetBlue = 0.16F;
        // Moisture at or below 0.15 gives the dry colour and at or above 0.85 the wet colour.
        float grassLike = smoothstep(0.15F, 0.85F, moisture);
        float r = mix(dryRed, wetRed, grassLike);
        float g = mix(dryGreen, wetGreen, grassLike);
        float b = mix(dryBlue, wetBlue, grassLike);
        float rockCoverage = Math.max(
                smoothstep(0.16F, 0.55F, slope),
                smoothstep(seaLevel + 197.0F, seaLevel + 737.0F, height) * 0.60F);
        r = mix(r, 0.42F, rockCoverage);
        g = mix(g, 0.4F, rockCoverage);
        b = mix(b, 0.37F, rockCoverage);
        float beach = (1.0F - smoothstep(seaLevel + 2.0F, seaLevel + 25.0F, height))
                * (1.0F - smoothstep(0.10F, 0.34F, slope));
        r = mix(r, 0.61F, 0.85F * beach);
        g = mix(g, 0.55F, 0.85F * beach);
        b = mix(b, 0.38F, 0.85F * beach);
        // The macro noise moves the snow line by up to 65 blocks up or down, so it does not form a
        // level contour.
        float snowLine = smoothstep(seaLevel + 677.0F, seaLevel + 1157.0F, height + (macroNoise - 0.5F) * 130.0F);
        r = mix(r, 0.84F, snowLine);
        g = mix(g, 0.88F, snowLine);
        b = mix(b, 0.91F, snowLine);
        // Brightness varies between 0.97 and 1.03, times a mottle factor of 0.985..1.015, before
        // scaling to 0..255.
        float luminance = 0.97F + 0.06F * regionalNoise;
        float mottle = 0.985F + 0.03F * mottleNoise;
        luminance *= mottle;
        return pack(r * luminance * 255.0F, g * luminance * 255.0F, b * luminance * 255.0F);
    }

    private static float valueNoise(long wx, long wz, int cell) {
        // floorDiv and floorMod keep negative coordinates in the right cell, e.g. wx = -1 with
        // cell 256 gives cx = -1 and fx = 255/256.
        long cx = Math.floorDiv(wx, cell);
        long cz = Math.floorDiv(wz, cell);
        float fx = (float) Math.floorMod(wx, cell) / (float) cell;
        float fz = (float) Math.floorMod(wz, cell) / (float) cell;
        // A smoothstep fade on each fraction makes the blend ease in and out at cell edges.
        fx = fx * fx * (3.0F - 2.0F * fx);
        fz = fz * fz * (3.0F - 2.0F * fz);
        float a = hashCell(cx, cz);
        float b = hashCell(cx + 1L, cz);
        float c = hashCell(cx, cz + 1L);
        float d = hashCell(cx + 1L, cz + 1L);
        // Bilinear blend of the four corner values of the cell.
        return mix(mix(a, b, fx), mix(c, d, fx), fz);
    }

    private static float hashCell(long x, long z) {
        long h = (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 24 bits of the hash divided by 16,777,215 give a value from 0 to 1 inclusive.
        return (h >>> 40) / 16_777_215.0F;
    }

    public static int waterColor() {
        return WATER;
    }

    private static int channel(int rgb, int shift) {
        return (rgb >>> shift) & 0xFF;
    }

    private static int pack(float red, float green, float blue) {
        // Channels are clamped to 0..255 and rounded before shifting, so no channel spills into
        // its neighbour.
        int r = Math.round(clamp(red, 0.0F, 255.0F));
        int g = Math.round(clamp(green, 0.0F, 255.0F));
        int b = Math.round(clamp(blue, 0.0F, 255.0F));
        return (r << 16) | (g << 8) | b;
    }

    private static float mix(float from, float to, float amount) {
        // The amount is clamped, so weights outside 0..1 cannot extrapolate past either colour.
        return from + (to - from) * clamp(amount, 0.0F, 1.0F);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // Every caller passes distinct edges, so the division is never by zero.
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
