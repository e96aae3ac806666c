package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Reshapes high terrain around deterministic mountain sites into basins or plateaus.
 * Columns below the relief threshold, outside a site or rejected by the inland gate keep the
 * original density. A ThreadLocal site cache avoids re-running the site classifier for
 * repeated samples in the same grid cell.
 */
public final class MountainReliefDensity implements DensityFunction.SimpleFunction {
    private final DensityFunction base, continents, selector;
    private final double basinDepth, plateauRise;
    /**
     * Per-thread site cache keyed by grid cell, so sampling threads never share site state.
     */
    private final ThreadLocal<MountainReliefSiteCache> current = ThreadLocal.withInitial(MountainReliefSiteCache::new);

    public MountainReliefDensity(DensityFunction base, DensityFunction continents,
                                 DensityFunction selector, double basinDepth, double plateauRise) {
        this.base = base; this.continents = continents; this.selector = selector;
        this.basinDepth = basinDepth; this.plateauRise = plateauRise;
    }
    public DensityFunction base() { return base; }
    public DensityFunction continents() { return continents; }
    public DensityFunction selector() { return selector; }
    public double basinDepth() { return basinDepth; }
    public double plateauRise() { return plateauRise; }

    public static final MapCodec<MountainReliefDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(MountainReliefDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(MountainReliefDensity::continents),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("selector").forGetter(MountainReliefDensity::selector),
            Codec.doubleRange(0.0, 1.90).fieldOf("basin_depth").forGetter(MountainReliefDensity::basinDepth),
            Codec.doubleRange(0.0, 1.30).fieldOf("plateau_rise").forGetter(MountainReliefDensity::plateauRise)
    ).apply(i, MountainReliefDensity::new));
    private static final KeyDispatchDataCodec<MountainReliefDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    private MountainReliefSiteCache.Site site(DensityFunction.FunctionContext ctx) {
        // Uses the same 2048-block site grid as MountainBasinTemperatureDensity.
        int gx = Math.floorDiv(ctx.blockX(), MountainReliefMath.CELL);
        int gz = Math.floorDiv(ctx.blockZ(), MountainReliefMath.CELL);
        return current.get().get(gx, gz);
    }

    private void classify(MountainReliefSiteCache.Site site) {
        if (site.classified) return;
        DensityFunction.SinglePointContext anchor = new DensityFunction.SinglePointContext(
                Math.toIntExact((long) site.centerX), 0, Math.toIntExact((long) site.centerZ));
        double regionalSignal = selector.compute(anchor);
        site.kind = MountainReliefMath.kind(site.hash, regionalSignal);
        // Only types 2 and 3 carry a plateau anchor height.
        site.anchorHeight = site.kind == MountainReliefMath.PLATEAU
                || site.kind == MountainReliefMath.MESA
                ? MountainReliefMath.plateauLevel(site.hash, regionalSignal) : 0.0;
        site.classified = true;
    }

    @Override public double compute(DensityFunction.FunctionContext ctx) {
        // The profiled path runs only when sampling is enabled. finally records the time even if
        // compute throws.
        if (!DensityPerfSampler.ENABLED) return computeUnprofiled(ctx);
        long started = DensityPerfSampler.begin(DensityPerfSampler.Stage.MOUNTAIN_RELIEF);
        try { return computeUnprofiled(ctx); }
        finally { DensityPerfSampler.finish(DensityPerfSampler.Stage.MOUNTAIN_RELIEF, started); }
    }

    private double computeUnprofiled(DensityFunction.FunctionContext ctx) {
        double original = base.compute(ctx);
        if (original <= 0.65) return original; // too low for any relief change

        MountainReliefSiteCache.Site s = site(ctx);
        double dx = ctx.blockX() - s.centerX, dz = ctx.blockZ() - s.centerZ;
        // Cheap distance reject before the selector and continent samples.
        if (s.definitelyOutside(dx, dz)) return original;

        classify(s);
        // Type 0 sites leave terrain unchanged.
        if (s.kind == MountainReliefMath.NONE) return original;
        // A second, type-dependent reject that becomes possible only once the site is classified.
        if (MountainReliefMath.definitelyOutsideActiveRelief(s.kind, dx, dz, s.radius)) return original;
        double continent = continents.compute(ctx);
        // The gate uses this column's original density as its height input.
        double gate = MountainReliefMath.inlandUplandGate(continent, original);
        if (gate <= 0.0) return original;
        double radiusFraction = Math.hypot(dx, dz) / s.radius;
        return MountainReliefMath.reliefWithGate(original, s.anchorHeight, continent, s.kind,
                radiusFraction, basinDepth, plateauRise, gate);
    }

    /**
     * The rebuilt function starts with an empty site cache.
     */
    @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new MountainReliefDensity(base.mapAll(visitor), continents.mapAll(visitor),
                selector.mapAll(visitor), basinDepth, plateauRise));
    }
    /**
     * Assumes relief lowers density by at most basinDepth. It raises it by less than 3.0: a mesa
     * or plateau pulls only columns within 3.0 (2.4) of its level up to it, and a basin rim adds at
     * most 0.15*basinDepth, below 0.3.
     */
    @Override public double minValue() { return base.minValue() - basinDepth; }
    @Override public double maxValue() { return base.maxValue() + 3.0; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
