/*
 * Adds two height-banded island layers to an End base density beyond 1152 blocks from the origin,
 * built from a field noise and a detail noise. It returns the larger of base and islands, so base
 * terrain is kept.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record FantasyEndIslandsDensity(
        DensityFunction base,
        DensityFunction field,
        DensityFunction detail,
        double strength
) implements DensityFunction.SimpleFunction {
    public static final MapCodec<FantasyEndIslandsDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(FantasyEndIslandsDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("field").forGetter(FantasyEndIslandsDensity::field),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("detail").forGetter(FantasyEndIslandsDensity::detail),
            Codec.doubleRange(0.0, 1.5).fieldOf("strength").forGetter(FantasyEndIslandsDensity::strength)
    ).apply(instance, FantasyEndIslandsDensity::new));
    private static final KeyDispatchDataCodec<FantasyEndIslandsDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    public double compute(RealScaleDensityContext ctx) {
        double vanilla = ctx.compute(base);
        double radius = Math.hypot(ctx.blockX(), ctx.blockZ());
        // Inside the radius, or at zero strength, the base value passes through and the two noise
        // children are not evaluated.
        if (radius <= 1152.0 || strength <= 0.0) {
            return vanilla;
        }

        double fade = GeoMath.smoothstep(1152.0, 1920.0, radius);
        double broad = ctx.compute(field);
        double fine = ctx.compute(detail);
        double y = ctx.blockY();
        // With strength 1, broad at 1 and fine at 0, lower peaks at 0.59 at y 92 and drops to zero
        // about 23 blocks away, while upper peaks at 0.64 at y 166 and lasts about 30 blocks.
        double lower = strength * (broad * 0.92 + fine * 0.18 - 0.33) - Math.abs(y - 92.0) * 0.026;
        double upper = strength * (broad * 1.00 + fine * 0.22 - 0.36) - Math.abs(y - 166.0) * 0.021;
        // Taking the max joins the two layers before the distance penalty (1 - fade) * 1.4 is
        // subtracted.
        double islands = Math.max(lower, upper) - (1.0 - fade) * 1.4;
        return Math.max(vanilla, islands);
    }

    @Override
    public double compute(FunctionContext context) {
        return compute(new RealScaleDensityContext(context));
    }

    public double minValue() {
        return Double.NEGATIVE_INFINITY;
    }

    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    public DensityFunction mapAll(Visitor visitor) {
        // Strength is copied as is while each child is mapped, and the visitor then receives the
        // rebuilt record.
        return visitor.apply(new FantasyEndIslandsDensity(base.mapAll(visitor), field.mapAll(visitor), detail.mapAll(visitor), strength));
    }

    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
