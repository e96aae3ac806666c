/*
 * Shifts a base temperature density by a latitude computed from block z, with equator_z,
 * pole_distance and strength read through the codec. compute samples base at the same context and
 * hands both values to GeoMath. mapAll rebuilds the record around the visited base so the visitor
 * reaches the wrapped function.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record LatitudeTemperatureDensity(DensityFunction base, int equatorZ, int poleDistance, double strength)
        implements DensityFunction.SimpleFunction {
    /**
     * Limits equator_z to ±29,000,000, pole_distance to between 1024 and a quarter meridian in
     * metres, and strength to between 0 and 1.
     */
    public static final MapCodec<LatitudeTemperatureDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(LatitudeTemperatureDensity::base),
            Codec.intRange(-29000000, 29000000)
                    .fieldOf("equator_z").forGetter(LatitudeTemperatureDensity::equatorZ),
            Codec.intRange(1024, GeoMath.EARTH_QUARTER_MERIDIAN_METERS)
                    .fieldOf("pole_distance").forGetter(LatitudeTemperatureDensity::poleDistance),
            Codec.doubleRange(0.0, 1.0).fieldOf("strength").forGetter(LatitudeTemperatureDensity::strength)
    ).apply(i, LatitudeTemperatureDensity::new));
    private static final KeyDispatchDataCodec<LatitudeTemperatureDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    @Override public double compute(DensityFunction.FunctionContext ctx) {
        double latitude = GeoMath.latitudeDeg(ctx.blockZ(), equatorZ, poleDistance);
        // Adjusts the base temperature by the latitude found from block z, equator_z and
        // pole_distance, scaled by strength.
        return GeoMath.latitudeTemperature(base.compute(ctx), latitude, strength);
    }

    @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new LatitudeTemperatureDensity(base.mapAll(visitor),
                equatorZ, poleDistance, strength));
    }

    /**
     * The bounds widen the base range by 0.68*strength below and 0.22*strength above; strength 0.5
     * adds 0.34 down and 0.11 up.
     */
    @Override public double minValue() { return base.minValue() - 0.68 * strength; }
    @Override public double maxValue() { return base.maxValue() + 0.22 * strength; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
