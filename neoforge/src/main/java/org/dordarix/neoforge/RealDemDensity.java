/*
 * Replaces a base terrain density with a solid-below-surface density taken from the built-in DEM
 * tile inside its interior, blending between the two by an edge influence. The tile loads once
 * when the class initialises, and each thread keeps its own RealDemColumnCache over it. compute
 * optionally times computeUnprofiled through DensityPerfSampler.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record RealDemDensity(
        DensityFunction base,
        int blendMeters
) implements DensityFunction.SimpleFunction {
    static final RealDemTile DEM = RealDemTile.load();

    public static final MapCodec<RealDemDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(RealDemDensity::base),
            Codec.intRange(32, 256).fieldOf("blend_meters").forGetter(RealDemDensity::blendMeters)
    ).apply(i, RealDemDensity::new));

    private static final KeyDispatchDataCodec<RealDemDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    private static final ThreadLocal<RealDemColumnCache> COLUMN_CACHE =
            ThreadLocal.withInitial(() -> new RealDemColumnCache(DEM));

    @Override
    public double compute(FunctionContext ctx) {
        // When sampling is enabled, finish runs in a finally block, so the stage is recorded even
        // if evaluation throws.
        if (!DensityPerfSampler.ENABLED) return computeUnprofiled(ctx);
        long started = DensityPerfSampler.begin(DensityPerfSampler.Stage.REAL_DEM_LEGACY);
        try {
            return computeUnprofiled(ctx);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.REAL_DEM_LEGACY, started);
        }
    }

    private double computeUnprofiled(FunctionContext ctx) {
        int x = ctx.blockX();
        int z = ctx.blockZ();

        // Outside the DEM interior, use the base density unchanged. Inside, blend
        // toward the cached DEM column by its edge influence.
        if (x <= DEM.originX() || x >= DEM.maxX()
                || z <= DEM.originZ() || z >= DEM.maxZ()) {
            return base.compute(ctx);
        }

        // Each thread samples through its own cache instance, which returns the column's surface
        // elevation and its influence for this blendMeters.
        RealDemColumnCache.Column column = COLUMN_CACHE.get().sample(x, z, blendMeters);
        double weight = column.influence();
        if (weight <= 0.0) return base.compute(ctx);
        // Density falls by 1 per 128 blocks above the surface: an elevation of 100 gives 0.5 at Y
        // 36 and -1.0 at Y 228.
        double solid = (column.elevation() - ctx.blockY()) / 128.0;
        if (weight >= 1.0) return solid;
        // Between 0 and 1 the two densities mix linearly; at weight 1, base is never evaluated.
        return solid * weight + base.compute(ctx) * (1.0 - weight);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(new RealDemDensity(base.mapAll(visitor), blendMeters));
    }

    @Override
    public double minValue() {
        // The DEM term is not limited by base's range, so the reported range is widened to at
        // least [-100, 100].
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
