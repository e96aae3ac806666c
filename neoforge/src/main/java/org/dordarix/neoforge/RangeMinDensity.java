/*
 * Combines two density functions so that the second can only lower the first, and only while the
 * first lies in a half-open band. compute evaluates base, returns it untouched outside the band
 * and otherwise takes the minimum with cave. fillArray sends each cell back through compute, and
 * both bounds follow from that rule.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Takes the minimum of two density values, but only when the first value is
 * inside the range [minInclusive, maxExclusive).
 */
public record RangeMinDensity(
    DensityFunction base,
    DensityFunction cave,
    double minInclusive,
    double maxExclusive
) implements DensityFunction.SimpleFunction {
    public static final MapCodec<RangeMinDensity> MAP_CODEC =
        RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base")
                .forGetter(RangeMinDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("cave")
                .forGetter(RangeMinDensity::cave),
            Codec.DOUBLE.fieldOf("min_inclusive")
                .forGetter(RangeMinDensity::minInclusive),
            Codec.DOUBLE.fieldOf("max_exclusive")
                .forGetter(RangeMinDensity::maxExclusive)
        ).apply(i, RangeMinDensity::new));

    private static final KeyDispatchDataCodec<RangeMinDensity> DISPATCH =
        KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(DensityFunction.FunctionContext ctx) {
        double first = this.base.compute(ctx);
        // Outside [minInclusive, maxExclusive) cave is never evaluated. With the band [-1, 0), a
        // base of -0.5 and a cave of -0.8 give -0.8, while a base of 0.2 is returned directly.
        if (first < this.minInclusive || first >= this.maxExclusive) {
            return first;
        }
        return Math.min(first, this.cave.compute(ctx));
    }

    @Override
    public void fillArray(double[] values, DensityFunction.ContextProvider context) {
        // Evaluate every cell through compute so the range check applies per position.
        context.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new RangeMinDensity(
            this.base.mapAll(visitor),
            this.cave.mapAll(visitor),
            this.minInclusive,
            this.maxExclusive
        ));
    }

    @Override
    public double minValue() {
        // Either input can supply the lowest value, because cave wins whenever base falls inside
        // the band.
        return Math.min(this.base.minValue(), this.cave.minValue());
    }

    @Override
    public double maxValue() {
        // The result never exceeds base's own value, since the cave branch only takes a minimum,
        // so base's maximum bounds it.
        return this.base.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
