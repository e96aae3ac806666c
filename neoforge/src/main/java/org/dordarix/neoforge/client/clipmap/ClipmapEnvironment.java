/*
 * Turns a level's sea level, sun angle, rain and thunder for one partial tick into a State with a
 * unit sun direction in the XY plane plus ambient and direct light factors. The Level overload
 * only reads those four values and passes them to the numeric overload, whose outputs always pass
 * the State constructor's range checks.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.Objects;

import net.minecraft.world.level.Level;

/**
 * Maps vanilla's visual sun/rain/thunder state to a finite, deterministic clipmap lighting state.
 */
public final class ClipmapEnvironment {
    private ClipmapEnvironment() {}

    static State from(Level level, float partialTick) {
        Objects.requireNonNull(level, "level");
        return from(
                level.getSeaLevel(),
                level.getSunAngle(partialTick),
                level.getRainLevel(partialTick),
                level.getThunderLevel(partialTick));
    }

    static State from(int seaLevel, float sunAngle, float rainLevel, float thunderLevel) {
        // A non-finite angle is treated as pi, which gives sunY = -1 and so zero daylight.
        float angle = Float.isFinite(sunAngle) ? sunAngle : (float) Math.PI;
        float sunX = (float) -Math.sin(angle);
        float sunY = (float) Math.cos(angle);
        // Daylight ramps from 0 at sunY = -0.10 to 1 at sunY = 1; for example, sunY = 0.45 gives
        // 0.5.
        float daylight = clamp01((sunY + 0.10f) / 1.10f);
        float rain = clamp01(rainLevel);
        float thunder = clamp01(thunderLevel);
        float weather = clamp01(1.0f - 0.65f * rain - 0.35f * thunder);
        // Ambient runs from the 0.16 floor (night under full rain and thunder, where the formula
        // alone gives 0.13) up to 0.50 in full daylight with clear weather.
        float ambient = Math.max(0.16f, 0.20f + 0.30f * daylight - 0.04f * rain - 0.03f * thunder);
        float direct = 0.50f * daylight * weather;
        return new State(seaLevel, sunX, sunY, 0.0f, ambient, direct);
    }

    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public record State(int seaLevel, float sunX, float sunY, float sunZ, float ambientLight, float directLight) {
        public State {
            if (!Float.isFinite(sunX) || !Float.isFinite(sunY) || !Float.isFinite(sunZ)
                    || !Float.isFinite(ambientLight) || !Float.isFinite(directLight)
                    || ambientLight < 0.0f || ambientLight > 1.0f
                    || directLight < 0.0f || directLight > 1.0f) {
                throw new IllegalArgumentException("Clipmap environment values must be finite and within [0, 1]");
            }
        }
    }
}
