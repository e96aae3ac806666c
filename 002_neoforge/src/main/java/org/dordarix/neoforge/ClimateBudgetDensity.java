package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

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
) implements DensityFunction {

    public static final MapCodec<ClimateBudgetDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("original").forGetter(ClimateBudgetDensity::original),
            DensityFunction.CODEC.fieldOf("adjusted").forGetter(ClimateBudgetDensity::adjusted),
            Codec.doubleRange(0.01, 1.0).fieldOf("max_cooling").forGetter(ClimateBudgetDensity::maxCooling),
            Codec.doubleRange(0.05, 0.80).fieldOf("max_warming").forGetter(ClimateBudgetDensity::maxWarming)
    ).apply(i, ClimateBudgetDensity::new));

    public double compute(RealScaleDensityContext ctx) {
        return GeoMath.climateBudget(ctx.compute(original), ctx.compute(adjusted), maxCooling, maxWarming);
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return RealScaleDensitySamplerSupport.compile(context, new DensityFunction[]{original, adjusted}, this::compute);
    }

    @Override
    public Interval range() { return Interval.INFINITE; }

    @Override
    public int domainAxes() {
        return 7;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // Both children are rewritten and the limits are kept unchanged.
        return new ClimateBudgetDensity(rule.rewrite(original), rule.rewrite(adjusted), maxCooling, maxWarming);
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        return MAP_CODEC;
    }
}
