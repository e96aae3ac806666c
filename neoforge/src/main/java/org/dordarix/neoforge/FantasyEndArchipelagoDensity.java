/*
 * Adds floating-island terrain to an End base density beyond 1152 blocks from the world origin.
 * The context-taking compute reads the base and three noise children and combines them into four
 * height-banded shapes. It then carves openings with the undercut child and returns the larger of
 * base and shape, so base terrain is kept. Codec fields match the record components one to one.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record FantasyEndArchipelagoDensity(
        DensityFunction base,
        DensityFunction broad,
        DensityFunction medium,
        DensityFunction fine,
        DensityFunction undercut,
        double strength
) implements DensityFunction.SimpleFunction {
    /**
     * Strength is checked on decode to lie in 0 to 1.5, and each child goes through the holder
     * helper codec.
     */
    public static final MapCodec<FantasyEndArchipelagoDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(FantasyEndArchipelagoDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("broad").forGetter(FantasyEndArchipelagoDensity::broad),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("medium").forGetter(FantasyEndArchipelagoDensity::medium),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("fine").forGetter(FantasyEndArchipelagoDensity::fine),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("undercut").forGetter(FantasyEndArchipelagoDensity::undercut),
            Codec.doubleRange(0.0, 1.5).fieldOf("strength").forGetter(FantasyEndArchipelagoDensity::strength)
    ).apply(i, FantasyEndArchipelagoDensity::new));
    private static final KeyDispatchDataCodec<FantasyEndArchipelagoDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    public double compute(RealScaleDensityContext ctx) {
        double original = ctx.compute(base);
        double distance = Math.hypot(ctx.blockX(), ctx.blockZ());
        if (distance <= 1152.0 || strength <= 0.0) {
            return original;
        }

        double fade = GeoMath.smoothstep(1152.0, 1920.0, distance);
        double y = ctx.blockY();
        double a = ctx.compute(broad);
        double b = ctx.compute(medium);
        double c = ctx.compute(fine);
        // This shape is driven mostly by broad: with strength 1, a at 1 and b and c at 0,
        // continent is 0.83, so mainIslands stays positive for about 48 blocks either side of y
        // 89.
        double continent = strength * (a * 0.98 + b * 0.35 + c * 0.08 - 0.15);
        double mainIslands = continent - Math.abs(y - 89.0) * 0.017;
        double highIslands = strength * (a * 0.77 + b * 0.44 + c * 0.17 - 0.40) - Math.abs(y - 166.0) * 0.024;
        double skyIslands = strength * (a * 0.54 + b * 0.64 + c * 0.21 - 0.76) - Math.abs(y - 219.0) * 0.042;
        // This is positive only where medium is near zero: at strength 1 and a at 0 it needs |b|
        // below about 0.17, and it loses density above y 194 and below y 50.
        double cliffRib = strength * (a * 0.16 + 0.14 - Math.abs(b) * 0.83) - Math.max(0.0, y - 194.0) * 0.016 - Math.max(0.0, 50.0 - y) * 0.018;

        double geology = Math.max(Math.max(mainIslands, highIslands), Math.max(skyIslands, cliffRib));
        if (y > 61.0 && y < 131.0 && geology > 0.0) {
            // Where |undercut| is under 0.075 this cap goes negative, hollowing solid shapes only
            // strictly between y 61 and 131.
            double aperture = Math.abs(ctx.compute(undercut)) - 0.075;
            geology = Math.min(geology, aperture);
        }
        // The penalty (1 - fade) * 1.8 shrinks as fade grows with distance, so shapes come in
        // gradually past the 1152 radius.
        geology -= (1.0 - fade) * 1.8;
        return Math.max(original, geology);
    }

    @Override
    public double compute(FunctionContext context) {
        return compute(new RealScaleDensityContext(context));
    }

    public double minValue() { return Double.NEGATIVE_INFINITY; }
    public double maxValue() { return Double.POSITIVE_INFINITY; }
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new FantasyEndArchipelagoDensity(
                base.mapAll(visitor), broad.mapAll(visitor), medium.mapAll(visitor),
                fine.mapAll(visitor), undercut.mapAll(visitor), strength
        ));
    }

    public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
