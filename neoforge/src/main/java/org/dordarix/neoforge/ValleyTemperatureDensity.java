/*
 * Supplies a data-driven density function that returns a base temperature adjusted through
 * GeoMath.valleyTemperature. The adjustment uses the height signal at the sample point, the mean
 * height signal at four points a fixed radius away, the continent value, the block height and a
 * warmth amount. Each engine sample is wrapped in a RealScaleDensityContext, which gives block
 * coordinates and can sample at shifted positions. The codec reads all five fields from data.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Adjusts a base temperature in valleys, comparing the height signal at the sample
 * point with the mean of its four neighbours {@code radius} blocks away.
 */
public record ValleyTemperatureDensity(DensityFunction base, DensityFunction heightSignal,
        DensityFunction continents, double warmth, int radius) implements DensityFunction.SimpleFunction {
    /**
     * Warmth must lie within 0 to 0.35 and radius within 48 to 128 blocks, so data outside these
     * ranges fails to decode.
     */
    public static final MapCodec<ValleyTemperatureDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(ValleyTemperatureDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("height_signal").forGetter(ValleyTemperatureDensity::heightSignal),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(ValleyTemperatureDensity::continents),
            Codec.doubleRange(0.0, 0.35).fieldOf("warmth")
                    .forGetter(ValleyTemperatureDensity::warmth),
            Codec.intRange(48, 128).fieldOf("radius").forGetter(ValleyTemperatureDensity::radius)
    ).apply(i, ValleyTemperatureDensity::new));
    private static final KeyDispatchDataCodec<ValleyTemperatureDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Averages the height signal at the four axis neighbours radius blocks away at the same y. For
     * example, with radius 64 at x=0, z=0 it reads x=64, x=-64, z=-64 and z=64.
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
        // With zero warmth, or at y of 256 or above, the base temperature is returned unchanged
        // and no height samples are taken.
        if (warmth <= 0.0 || ctx.blockY() >= 256) return temperature;
        double continent = ctx.compute(continents);
        // Points with a continent value of -0.04 or lower keep the base temperature.
        if (continent <= -0.04) return temperature;
        double center = ctx.compute(heightSignal);
        return GeoMath.valleyTemperature(temperature, center, relativeValley(ctx), continent,
                ctx.blockY(), warmth);
    }

    @Override
    public double compute(FunctionContext context) {
        return compute(new RealScaleDensityContext(context));
    }

    @Override public double minValue() { return Double.NEGATIVE_INFINITY; }
    @Override public double maxValue() { return Double.POSITIVE_INFINITY; }
    /**
     * Only the child functions are mapped; warmth and radius carry over as they are.
     */
    @Override public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new ValleyTemperatureDensity(base.mapAll(visitor), heightSignal.mapAll(visitor),
                continents.mapAll(visitor), warmth, radius));
    }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
