/*
 * Computes an End terrain density that keeps the base function below y 128 and, within the 128–512
 * band, lets island shapes built from two noise children raise it wherever the column's outer-End
 * blend is nonzero. MAP_CODEC serializes the three children, and mapAll rebuilds them together.
 * compute(FunctionContext) wraps each sample in a RealScaleDensityContext before doing the work.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Outer End islands between y 128 and 512, scaled by the column's outer-End
 * blend; at and above y 128 the base density is replaced by void.
 */
public record GrandEndDensity(DensityFunction base,
                              DensityFunction islandNoise,
                              DensityFunction ridgeNoise) implements DensityFunction.SimpleFunction {
    public static final MapCodec<GrandEndDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(GrandEndDensity::base),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("island_noise").forGetter(GrandEndDensity::islandNoise),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("ridge_noise").forGetter(GrandEndDensity::ridgeNoise)
            )
            .apply(instance, GrandEndDensity::new));
    private static final KeyDispatchDataCodec<GrandEndDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * The noise children are sampled only when the column and height pass the checks below.
     * Example: at y 200 with island 0.4 and blend 0.5, the result is max(-1.0, 0.2) = 0.2; at y
     * 600 it is -1.0 whatever the noise.
     */
    public double compute(RealScaleDensityContext context) {
        double current = context.blockY() >= 128
                ? -1.0
                : context.compute(base);
        double blend = GrandDimensionMath.outerEndBlend(context.blockX(), context.blockZ());
        if (blend == 0.0 || context.blockY() < 128
                || context.blockY() >= 512) {
            return current;
        }
        double island = GrandDimensionMath.outerEndIslandDensity(
                context.blockY(),
                context.compute(islandNoise),
                context.compute(ridgeNoise)
        );
        // Without this check, a negative island such as -0.5 with blend 1 would give max(-1.0,
        // -0.5) and lift the result above the constant.
        if (island <= 0.0) {
            return current;
        }
        return Math.max(current, island * blend);
    }

    @Override
    public double compute(FunctionContext context) {
        return compute(new RealScaleDensityContext(context));
    }

    @Override
    public double minValue() {
        // The bounds are left open, so no range is claimed for the combined output.
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Children are mapped in record order so each keeps its role.
        return visitor.apply(new GrandEndDensity(base.mapAll(visitor), islandNoise.mapAll(visitor), ridgeNoise.mapAll(visitor)));
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
