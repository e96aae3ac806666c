/*
 * Carves cave galleries and tunnels into a Nether base density between y 30 and 246, while adding
 * cliff ribs as extra rock. The compute first raises density with the rib shape, then builds a
 * cavity value from three gallery levels and a tunnel noise. It takes the minimum of the two, so
 * unlike a pure overlay it can remove base terrain. Strength scales both rib and cavity.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record FantasyNetherCavernsDensity(
        DensityFunction base,
        DensityFunction chamberField,
        DensityFunction chamberMask,
        DensityFunction tunnelField,
        DensityFunction cliffField,
        double strength
) implements DensityFunction.SimpleFunction {
    public static final MapCodec<FantasyNetherCavernsDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(FantasyNetherCavernsDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("chamber_field").forGetter(FantasyNetherCavernsDensity::chamberField),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("chamber_mask").forGetter(FantasyNetherCavernsDensity::chamberMask),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("tunnel_field").forGetter(FantasyNetherCavernsDensity::tunnelField),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("cliff_field").forGetter(FantasyNetherCavernsDensity::cliffField),
            Codec.doubleRange(0.0, 1.0).fieldOf("strength").forGetter(FantasyNetherCavernsDensity::strength)
    ).apply(i, FantasyNetherCavernsDensity::new));
    private static final KeyDispatchDataCodec<FantasyNetherCavernsDensity> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    public double compute(RealScaleDensityContext ctx) {
        double original = ctx.compute(base);
        int y = ctx.blockY();
        // At zero strength, or at heights outside 30 to 246, every noise evaluation is skipped.
        if (strength == 0.0 || y < 30 || y > 246) {
            return original;
        }

        // Cliff ribs raise the rock density, thinning out towards the floor and the roof.
        double rib = 0.17 - 1.02 * Math.abs(ctx.compute(cliffField));
        // With cliffField at 0 the rib is 0.17, and at y 40 the floor term removes 0.12, leaving
        // 0.05.
        rib -= Math.max(0, 50 - y) * 0.012 + Math.max(0, y - 224) * 0.022;
        double rock = Math.max(original, strength * rib);

        double wide = ctx.compute(chamberField);
        double mask = Math.abs(ctx.compute(chamberMask));
        // Masks up to 0.29 add nothing, while a mask of 0.5 adds 0.147, which makes galleries
        // rarer there.
        double rarity = Math.max(0.0, mask - 0.29) * 0.70;

        // Three gallery levels centred at y 83, 153 and 215.
        double lower = wide + 0.54 + Math.abs(y - 83) * 0.012 + rarity;
        double middle = wide + 0.58 + Math.abs(y - 153) * 0.011 + rarity;
        double upper = wide + 0.67 + Math.abs(y - 215) * 0.026 + rarity;
        // A gallery opens only where its value goes negative: at y 83 with rarity 0, wide must
        // fall below -0.54.
        double galleries = Math.min(lower, Math.min(middle, upper));

        // Tunnels open where |tunnelField| is under 0.08, and the min that follows lets either a
        // gallery or a tunnel open a cell.
        double tunnel = Math.abs(ctx.compute(tunnelField)) - 0.080;
        double openings = Math.min(galleries, tunnel);
        // Fade the carving out near y 30 and y 246.
        double safety = GeoMath.smoothstep(30.0, 50.0, y) * (1.0 - GeoMath.smoothstep(222.0, 246.0, y));
        // Where safety reaches 0 the cavity is 0.65, a positive density, so the final min leaves
        // rock up to 0.65 in place.
        double safeCavity = openings * strength * safety + (1.0 - safety) * 0.65;
        return Math.min(rock, safeCavity);
    }

    @Override
    public double compute(FunctionContext context) {
        return compute(new RealScaleDensityContext(context));
    }

    public double minValue() { return Double.NEGATIVE_INFINITY; }
    public double maxValue() { return Double.POSITIVE_INFINITY; }
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new FantasyNetherCavernsDensity(
                base.mapAll(visitor), chamberField.mapAll(visitor), chamberMask.mapAll(visitor),
                tunnelField.mapAll(visitor), cliffField.mapAll(visitor), strength
        ));
    }
    public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
