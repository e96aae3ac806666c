/*
 * compute starts from the base temperature and returns it early at the first failed test: zero
 * warmth, height below the fade band, outside 0.78 of the site radius, continent at or below
 * -0.10, a closed highland gate, or a site that is not a basin. Columns that pass gain warmth
 * scaled by basinCore at the radius fraction, the gate and the height fade. site keeps one grid
 * cell per thread with its centre, radius and hash, and classify samples selector at the centre
 * lazily, at most once per cached cell.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Warms the core of one subset of mountain basin sites. It reuses the same deterministic
 * site grid and selector classification as {@link MountainReliefDensity}; all other columns
 * keep the base temperature.
 */
public final class MountainBasinTemperatureDensity implements DensityFunction.SimpleFunction {
    private final DensityFunction base, heightSignal, continents, selector;
    private final double warmth;
    /**
     * Each thread remembers only its latest cell; stepping into another cell overwrites it.
     */
    private final ThreadLocal<Site> current = ThreadLocal.withInitial(Site::new);

    private static final class Site {
        /**
         * MIN_VALUE coordinates keep the first call from matching a real cell, so that call builds
         * a site.
         */
        int gx = Integer.MIN_VALUE, gz = Integer.MIN_VALUE;
        int kind;
        long hash;
        boolean classified;
        double x, z, radius;
    }

    public MountainBasinTemperatureDensity(DensityFunction base, DensityFunction heightSignal,
                                           DensityFunction continents, DensityFunction selector,
                                           double warmth) {
        this.base = base;
        this.heightSignal = heightSignal;
        this.continents = continents;
        this.selector = selector;
        this.warmth = warmth;
    }
    public DensityFunction base() { return base; }
    public DensityFunction heightSignal() { return heightSignal; }
    public DensityFunction continents() { return continents; }
    public DensityFunction selector() { return selector; }
    public double warmth() { return warmth; }

    public static final MapCodec<MountainBasinTemperatureDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(MountainBasinTemperatureDensity::base),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("height_signal")
                            .forGetter(MountainBasinTemperatureDensity::heightSignal),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents")
                            .forGetter(MountainBasinTemperatureDensity::continents),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("selector").forGetter(MountainBasinTemperatureDensity::selector),
                    Codec.doubleRange(0.0, 0.25).fieldOf("warmth").forGetter(MountainBasinTemperatureDensity::warmth)
            ).apply(i, MountainBasinTemperatureDensity::new));
    private static final KeyDispatchDataCodec<MountainBasinTemperatureDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    private Site site(DensityFunction.FunctionContext ctx) {
        int gx = Math.floorDiv(ctx.blockX(), MountainReliefMath.CELL),
                gz = Math.floorDiv(ctx.blockZ(), MountainReliefMath.CELL);
        Site s = current.get();
        if (s.gx == gx && s.gz == gz) return s;
        long h = MountainReliefMath.siteHash(gx, gz);
        // The centre is the cell origin plus 1024 plus a hashed offset; for gx=-1 that is
        // -2048+1024=-1024 plus the offset.
        s.x = gx * 2048L + 1024L
                + MountainReliefMath.centerOffsetX(h);
        s.z = gz * 2048L + 1024L
                + MountainReliefMath.centerOffsetZ(h);
        s.radius = MountainReliefMath.radius(h);
        // Resetting classified makes classify run again for the new cell.
        s.hash = h; s.kind = MountainReliefMath.NONE; s.classified = false;
        s.gx = gx; s.gz = gz;
        return s;
    }

    private void classify(Site site) {
        if (site.classified) return;
        // The selector is read at the site centre at y=0, so every column in the cell shares one
        // classification; toIntExact throws if the centre falls outside the int range.
        DensityFunction.SinglePointContext anchor = new DensityFunction.SinglePointContext(
                Math.toIntExact((long) site.x), 0, Math.toIntExact((long) site.z));
        site.kind = MountainReliefMath.kind(site.hash, selector.compute(anchor));
        site.classified = true;
    }

    @Override public double compute(DensityFunction.FunctionContext ctx) {
        double original = base.compute(ctx);
        // With zero warmth, the function returns before any other input is sampled.
        if (warmth == 0.0) return original;
        // Fade the warmth in between y=80 and y=200 so low ground and caves keep the base value.
        double exposedLand = GeoMath.smoothstep(80.0, 200.0, ctx.blockY());
        // smoothstep is zero at or below y=80, so caves and low ground return early.
        if (exposedLand <= 0.0) return original;

        Site s = site(ctx);
        double dx = ctx.blockX() - s.x, dz = ctx.blockZ() - s.z;
        // Skip the continent and height samples for columns outside the basin radius.
        double limit = s.radius * 0.780000001;
        if (dx * dx + dz * dz >= limit * limit) return original;
        double continent = continents.compute(ctx);
        if (continent <= -0.10) return original;
        // heightSignal is sampled only for columns that passed the continent test.
        double highlandGate = MountainReliefMath.inlandUplandGate(continent, heightSignal.compute(ctx));
        if (highlandGate <= 0.0) return original;
        classify(s);
        if (s.kind != MountainReliefMath.BASIN) return original; // only basin sites

        double r = Math.hypot(dx, dz) / s.radius;
        // For example, a point at distance 300 with radius 500 gives r=0.6 and continues.
        if (r >= 0.78) return original;
        return original + warmth * MountainReliefMath.basinCore(r) * highlandGate * exposedLand;
    }

    @Override public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        return visitor.apply(new MountainBasinTemperatureDensity(
                base.mapAll(visitor), heightSignal.mapAll(visitor), continents.mapAll(visitor),
                selector.mapAll(visitor), warmth));
    }
    /**
     * The codec limits warmth to 0..0.25, so the minimum is the base minimum and the maximum adds
     * at most the full warmth.
     */
    @Override public double minValue() { return base.minValue(); }
    @Override public double maxValue() { return base.maxValue() + warmth; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
