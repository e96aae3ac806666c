/*
 * Reshapes a base terrain density according to one of seven named families, and only where
 * continentalness is above -0.1. The constructor checks the family, sets two family flags and
 * builds a TerrainArchetypeMath helper from the same family and gains. compute samples the base
 * first and may return it early. Otherwise it samples continents, the selector and, for
 * "natural_automate" only, the region selector, temperature and humidity, then passes these values
 * and the block X/Z to the helper. MAP_CODEC writes the optional region selector, temperature and
 * humidity as one "environment" object. That object is left out when all three are at their
 * defaults, and mapAll rebuilds the node so the defaults stay recognisable.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class TerrainArchetypeDensity implements DensityFunction.SimpleFunction {
    private final DensityFunction base;
    private final DensityFunction continents;
    private final DensityFunction selector;
    private final DensityFunction regionSelector;
    private final DensityFunction temperature;
    private final DensityFunction humidity;
    private final String family;
    /**
     * True only for "alpine". For that family, computeUnprofiled returns the base value unchanged
     * wherever it is at or below 0.65, without sampling anything else.
     */
    private final boolean alpineFamily;
    /**
     * True for "glacial" and "volcanic". For these families the selector is never sampled, and a
     * signal of 0.0 is passed to the helper instead.
     */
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
    /**
     * Built once per instance from the scalar parameters only, so it holds no density inputs. It
     * receives already-sampled values on every compute call.
     */
    private final TerrainArchetypeMath morphology;

    /**
     * Passes null temperature and humidity, so both reach the helper as 0.0. It also passes a null
     * region selector, which falls back to the selector in the full constructor.
     */
    public TerrainArchetypeDensity(
            DensityFunction base,
            DensityFunction continents,
            DensityFunction selector,
            DensityFunction regionSelector,
            String family,
            double macroGain,
            double mesoGain,
            double microGain,
            double reliefGain,
            double ridgeSharpness,
            double cliffIndex,
            double valleyIndex,
            double ridgeIndex,
            double anisotropyGain,
            double duneAxisRadians,
            double dominantWavelengthM
    ) {
        this(
                base,
                continents,
                selector,
                regionSelector,
                family,
                macroGain,
                mesoGain,
                microGain,
                reliefGain,
                ridgeSharpness,
                cliffIndex,
                valleyIndex,
                ridgeIndex,
                anisotropyGain,
                duneAxisRadians,
                dominantWavelengthM,
                null,
                null
        );
    }

    public TerrainArchetypeDensity(
            DensityFunction base,
            DensityFunction continents,
            DensityFunction selector,
            DensityFunction regionSelector,
            String family,
            double macroGain,
            double mesoGain,
            double microGain,
            double reliefGain,
            double ridgeSharpness,
            double cliffIndex,
            double valleyIndex,
            double ridgeIndex,
            double anisotropyGain,
            double duneAxisRadians,
            double dominantWavelengthM,
            DensityFunction temperature,
            DensityFunction humidity
    ) {
        // The family is checked before any field is set. fromCodec also calls this constructor, so
        // an unknown "family" string in data, such as a misspelled name, throws from within
        // decoding rather than later during sampling.
        if (!isSupportedFamily(family)) {
            throw new IllegalArgumentException("Unsupported terrain archetype family: " + family);
        }
        this.base = base;
        this.continents = continents;
        this.selector = selector;
        // A null region selector becomes the very same object as the selector. environmentInputs
        // and mapAll detect this default with ==, so a region selector that is equal in value but
        // a separate instance still counts as explicit and is written out.
        this.regionSelector = regionSelector == null ? selector : regionSelector;
        this.temperature = temperature;
        this.humidity = humidity;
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
        this.morphology = new TerrainArchetypeMath(
                family,
                macroGain,
                mesoGain,
                microGain,
                reliefGain,
                ridgeSharpness,
                cliffIndex,
                valleyIndex,
                ridgeIndex,
                anisotropyGain,
                duneAxisRadians,
                dominantWavelengthM
        );
    }

    /**
     * Exact, case-sensitive match against seven names. A null value gives false because equals is
     * called on the literal, so the constructor rejects it.
     */
    private static boolean isSupportedFamily(String value) {
        return "alpine".equals(value)
                || "canyon".equals(value)
                || "glacial".equals(value)
                || "volcanic".equals(value)
                || "karst".equals(value)
                || "dune".equals(value)
                || "natural_automate".equals(value);
    }

    public DensityFunction base() {
        return this.base;
    }

    public DensityFunction continents() {
        return this.continents;
    }

    public DensityFunction selector() {
        return this.selector;
    }

    public DensityFunction regionSelector() {
        return this.regionSelector;
    }

    public String family() {
        return this.family;
    }

    public double macroGain() {
        return this.macroGain;
    }

    public double mesoGain() {
        return this.mesoGain;
    }

    public double microGain() {
        return this.microGain;
    }

    public double reliefGain() {
        return this.reliefGain;
    }

    public double ridgeSharpness() {
        return this.ridgeSharpness;
    }

    public double cliffIndex() {
        return this.cliffIndex;
    }

    public double valleyIndex() {
        return this.valleyIndex;
    }

    public double ridgeIndex() {
        return this.ridgeIndex;
    }

    public double anisotropyGain() {
        return this.anisotropyGain;
    }

    public double duneAxisRadians() {
        return this.duneAxisRadians;
    }

    public double dominantWavelengthM() {
        return this.dominantWavelengthM;
    }

    /**
     * Groups the three optional inputs so that they encode as one optional "environment" object.
     * Each of its fields is optional too: an absent field decodes to null, and a null value
     * encodes as an absent field.
     */
    private record EnvironmentInputs(
            DensityFunction regionSelector,
            DensityFunction temperature,
            DensityFunction humidity
    ) {
        private static final Codec<EnvironmentInputs> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                DensityFunction.HOLDER_HELPER_CODEC.optionalFieldOf("region_selector").forGetter(
                        input -> Optional.ofNullable(input.regionSelector)
                ),
                DensityFunction.HOLDER_HELPER_CODEC.optionalFieldOf("temperature").forGetter(
                        input -> Optional.ofNullable(input.temperature)
                ),
                DensityFunction.HOLDER_HELPER_CODEC.optionalFieldOf("humidity").forGetter(
                        input -> Optional.ofNullable(input.humidity)
                )
        ).apply(instance, (regionSelector, temperature, humidity) -> new EnvironmentInputs(
                regionSelector.orElse(null), temperature.orElse(null), humidity.orElse(null)
        )));
    }

    /**
     * Returns empty only when all three inputs are at their defaults: the region selector is the
     * selector object itself, and temperature and humidity are null. Encoding then leaves out
     * "environment". A defaulted region selector is written as null, so decoding falls back to the
     * selector again and the shared identity survives a round trip.
     */
    private Optional<EnvironmentInputs> environmentInputs() {
        if (this.regionSelector == this.selector && this.temperature == null && this.humidity == null) {
            return Optional.empty();
        }
        return Optional.of(new EnvironmentInputs(
                this.regionSelector == this.selector ? null : this.regionSelector,
                this.temperature,
                this.humidity
        ));
    }

    /**
     * Converts the codec's Optional into the constructor's nulls. A missing "environment" gives
     * null for all three inputs, so the region selector falls back to the selector and temperature
     * and humidity read as 0.0.
     */
    private static TerrainArchetypeDensity fromCodec(
            DensityFunction base,
            DensityFunction continents,
            DensityFunction selector,
            Optional<EnvironmentInputs> environment,
            String family,
            double macroGain,
            double mesoGain,
            double microGain,
            double reliefGain,
            double ridgeSharpness,
            double cliffIndex,
            double valleyIndex,
            double ridgeIndex,
            double anisotropyGain,
            double duneAxisRadians,
            double dominantWavelengthM
    ) {
        EnvironmentInputs inputs = environment.orElse(null);
        return new TerrainArchetypeDensity(
                base,
                continents,
                selector,
                inputs == null ? null : inputs.regionSelector(),
                family,
                macroGain,
                mesoGain,
                microGain,
                reliefGain,
                ridgeSharpness,
                cliffIndex,
                valleyIndex,
                ridgeIndex,
                anisotropyGain,
                duneAxisRadians,
                dominantWavelengthM,
                inputs == null ? null : inputs.temperature(),
                inputs == null ? null : inputs.humidity()
        );
    }

    /**
     * The codec arguments must stay in the same order as the fromCodec parameters. Most gains and
     * indices must lie in [0, 1], anisotropy in [0.5, 2], the dune axis in [-π, π] and the
     * wavelength in [1, 1,000,000]. A value outside its range fails decoding, while "family"
     * accepts any string and is checked by the constructor.
     */
    public static final MapCodec<TerrainArchetypeDensity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("base").forGetter(TerrainArchetypeDensity::base),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("continents").forGetter(TerrainArchetypeDensity::continents),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("selector").forGetter(TerrainArchetypeDensity::selector),
            EnvironmentInputs.CODEC.optionalFieldOf("environment").forGetter(
                    TerrainArchetypeDensity::environmentInputs
            ),
            Codec.STRING.fieldOf("family").forGetter(TerrainArchetypeDensity::family),
            Codec.doubleRange(0.0, 1.0).fieldOf("macro_gain").forGetter(TerrainArchetypeDensity::macroGain),
            Codec.doubleRange(0.0, 1.0).fieldOf("meso_gain").forGetter(TerrainArchetypeDensity::mesoGain),
            Codec.doubleRange(0.0, 1.0).fieldOf("micro_gain").forGetter(TerrainArchetypeDensity::microGain),
            Codec.doubleRange(0.0, 1.0).fieldOf("relief_gain").forGetter(TerrainArchetypeDensity::reliefGain),
            Codec.doubleRange(0.0, 1.0).fieldOf("ridge_sharpness").forGetter(TerrainArchetypeDensity::ridgeSharpness),
            Codec.doubleRange(0.0, 1.0).fieldOf("cliff_index").forGetter(TerrainArchetypeDensity::cliffIndex),
            Codec.doubleRange(0.0, 1.0).fieldOf("valley_index").forGetter(TerrainArchetypeDensity::valleyIndex),
            Codec.doubleRange(0.0, 1.0).fieldOf("ridge_index").forGetter(TerrainArchetypeDensity::ridgeIndex),
            Codec.doubleRange(0.5, 2.0).fieldOf("anisotropy_gain").forGetter(TerrainArchetypeDensity::anisotropyGain),
            Codec.doubleRange(-Math.PI, Math.PI).fieldOf("dune_axis_radians").forGetter(
                    TerrainArchetypeDensity::duneAxisRadians
            ),
            Codec.doubleRange(1.0, 1_000_000.0).fieldOf("dominant_wavelength_m").forGetter(
                    TerrainArchetypeDensity::dominantWavelengthM
            )
    ).apply(instance, TerrainArchetypeDensity::fromCodec));

    /**
     * codec() returns this single shared instance, which wraps MAP_CODEC for density function type
     * dispatch.
     */
    private static final KeyDispatchDataCodec<TerrainArchetypeDensity>
            DISPATCH = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(DensityFunction.FunctionContext ctx) {
        // With sampling disabled, the call skips timing altogether. When it is enabled, the
        // finally block closes the stage even if the computation throws.
        if (!DensityPerfSampler.ENABLED) {
            return this.computeUnprofiled(ctx);
        }
        long started = DensityPerfSampler.begin(DensityPerfSampler.Stage.TERRAIN_ARCHETYPE);
        try {
            return this.computeUnprofiled(ctx);
        } finally {
            DensityPerfSampler.finish(DensityPerfSampler.Stage.TERRAIN_ARCHETYPE, started);
        }
    }

    private double computeUnprofiled(DensityFunction.FunctionContext ctx) {
        double original = this.base.compute(ctx);
        // Example: an alpine node whose base is 0.5 returns 0.5 and never samples continents or
        // the selector.
        if (this.alpineFamily && original <= 0.65) {
            return original;
        }
        double continent = this.continents.compute(ctx);
        // This gate applies to every family. With continents at -0.2, the base value is returned
        // unchanged whatever the family.
        if (continent <= -0.1) {
            return original;
        }
        double signal = this.selectorFreeFamily ? 0.0 : this.selector.compute(ctx);
        boolean naturalAutomate = "natural_automate".equals(this.family);
        // Only "natural_automate" samples the region selector; every other family reuses the
        // selector signal. With a defaulted region selector, both calls hit the same function, so
        // the selector is evaluated twice at the same point.
        double regionSignal = naturalAutomate ? this.regionSelector.compute(ctx) : signal;
        // Temperature and humidity read as 0.0 when they are absent or the family is not
        // "natural_automate".
        double temperatureSignal = naturalAutomate && this.temperature != null
                ? this.temperature.compute(ctx)
                : 0.0;
        double humiditySignal = naturalAutomate && this.humidity != null
                ? this.humidity.compute(ctx)
                : 0.0;
        // An extra nested timing stage applies only to "natural_automate" while sampling is
        // enabled. Both branches pass identical arguments to the helper, so the result does not
        // depend on profiling.
        if (naturalAutomate && DensityPerfSampler.ENABLED) {
            long blendStarted = DensityPerfSampler.begin(
                    DensityPerfSampler.Stage.NATURAL_AUTOMATE_BLEND
            );
            try {
                return this.morphology.compute(
                        original,
                        continent,
                        signal,
                        regionSignal,
                        temperatureSignal,
                        humiditySignal,
                        ctx.blockX(),
                        ctx.blockZ()
                );
            } finally {
                DensityPerfSampler.finish(
                        DensityPerfSampler.Stage.NATURAL_AUTOMATE_BLEND,
                        blendStarted
                );
            }
        }
        return this.morphology.compute(
                original,
                continent,
                signal,
                regionSignal,
                temperatureSignal,
                humiditySignal,
                ctx.blockX(),
                ctx.blockZ()
        );
    }

    /**
     * Children are mapped first, and the visitor is then applied to the rebuilt node.
     */
    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        DensityFunction mappedSelector = this.selector.mapAll(visitor);
        // Reusing mappedSelector keeps regionSelector == selector in the rebuilt node. The default
        // is still recognised by environmentInputs, and the shared child is visited only once.
        DensityFunction mappedRegionSelector = this.regionSelector == this.selector
                ? mappedSelector
                : this.regionSelector.mapAll(visitor);
        return visitor.apply(new TerrainArchetypeDensity(
                this.base.mapAll(visitor),
                this.continents.mapAll(visitor),
                mappedSelector,
                mappedRegionSelector,
                this.family,
                this.macroGain,
                this.mesoGain,
                this.microGain,
                this.reliefGain,
                this.ridgeSharpness,
                this.cliffIndex,
                this.valleyIndex,
                this.ridgeIndex,
                this.anisotropyGain,
                this.duneAxisRadians,
                this.dominantWavelengthM,
                this.temperature == null ? null : this.temperature.mapAll(visitor),
                this.humidity == null ? null : this.humidity.mapAll(visitor)
        ));
    }

    @Override
    public double minValue() {
        // Reports the base range widened by 1.0 each way. Example: a base spanning [-1, 1] reports
        // [-2, 2].
        return this.base.minValue() - 1.0;
    }

    @Override
    public double maxValue() {
        return this.base.maxValue() + 1.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}
