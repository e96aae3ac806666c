package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/**
 * Applies GeoMath.strata to a base density, using a warp density, the block Y, a strength
 * and a layer period.
 */
public record StrataDensity(DensityFunction base, DensityFunction warp, double strength, int period)
        implements DensityFunction {
    /**
     * Decoding rejects strength outside 0..0.06 and period outside 24..128.
     */
    public static final MapCodec<StrataDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("base").forGetter(StrataDensity::base),
            DensityFunction.CODEC.fieldOf("warp").forGetter(StrataDensity::warp),
            Codec.doubleRange(0.0, 0.06).fieldOf("strength").forGetter(StrataDensity::strength),
            Codec.intRange(24, 128).fieldOf("period").forGetter(StrataDensity::period)
    ).apply(i, StrataDensity::new));

    public double compute(RealScaleDensityContext ctx) {
        // Both children are evaluated at every point, and the block Y comes from the same context.
        return GeoMath.strata(ctx.compute(base), ctx.compute(warp), ctx.blockY(), strength, period);
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return RealScaleDensitySamplerSupport.compile(context, new DensityFunction[] {base, warp}, this::compute);
    }

    @Override
    public Interval range() {
        // No bounds are claimed for the output.
        return Interval.INFINITE;
    }

    @Override
    public int domainAxes() {
        return 7;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // Only the child functions are rewritten. Strength and period carry over unchanged.
        return new StrataDensity(rule.rewrite(base), rule.rewrite(warp), strength, period);
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        return MAP_CODEC;
    }
}
