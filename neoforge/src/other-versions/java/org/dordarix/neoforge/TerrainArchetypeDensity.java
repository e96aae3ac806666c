/*
 * Exposes the archetype morphology as a world-generation density function. Each sample evaluates
 * the base density, gates on the continents value and reads the selector only when needed. It then
 * hands these, with the block column, to a TerrainArchetypeMath built from the same parameters.
 * The map codec reads and writes every parameter with range limits, and the constructor throws for
 * any family outside the six listed, including when the codec builds an instance. mapAll rebuilds
 * the function around mapped children, which also creates a fresh morphology with empty caches.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class TerrainArchetypeDensity implements DensityFunction.SimpleFunction {
    private final DensityFunction base;
    private final DensityFunction continents;
    private final DensityFunction selector;
    private final String family;
    /**
     * Precomputed from the family so the per-sample path tests booleans instead of comparing
     * strings.
     */
    private final boolean alpineFamily;
    private final boolean selectorFreeFamily;
    private final double macroGain;
    private final double mesoGain;
    private final double microGain;
    private final double reliefGain;
    private final double ridgeSharpness;
    private final double cliffIndex;
    private final double valleyIndex;
    private final double ridgeIndex;
    private final double anisotropyGain;
    private final double duneAxisRadians;
    private final double dominantWavelengthM;
    private final TerrainArchetypeMath morphology;

    public TerrainArchetypeDensity(DensityFunction base, DensityFunction continents,
                                   DensityFunction selector, String family, double macroGain,
                                   double mesoGain, double microGain, double reliefGain,
                                   double ridgeSharpness, double cliffIndex, double valleyIndex,
                                   double ridgeIndex, double anisotropyGain, double duneAxisRadians,
                                   double dominantWavelengthM) {
        // natural_automate is not accepted here, so this class always drives a single family
        // through the five-argument compute.
        if (!isSupportedFamily(family)) {
            throw new IllegalArgumentException("Unsupported terrain archetype family: " + family);
        }
        this.base = base;
        this.continents = continents;
        this.selector = selector;
        this.family = family;
        this.alpineFamily = "alpine".equals(family);
        this.selectorFreeFamily = "glacial".equals(family) || "volcanic".equals(family);
        this.macroGain = macroGain;
        this.mesoGain = mesoGain;
        this.microGain = microGain;
        this.reliefGain = reliefGain;
        this.ridgeSharpness = ridgeSharpness;
        this.cliffIndex = cliffIndex;
        this.valleyIndex = valleyIndex;
        this.ridgeIndex = ridgeIndex;
        this.anisotropyGain = anisotropyGain;
        this.duneAxisRadians = duneAxisRadians;
        this.dominantWavelengthM = dominantWavelengthM;
        this.morphology = new TerrainArchetypeMath(family, macroGain, mesoGain, microGain,
                reliefGain, ridgeSharpness, cliffIndex, valleyIndex, ridgeIndex,
                anisotropyGain, duneAxisRadians, dominantWavelengthM);
    }

    private static boolean isSupportedFamily(String value) {
        return "alpine".equals(value)
                || "canyon".equals(value)
                || "glacial".equals(value)
                || "volcanic".equals(value)
                || "karst".equals(value)
                || "dune".equals(value);
    }

    public DensityFunction base() { return base; }
    public DensityFunction continents() { return continents; }
    public DensityFunction selector() { return selector; }
    public String family() { return family; }
    public double macroGain() { return macroGain; }
    public double mesoGain() { return mesoGain; }
    public double microGain() { return microGain; }
    public double reliefGain() { return reliefGain; }
    public double ridgeSharpness() { return ridgeSharpness; }
    public double cliffIndex() { return cliffIndex; }
    public double valleyIndex() { return valleyIndex; }
    public double ridgeIndex() { return ridgeIndex; }
    public double anisotropyGain() { return anisotropyGain; }
    public double duneAxisRadians() { return duneAxisRadians; }
    public double dominantWavelengthM() { return dominantWavelengthM; }

    /**
     * Values outside a declared range fail decoding before the constructor runs; the getters serve
     * as forGetter targets so encoding writes back the same values.
     */
    public static final MapCodec<TerrainArchetypeDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(TerrainArchetypeDensity::base),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(TerrainArchetypeDensity::continents),
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("selector").forGetter(TerrainArchetypeDensity::selector),
                    Codec.STRING.fieldOf("family").forGetter(TerrainArchetypeDensity::family),
                    Codec.doubleRange(0.0, 1.0).fieldOf("macro_gain").forGetter(TerrainArchetypeDensity::macroGain),
                    Codec.doubleRange(0.0, 1.0).fieldOf("meso_gain").forGetter(TerrainArchetypeDensity::mesoGain),
                    Codec.doubleRange(0.0, 1.0).fieldOf("micro_gain").forGetter(TerrainArchetypeDensity::microGain),
                    Codec.doubleRange(0.1, 1.0).fieldOf("relief_gain").forGetter(TerrainArchetypeDensity::reliefGain),
                    Codec.doubleRange(0.0, 1.0).fieldOf("ridge_sharpness").forGetter(TerrainArchetypeDensity::ridgeSharpness),
                    Codec.doubleRange(0.0, 1.0).fieldOf("cliff_index").forGetter(TerrainArchetypeDensity::cliffIndex),
                    Codec.doubleRange(0.0, 1.0).fieldOf("valley_index").forGetter(TerrainArchetypeDensity::valleyIndex),
                    Codec.doubleRange(0.0, 1.0).fieldOf("ridge_index").forGetter(TerrainArchetypeDensity::ridgeIndex),
                    Codec.doubleRange(0.5, 2.0).fieldOf("anisotropy_gain").forGetter(TerrainArchetypeDensity::anisotropyGain),
                    Codec.doubleRange(-Math.PI, Math.PI).fieldOf("dune_axis_radians").forGetter(TerrainArchetypeDensity::duneAxisRadians),
                    Codec.doubleRange(1.0, 1_000_000.0).fieldOf("dominant_wavelength_m").forGetter(TerrainArchetypeDensity::dominantWavelengthM)
            ).apply(i, TerrainArchetypeDensity::new));

    private static final KeyDispatchDataCodec<TerrainArchetypeDensity> DISPATCH =
            KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext ctx) {
        // With profiling off the call skips the timer entirely; the finally block records the
        // stage even when sampling throws.
        if (!DensityPerfSampler.ENABLED) return computeUnprofiled(ctx);
        long started = DensityPerfSampler.begin(DensityPerfSampler.Stage.TERRAIN_ARCHETYPE);
        try {
            return computeUnprofiled(ctx);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.TERRAIN_ARCHETYPE, started);
        }
    }

    private double computeUnprofiled(FunctionContext ctx) {
        double original = base.compute(ctx);

        // Alpine relief only applies above the highland threshold, so lower
        // terrain returns early without sampling the continents function.
        if (alpineFamily && original <= 0.65) return original;
        double continent = continents.compute(ctx);
        // Matches the lower edge of the land gate in TerrainArchetypeMath, where the result would
        // be original anyway, so ocean columns never sample the selector.
        if (continent <= -0.10) return original;

        // Glacial/volcanic shapes do not use the selector, so it is not sampled.
        double signal = selectorFreeFamily ? 0.0 : selector.compute(ctx);
        // Block coordinates arrive as whole-number doubles, so repeated samples of one column hit
        // the same cache entries.
        return morphology.compute(original, continent, signal, ctx.blockX(), ctx.blockZ());
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Builds a new instance even when the children are unchanged, so the result carries its
        // own morphology and empty caches.
        return visitor.apply(new TerrainArchetypeDensity(
                base.mapAll(visitor), continents.mapAll(visitor), selector.mapAll(visitor),
                family, macroGain, mesoGain, microGain, reliefGain, ridgeSharpness,
                cliffIndex, valleyIndex, ridgeIndex, anisotropyGain, duneAxisRadians,
                dominantWavelengthM));
    }

    /**
     * Under the codec ranges and the clamped selector no family shifts the density by as much as
     * 0.5 (karst reaches at most 0.48), so widening by 1.0 contains every result.
     */
    @Override public double minValue() { return base.minValue() - 1.0; }
    @Override public double maxValue() { return base.maxValue() + 1.0; }
    @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DISPATCH; }
}
