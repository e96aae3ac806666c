package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/**
 * Adjusts a base temperature in valleys, comparing the height signal at the sample
 * point with the mean of its four neighbours {@code radius} blocks away.
 */
public record ValleyTemperatureDensity(DensityFunction base, DensityFunction heightSignal,
        DensityFunction continents, double warmth, int radius) implements DensityFunction {
    /**
     * Decoding rejects a warmth outside 0 to 0.35 or a radius outside 48 to 128 blocks.
     */
    public static final MapCodec<ValleyTemperatureDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("base").forGetter(ValleyTemperatureDensity::base),
            DensityFunction.CODEC.fieldOf("height_signal").forGetter(ValleyTemperatureDensity::heightSignal),
            DensityFunction.CODEC.fieldOf("continents").forGetter(ValleyTemperatureDensity::continents),
            Codec.doubleRange(0.0, 0.35).fieldOf("warmth")
                    .forGetter(ValleyTemperatureDensity::warmth),
            Codec.intRange(48, 128).fieldOf("radius").forGetter(ValleyTemperatureDensity::radius)
    ).apply(i, ValleyTemperatureDensity::new));

    /**
     * Averages the height signal at the same y, radius blocks away along ±x and ±z. With radius 64
     * it samples x±64 and z±64, so each call costs four extra height evaluations.
     */
    private double relativeValley(RealScaleDensityContext ctx) {
        int x = ctx.blockX(), y = ctx.blockY(), z = ctx.blockZ();
        double east = ctx.at(x + radius, y, z).compute(heightSignal);
        double west = ctx.at(x - radius, y, z).compute(heightSignal);
        double north = ctx.at(x, y, z - radius).compute(heightSignal);
        double south = ctx.at(x, y, z + radius).compute(heightSignal);
        return 0.25 * (east + west + north + south);
    }

    public double compute(RealScaleDensityContext ctx) {
        double temperature = ctx.compute(base);
        // Zero warmth, or y at 256 or above, returns the base unchanged before any neighbour is
        // sampled.
        if (warmth <= 0.0 || ctx.blockY() >= 256) return temperature;
        double continent = ctx.compute(continents);
        // Continent values at or below -0.04 keep the base temperature. Continents is read first
        // so these points skip all five height samples.
        if (continent <= -0.04) return temperature;
        double center = ctx.compute(heightSignal);
        return GeoMath.valleyTemperature(temperature, center, relativeValley(ctx), continent,
                ctx.blockY(), warmth);
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        // Children are passed in the order base, heightSignal, continents.
        return RealScaleDensitySamplerSupport.compile(context,
                new DensityFunction[] { base, heightSignal, continents }, this::compute);
    }

    @Override public Interval range() { return Interval.INFINITE; }
    @Override public int domainAxes() { return 7; }
    /**
     * Only the child functions are rewritten; warmth and radius carry over as they are.
     */
    @Override public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new ValleyTemperatureDensity(rule.rewrite(base), rule.rewrite(heightSignal),
                rule.rewrite(continents), warmth, radius);
    }
    @Override public MapCodec<? extends DensityFunction> codec() { return MAP_CODEC; }
}
