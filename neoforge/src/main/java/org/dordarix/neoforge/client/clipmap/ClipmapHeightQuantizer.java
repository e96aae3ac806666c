/*
 * Maps a height linearly onto 0..65535 within a finite, increasing range and back again, and both
 * directions validate the range first.
 */
package org.dordarix.neoforge.client.clipmap;

/**
 * Quantizes heights within a given range into the unsigned 16-bit value domain.
 */
public final class ClipmapHeightQuantizer {
    public static final int MAX_UNSIGNED_SHORT = 0xffff;

    private ClipmapHeightQuantizer() {}

    public static int encode(double height, double minHeight, double maxHeight) {
        validateRange(minHeight, maxHeight);
        if (!Double.isFinite(height)) throw new IllegalArgumentException("height must be finite");
        double normalized = (height - minHeight) / (maxHeight - minHeight);
        // Heights outside the range clamp to 0 or 65535; for example, 50 in 0..100 gives 0.5 ×
        // 65535 = 32767.5, which rounds to 32768.
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        return (int) Math.round(normalized * MAX_UNSIGNED_SHORT);
    }

    public static double decode(int encoded, double minHeight, double maxHeight) {
        validateRange(minHeight, maxHeight);
        if (encoded < 0 || encoded > MAX_UNSIGNED_SHORT) {
            throw new IllegalArgumentException("encoded height must be an unsigned 16-bit value");
        }
        // Decoding 32768 over 0..100 gives about 50.0008, so a round trip is off by at most half a
        // step of (max − min)/65535.
        return minHeight + ((double) encoded / MAX_UNSIGNED_SHORT) * (maxHeight - minHeight);
    }

    private static void validateRange(double minHeight, double maxHeight) {
        if (!Double.isFinite(minHeight) || !Double.isFinite(maxHeight) || maxHeight <= minHeight) {
            throw new IllegalArgumentException("height range must be finite and increasing");
        }
    }
}
