/*
 * Samples the seamless DEM through RealDemSeamlessMath, rejecting positions outside the fade
 * region before any column lookup, then blending by the cached column's weight and height. When
 * DensityPerfSampler is enabled, the same path is timed. blendMeters, limited to 256–4096 by the
 * codec, goes to both the region test and the column lookup.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Blends the base density toward a seamless DEM surface. Outside the fade region the base density
 * is returned unchanged; inside, the density is the scaled distance below the DEM surface, mixed
 * with the base by the column's fade weight.
 */
public record RealDemSeamlessDensity(
        DensityFunction base,
        int blendMeters
) implements DensityFunction.SimpleFunction {
    public static final MapCodec<RealDemSeamlessDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(RealDemSeamlessDensity::base),
            Codec.intRange(256, 4096).fieldOf("blend_meters").forGetter(RealDemSeamlessDensity::blendMeters)
    ).apply(i, RealDemSeamlessDensity::new));

    private static final KeyDispatchDataCodec<RealDemSeamlessDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext ctx) {
        if (!DensityPerfSampler.ENABLED) return computeUnprofiled(ctx);
        long started = DensityPerfSampler.begin(DensityPerfSampler.Stage.REAL_DEM_SEAMLESS);
        try {
            return computeUnprofiled(ctx);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.REAL_DEM_SEAMLESS, started);
        }
    }

    private double computeUnprofiled(FunctionContext ctx) {
        int x = ctx.blockX();
        int z = ctx.blockZ();
        if (RealDemSeamlessMath.outsideFadeRegion(x, z, blendMeters)) return base.compute(ctx);
        RealDemSeamlessMath.ColumnSample sample =
                RealDemSeamlessMath.cachedColumnSample(x, z, blendMeters);
        double w = sample.weight;
        // A zero weight inside the region still falls back to the base density unchanged.
        if (w <= 0.0) return base.compute(ctx);
        // Uses the same scale as the legacy DEM density: a height of 80 at Y 16 gives 0.5.
        double solid = (sample.height - ctx.blockY()) / 128.0;
        if (w >= 1.0) return solid;
        // With w = 0.25, the result is a quarter of the DEM term plus three quarters of base.
        return solid * w + base.compute(ctx) * (1.0 - w);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new RealDemSeamlessDensity(base.mapAll(visitor), blendMeters));
    }

    @Override
    public double minValue() {
        // The reported bounds cover at least [-100, 100], since the DEM term is not limited by
        // base's range.
        return Math.min(-100.0, base.minValue());
    }

    @Override
    public double maxValue() {
        return Math.max(100.0, base.maxValue());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
