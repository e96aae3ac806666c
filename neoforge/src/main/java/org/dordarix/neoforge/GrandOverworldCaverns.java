/*
 * Density function that carves air into a base terrain density using cave entrances near the
 * surface, the large cave network sampled at a warped point, optionally the extra V2 galleries,
 * and a small-cave field. compute chooses the original or the V2-aware path by the galleryV2flag
 * and wraps it in profiling when the sampler is enabled. Every path returns a value no higher than
 * the base density, so carving only removes material.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** Combines the base density with the large cave network and the small-cave field. */
public record GrandOverworldCaverns(
        DensityFunction base,
        DensityFunction warp,
        DensityFunction smallCaves,
        boolean galleryV2) implements DensityFunction.SimpleFunction {
    /** Defaults galleryV2 to false. */
    public GrandOverworldCaverns(DensityFunction base, DensityFunction warp, DensityFunction smallCaves) {
        // Lets code that builds this without the flag get the non-V2 path.
        this(base, warp, smallCaves, false);
    }

    /**
     * gallery_v2 is optional and defaults to false, so data without the field decodes to the
     * non-V2 path.
     */
    public static final MapCodec<GrandOverworldCaverns> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(GrandOverworldCaverns::base),
                            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("warp").forGetter(GrandOverworldCaverns::warp),
                            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("small_caves")
                                    .forGetter(GrandOverworldCaverns::smallCaves),
                            Codec.BOOL.optionalFieldOf("gallery_v2", false)
                                    .forGetter(GrandOverworldCaverns::galleryV2))
                    .apply(instance, GrandOverworldCaverns::new));
    private static final KeyDispatchDataCodec<GrandOverworldCaverns> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    /**
     * E.g. original 0.5, tiny 0.1 and strength 0.5 give min(0.5, -1.2) = -1.2; a positive tiny is
     * ignored.
     */
    static double carve(double original, double tiny, double strength) {
        // Densities at or below 0.24 are left untouched by both small caves and the network.
        if (original <= 0.24) {
            return original;
        }
        // Small caves and the large-cave strength can only lower the density, never raise it.
        double chosen = original;
        if (tiny < 0.0) {
            chosen = Math.min(chosen, tiny);
        }
        if (strength > 0.0) {
            chosen = Math.min(chosen, -2.4 * strength);
        }
        return chosen;
    }

    /** Profiles the evaluation only when the sampler is enabled. */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // With the sampler off there is no timing cost; otherwise the finally block records the
        // time even when evaluation throws.
        if (!DensityPerfSampler.ENABLED) {
            return galleryV2 ? computeExpanded(context) : computeUnprofiled(context);
        }
        long start = DensityPerfSampler.begin(DensityPerfSampler.Stage.OVERWORLD_CAVE);
        try {
            return galleryV2 ? computeExpanded(context) : computeUnprofiled(context);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.OVERWORLD_CAVE, start);
        }
    }

    /**
     * Samples the base density, handles entrances, then uses the column mask to decide whether the
     * network needs sampling at a warped point, and finally applies small caves.
     */
    private double computeUnprofiled(DensityFunction.FunctionContext context) {
        double original = base.compute(context);
        int y = context.blockY();
        // Points outside the network's height range, or already air, are returned unchanged.
        if (y < GrandOverworldCaveNetwork.MIN_Y
                || y > GrandOverworldCaveNetwork.MAX_Y
                || original <= 0.0) {
            return original;
        }
        // Entrances are only sampled from y = 110 upward.
        double entrance = y >= 110
                ? GrandOverworldCaveNetwork.entranceStrength(context.blockX(), y, context.blockZ())
                : 0.0;
        // At or below the threshold only cave entrances may carve.
        if (original <= 0.24) {
            // E.g. original 0.2 and entrance 0.5 give min(0.2, -1.0) = -1.0.
            return entrance > 0.0 ? Math.min(original, -2.0 * entrance) : original;
        }
        int blockX = context.blockX();
        int blockZ = context.blockZ();
        // Above 1702 the mask lookup is skipped and treated as empty.
        long columnMask = y > 1702
                ? 0L
                : GrandOverworldCaveNetwork.componentMaskForColumn(blockX, blockZ);
        if (columnMask == 0L) {
            double chosen = carve(original, smallCaves.compute(context), 0.0);
            return Math.min(chosen, entrance > 0.0 ? -2.0 * entrance : original);
        } else {
            // The warp is clamped to [-1, 1], so the warped point stays within 6, 2 and 5 blocks
            // of the block, the margins the column masks allow for.
            double shift = Math.max(-1.0, Math.min(1.0, warp.compute(context)));
            double strength = GrandOverworldCaveNetwork.strengthFromColumnWithMask(
                    blockX,
                    blockZ,
                    blockX + shift * 6.0,
                    y + shift * 2.0,
                    blockZ - shift * 5.0,
                    columnMask);
            double giantVoid = strength > 0.0 ? -2.4 * strength : original;
            // When the network void is already at or below the small-cave field's minimum, small
            // caves cannot lower it further, so smallCaves.compute is skipped.
            double chosen = strength > 0.0 && giantVoid <= smallCaves.minValue()
                    ? giantVoid
                    : carve(original, smallCaves.compute(context), strength);
            // Without an entrance this min is with original, which leaves chosen unchanged because
            // chosen never exceeds original.
            return Math.min(chosen, entrance > 0.0 ? -2.0 * entrance : original);
        }
    }

    /** Like computeUnprofiled, but also carves the V2 gallery components. */
    private double computeExpanded(DensityFunction.FunctionContext context) {
        double original = base.compute(context);
        int y = context.blockY();
        if (y < GrandOverworldCaveNetwork.MIN_Y
                || y > GrandOverworldCaveNetwork.MAX_Y
                || original <= 0.0) {
            return original;
        }
        int x = context.blockX();
        int z = context.blockZ();
        double entrance = y >= 110
                ? GrandOverworldCaveNetwork.entranceStrength(x, y, z)
                : 0.0;

        if (original <= 0.24) {
            return entrance > 0.0 ? Math.min(original, -2.0 * entrance) : original;
        }

        long mask = y > 1702
                ? 0L
                : GrandOverworldCaveNetwork.componentMaskForColumn(x, z);
        // The V2 mask is only computed within two blocks of the V2 band; outside it 0 makes
        // mayTouchColumn return false.
        int extraMask = y >= GrandOverworldCaveDesignV2.MIN_EXTRA_Y - 2
                && y <= GrandOverworldCaveDesignV2.MAX_EXTRA_Y + 2
                ? GrandOverworldCaveDesignV2.componentMaskForColumn(x, z)
                : 0;
        boolean extra = GrandOverworldCaveDesignV2.mayTouchColumn(x, y, z, extraMask);
        // Neither the network nor the V2 galleries can reach this point, so only small caves and
        // entrances apply.
        if (mask == 0L && !extra) {
            double chosen = carve(original, smallCaves.compute(context), 0.0);
            return Math.min(chosen, entrance > 0.0 ? -2.0 * entrance : original);
        }

        double shift = Math.max(-1.0, Math.min(1.0, warp.compute(context)));
        double wx = x + shift * 6.0;
        double wy = y + shift * 2.0;
        double wz = z - shift * 5.0;
        // Both sources share one warped point; each is skipped when its own prefilter ruled it
        // out.
        double existing = mask != 0L
                ? GrandOverworldCaveNetwork.strengthFromColumnWithMask(x, z, wx, wy, wz, mask)
                : 0.0;
        double addition = extra
                ? GrandOverworldCaveDesignV2.strengthFromColumn(x, z, wx, wy, wz, extraMask)
                : 0.0;
        // The stronger of the network and the V2 galleries decides the void.
        double strength = Math.max(existing, addition);
        double giantVoid = strength > 0.0 ? -2.4 * strength : original;
        double chosen = strength > 0.0 && giantVoid <= smallCaves.minValue()
                ? giantVoid
                : carve(original, smallCaves.compute(context), strength);
        return Math.min(chosen, entrance > 0.0 ? -2.0 * entrance : original);
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // Rebuilds with mapped children and keeps the galleryV2 flag, so visitors do not switch
        // paths.
        return visitor.apply(new GrandOverworldCaverns(
                base.mapAll(visitor),
                warp.mapAll(visitor),
                smallCaves.mapAll(visitor),
                galleryV2));
    }

    @Override
    public double minValue() {
        // Carving can push values to -2.4 times a strength, so -3.0 is kept as a floor next to the
        // children's minimums.
        return Math.min(-3.0, Math.min(base.minValue(), smallCaves.minValue()));
    }

    @Override
    public double maxValue() {
        // No path returns more than the base density, so its maximum bounds this function.
        return base.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
