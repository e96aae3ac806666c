/*
 * Wraps a base Nether density and lowers it wherever the cave network has positive strength at a
 * warped sample point, leaving the base value elsewhere. Cheap exits come first: outside the
 * network's y band, where base is already at the carve floor, or where the column mask rules out
 * geometry, the warp input is never computed. With profiling enabled, each evaluation is timed
 * under the NETHER_CAVE stage.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Carves the grand cave network out of a base nether density. */
public record GrandNetherCaverns(DensityFunction base, DensityFunction warp) implements DensityFunction.SimpleFunction {
    public static final MapCodec<GrandNetherCaverns> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(GrandNetherCaverns::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("warp").forGetter(GrandNetherCaverns::warp))
            .apply(i, GrandNetherCaverns::new));
    private static final KeyDispatchDataCodec<GrandNetherCaverns> DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);
    @Override public double compute(FunctionContext c) {
        // With profiling off, no timing calls run; otherwise finally records the stage even if
        // evaluation throws.
        if (!DensityPerfSampler.ENABLED) { return computeUnprofiled(c); }
        long start = DensityPerfSampler.begin(DensityPerfSampler.Stage.NETHER_CAVE);
        try { return computeUnprofiled(c); }
        finally { DensityPerfSampler.finish(DensityPerfSampler.Stage.NETHER_CAVE, start); }
    }

    private double computeUnprofiled(FunctionContext c) {
        double b = base.compute(c); int x = c.blockX(), y = c.blockY(), z = c.blockZ();
        if (y < GrandNetherCaveNetwork.MIN_Y || y > GrandNetherCaveNetwork.MAX_Y) return b;
        // Already at or below the deepest carve value, so carving cannot lower it.
        if (b <= -1.8) return b;
        // Skip the warp sample for columns no cave geometry can reach.
        if (!GrandNetherCaveNetwork.mayContainVoidNearColumn(x, z)) return b;
        // Clamping to [-1,1] moves x at most 5, y 2 and z 4 blocks, matching the column margin
        // strengthFromColumn caches. For off 0.6 the sample is (x+3, y+1.2, z-2.4).
        double off = Math.max(-1, Math.min(1, warp.compute(c)));
        double s = GrandNetherCaveNetwork.strengthFromColumn(x,z,
                        x + off * 5d, y + off * 2d, z - off * 4d);
        // Strength s in (0,1] caps density at -1.8*s; s 0.5 caps it at -0.9.
        return s <= 0 ? b : Math.min(b, -1.8 * s);
    }
    @Override public DensityFunction mapAll(Visitor v) { return v.apply(new GrandNetherCaverns(base.mapAll(v), warp.mapAll(v))); }
    /**
     * Carving never goes below -1.8, so -2.0 is a conservative floor.
     */
    @Override public double minValue() { return Math.min(base.minValue(), -2.0); }
    /**
     * Carving only ever lowers the base value.
     */
    @Override public double maxValue() { return base.maxValue(); }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
