/*
 * Wraps a base density and, at block Y 48 or higher where the continents value is at least -0.03,
 * returns GeoMath.basinTemperature of the base value instead. That call also gets the height
 * signal at the sampled point, at eight rim points, and the continents value, Y and warmth.
 * Elsewhere the base value passes through unchanged. The codec carries the three child functions
 * plus warmth and radius.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record BasinTemperatureDensity(DensityFunction base,
                                      DensityFunction heightSignal,
                                      DensityFunction continents, double warmth,
                                      int radius) implements DensityFunction.SimpleFunction {
    /**
     * Decoding fails when warmth falls outside 0 to 0.35 or radius outside 48 to 512; the string
     * keys are the serialized field names.
     */
    public static final MapCodec<BasinTemperatureDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(BasinTemperatureDensity::base),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("height_signal").forGetter(BasinTemperatureDensity::heightSignal),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(BasinTemperatureDensity::continents),
                    Codec.doubleRange(0.0, 0.35).fieldOf("warmth").forGetter(BasinTemperatureDensity::warmth),
                    Codec.intRange(48, 512).fieldOf("radius").forGetter(BasinTemperatureDensity::radius)
            ).apply(i, BasinTemperatureDensity::new));
    private static final KeyDispatchDataCodec<BasinTemperatureDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * Reads the height signal at another block through ctx.at, not at the context's own position.
     */
    private double sample(RealScaleDensityContext ctx, int x, int y, int z) {
        return ctx.at(x, y, z).compute(this.heightSignal);
    }

    public double compute(RealScaleDensityContext ctx) {
        double original = ctx.compute(this.base);
        // A warmth of zero, or a Y below 48, returns the base value without sampling continents or
        // the nine height points.
        if (this.warmth == 0.0D || ctx.blockY() < 48) return original;
        double continent = ctx.compute(this.continents);
        // For example, a continent value of -0.05 returns the base value, while -0.03 itself goes
        // on to the basin sampling.
        if (continent < -0.03D) return original;

        int x = ctx.blockX();
        int y = ctx.blockY();
        int z = ctx.blockZ();
        int r = this.radius;
        // With r = 64 at (100, 70, 0), the axis rim points sit at x 164 and 36 or z 64 and -64;
        // diagonals like (164, 70, 64) lie about 90.5 blocks away.
        double center = ctx.compute(this.heightSignal);
        // Height signal at the eight compass points on the basin rim.
        double[] rim = {
                sample(ctx, x + r, y, z), sample(ctx, x - r, y, z),
                sample(ctx, x, y, z + r), sample(ctx, x, y, z - r),
                sample(ctx, x + r, y, z + r), sample(ctx, x + r, y, z - r),
                sample(ctx, x - r, y, z + r), sample(ctx, x - r, y, z - r)
        };
        return GeoMath.basinTemperature(original, center, rim, continent, y, this.warmth);
    }

    @Override
    public double compute(FunctionContext context) {
        // Any vanilla context is adapted first, so both entry points share one code path.
        return compute(new RealScaleDensityContext(context));
    }

    @Override
    public double minValue() {
        // Bounds stay infinite because the returned value comes from GeoMath.basinTemperature.
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Only the children are mapped; warmth and radius carry over unchanged.
        return visitor.apply(new BasinTemperatureDensity(this.base.mapAll(visitor),
                this.heightSignal.mapAll(visitor), this.continents.mapAll(visitor),
                this.warmth, this.radius));
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
