/*
 * Defines a density function that feeds a base density, a warp density, the block Y, a strength
 * and a layer period into GeoMath.strata. MAP_CODEC reads and writes it, and mapAll rebuilds it
 * around visited children.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Applies GeoMath.strata to a base density, using a warp density, the block Y, a strength
 * and a layer period.
 */
public record StrataDensity(DensityFunction base, DensityFunction warp, double strength, int period)
        implements DensityFunction.SimpleFunction {
    /**
     * Strength must lie in 0 to 0.06 and period in 24 to 128; a value outside these ranges makes
     * decoding fail.
     */
    public static final MapCodec<StrataDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(StrataDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("warp").forGetter(StrataDensity::warp),
            Codec.doubleRange(0.0, 0.06).fieldOf("strength").forGetter(StrataDensity::strength),
            Codec.intRange(24, 128).fieldOf("period").forGetter(StrataDensity::period)
    ).apply(i, StrataDensity::new));
    private static final KeyDispatchDataCodec<StrataDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Both children are sampled through ctx, and its block Y is handed to GeoMath.strata.
     */
    public double compute(RealScaleDensityContext ctx) {
        return GeoMath.strata(ctx.compute(base), ctx.compute(warp), ctx.blockY(), strength, period);
    }

    @Override
    public double compute(FunctionContext context) {
        // Wraps the game's context so the evaluation path goes through the RealScaleDensityContext
        // overload.
        return compute(new RealScaleDensityContext(context));
    }

    @Override
    public double minValue() {
        // Reports the widest possible bounds, since no narrower range of the strata output is
        // derived here.
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Only the child functions are mapped. Strength and period carry over unchanged.
        return visitor.apply(new StrataDensity(base.mapAll(visitor), warp.mapAll(visitor), strength, period));
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
