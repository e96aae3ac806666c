/*
 * Defines a density function that samples two child functions at the same position and merges the
 * two values with GeoMath.climateBudget, bounded by per-instance cooling and warming limits. The
 * engine's FunctionContext entry point wraps the position in a RealScaleDensityContext. The
 * overload then evaluates both children through that one context before combining them.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Combines an original and an adjusted sample through GeoMath.climateBudget, bounded by the
 * cooling and warming limits. Only decoding through MAP_CODEC enforces the limit ranges (cooling
 * 0.01..1.0, warming 0.05..0.80). The constructor does not check them.
 */
public record ClimateBudgetDensity(
        DensityFunction original,
        DensityFunction adjusted,
        double maxCooling,
        double maxWarming
) implements DensityFunction.SimpleFunction {

    /**
     * Both children decode through the holder helper codec, so each may name a registered function
     * or define one inline.
     */
    public static final MapCodec<ClimateBudgetDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("original").forGetter(ClimateBudgetDensity::original),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("adjusted").forGetter(ClimateBudgetDensity::adjusted),
            Codec.doubleRange(0.01, 1.0).fieldOf("max_cooling").forGetter(ClimateBudgetDensity::maxCooling),
            Codec.doubleRange(0.05, 0.80).fieldOf("max_warming").forGetter(ClimateBudgetDensity::maxWarming)
    ).apply(i, ClimateBudgetDensity::new));
    /**
     * Built once from MAP_CODEC and returned by codec() for every instance.
     */
    private static final KeyDispatchDataCodec<ClimateBudgetDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    public double compute(RealScaleDensityContext ctx) {
        // Both children see the same ctx, and original is computed before adjusted.
        return GeoMath.climateBudget(ctx.compute(original), ctx.compute(adjusted), maxCooling, maxWarming);
    }

    @Override
    public double compute(FunctionContext context) {
        // A fresh wrapper context is created on every sample call.
        return compute(new RealScaleDensityContext(context));
    }

    /**
     * Infinite bounds report no usable range, so callers cannot narrow or clamp based on this
     * function.
     */
    @Override
    public double minValue() { return Double.NEGATIVE_INFINITY; }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Both children are mapped and the limits are kept unchanged.
        return visitor.apply(new ClimateBudgetDensity(original.mapAll(visitor), adjusted.mapAll(visitor), maxCooling, maxWarming));
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
