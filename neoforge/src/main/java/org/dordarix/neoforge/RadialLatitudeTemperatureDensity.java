/*
 * Computes a temperature density from a base density and a latitude that GeoMath derives from each
 * block's horizontal offset to a configured centre. compute picks one of four latitude mappings
 * from the flags, then passes the base value and that latitude to a GeoMath temperature formula;
 * the balanced formula also receives altitude cooling and the block's Y. MAP_CODEC builds the
 * record from data, and mapAll rebuilds it around a visited base.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record RadialLatitudeTemperatureDensity(
        DensityFunction base,
        int centerX,
        int centerZ,
        int poleDistance,
        double strength,
        boolean balanced,
        double altitudeCooling,
        boolean areaBalanced,
        boolean singlePoleArea
) implements DensityFunction.SimpleFunction {
    /**
     * Centre coordinates are limited to ±29,000,000 and strength to [0, 1]. The four trailing
     * fields are optional, so data that omits them gets the plain latitude path with no altitude
     * cooling.
     */
    public static final MapCodec<RadialLatitudeTemperatureDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(RadialLatitudeTemperatureDensity::base),
                    Codec.intRange(-29_000_000, 29_000_000).fieldOf("center_x").forGetter(RadialLatitudeTemperatureDensity::centerX),
                    Codec.intRange(-29_000_000, 29_000_000).fieldOf("center_z").forGetter(RadialLatitudeTemperatureDensity::centerZ),
                    // Upper bound is the equator-to-pole distance in metres.
                    Codec.intRange(1_024, GeoMath.EARTH_QUARTER_MERIDIAN_METERS).fieldOf("pole_distance").forGetter(RadialLatitudeTemperatureDensity::poleDistance),
                    Codec.doubleRange(0.0, 1.0).fieldOf("strength").forGetter(RadialLatitudeTemperatureDensity::strength),
                    Codec.BOOL.optionalFieldOf("balanced", false).forGetter(RadialLatitudeTemperatureDensity::balanced),
                    Codec.doubleRange(0.0, 0.90).optionalFieldOf("altitude_cooling", 0.0).forGetter(RadialLatitudeTemperatureDensity::altitudeCooling),
                    Codec.BOOL.optionalFieldOf("area_balanced", false).forGetter(RadialLatitudeTemperatureDensity::areaBalanced),
                    Codec.BOOL.optionalFieldOf("single_pole_area", false).forGetter(RadialLatitudeTemperatureDensity::singlePoleArea)
            ).apply(i, RadialLatitudeTemperatureDensity::new));

    private static final KeyDispatchDataCodec<RadialLatitudeTemperatureDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext ctx) {
        double latitude;
        // The flags are checked in a fixed priority: singlePoleArea wins over areaBalanced, which
        // wins over balanced, so setting several selects only the first.
        if (singlePoleArea) {
            latitude = GeoMath.singlePoleAreaRadialLatitudeDeg(
                    ctx.blockX(), ctx.blockZ(), centerX, centerZ, poleDistance);
        } else if (areaBalanced) {
            latitude = GeoMath.areaBalancedRadialLatitudeDeg(
                    ctx.blockX(), ctx.blockZ(), centerX, centerZ, poleDistance);
        } else if (balanced) {
            latitude = GeoMath.balancedRadialLatitudeDeg(
                    ctx.blockX(), ctx.blockZ(), centerX, centerZ, poleDistance);
        } else {
            latitude = GeoMath.radialLatitudeDeg(
                    ctx.blockX(), ctx.blockZ(), centerX, centerZ, poleDistance);
        }
        // Any of the three flags routes to the balanced formula, the only one using
        // altitudeCooling and blockY; with all flags false, altitudeCooling has no effect on the
        // result.
        return balanced || areaBalanced || singlePoleArea
                ? GeoMath.balancedRadialTemperature(base.compute(ctx), latitude, strength,
                        altitudeCooling, ctx.blockY())
                : GeoMath.latitudeTemperature(base.compute(ctx), latitude, strength);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new RadialLatitudeTemperatureDensity(base.mapAll(visitor), centerX, centerZ,
                poleDistance, strength, balanced, altitudeCooling, areaBalanced, singlePoleArea));
    }

    @Override
    public double minValue() {
        // Widens the base range downward by 0.68 per unit of strength; with strength 0.5 and a
        // base minimum of -1, this reports -1.34.
        return base.minValue() - 0.68 * strength;
    }

    @Override
    public double maxValue() {
        // Adds 0.35 per unit of strength plus 0.75 per unit of altitude cooling, so strength 1 and
        // altitudeCooling 0.9 give the base maximum plus 1.025.
        return base.maxValue() + 0.35 * strength + altitudeCooling * 0.75;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
