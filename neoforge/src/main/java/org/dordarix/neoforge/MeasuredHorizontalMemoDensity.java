/*
 * Caches a y-independent density function per x/z column. compute asks the calling thread's
 * MeasuredColumnMemo for the column and returns the stored value on a hit. On a miss it evaluates
 * input and stores the result. When DensityPerfSampler is enabled, each hit or miss is reported to
 * it.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Horizontally keyed terrain memoization. The wrapped expression must not vary with y,
 * so every y in a column legitimately shares its value.
 */
public final class MeasuredHorizontalMemoDensity implements DensityFunction.SimpleFunction {
    public static final MapCodec<MeasuredHorizontalMemoDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("input").forGetter(MeasuredHorizontalMemoDensity::input)
            ).apply(i, MeasuredHorizontalMemoDensity::new));
    private static final KeyDispatchDataCodec<MeasuredHorizontalMemoDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    private final DensityFunction input;
    /**
     * One memo per thread keeps each lookup and its following store from interleaving with another
     * thread's calls.
     */
    private final ThreadLocal<MeasuredColumnMemo> caches = ThreadLocal.withInitial(MeasuredColumnMemo::new);

    public MeasuredHorizontalMemoDensity(DensityFunction input) { this.input = Objects.requireNonNull(input); }
    public DensityFunction input() { return input; }

    @Override public double compute(DensityFunction.FunctionContext ctx) {
        MeasuredColumnMemo memo = caches.get();
        boolean hit = memo.lookup(ctx.blockX(), ctx.blockZ());
        if (DensityPerfSampler.ENABLED) DensityPerfSampler.horizontalMemoProbe(hit);
        if (hit) return memo.value();
        double value = input.compute(ctx);
        memo.store(value);
        return value;
    }

    @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // The rebuilt wrapper starts with empty caches, so values cached for the old input are not
        // reused.
        return visitor.apply(new MeasuredHorizontalMemoDensity(input.mapAll(visitor)));
    }
    /**
     * Returning a stored input value leaves the range unchanged, so the input's bounds carry over.
     */
    @Override public double minValue() { return input.minValue(); }
    @Override public double maxValue() { return input.maxValue(); }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
