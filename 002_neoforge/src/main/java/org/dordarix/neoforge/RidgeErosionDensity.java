package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record RidgeErosionDensity(
    DensityFunction base,
    DensityFunction ridgeSignal,
    DensityFunction erosionSignal,
    double ridgeGain,
    double erosionGain)
    implements DensityFunction {
  /**
   * Gains outside [0, 0.32] and [0, 0.24] fail decoding rather than being clamped.
   */
  public static final MapCodec<RidgeErosionDensity> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          instance ->
              instance
                  .group(
                      DensityFunction.CODEC
                          .fieldOf("base")
                          .forGetter(RidgeErosionDensity::base),
                      DensityFunction.CODEC
                          .fieldOf("ridge_signal")
                          .forGetter(RidgeErosionDensity::ridgeSignal),
                      DensityFunction.CODEC
                          .fieldOf("erosion_signal")
                          .forGetter(RidgeErosionDensity::erosionSignal),
                      Codec.doubleRange(0.0, 0.32)
                          .fieldOf("ridge_gain")
                          .forGetter(RidgeErosionDensity::ridgeGain),
                      Codec.doubleRange(0.0, 0.24)
                          .fieldOf("erosion_gain")
                          .forGetter(RidgeErosionDensity::erosionGain))
                  .apply(instance, RidgeErosionDensity::new));

  public double compute(RealScaleDensityContext ctx) {
    return GeoMath.ridgeErosion(
        ctx.compute(base),
        ctx.compute(ridgeSignal),
        ctx.compute(erosionSignal),
        ridgeGain,
        erosionGain);
  }

  @Override
  public DensitySampler compileSampler(DensityFunction.CompileContext context) {
    // Lists the same three children that compute evaluates. Any new input must be added in both
    // places.
    return RealScaleDensitySamplerSupport.compile(
        context,
        new DensityFunction[] {base, ridgeSignal, erosionSignal},
        this::compute);
  }

  /**
   * No bound is claimed for the combined value, so the infinite interval is reported.
   */
  public Interval range() {
    return Interval.INFINITE;
  }

  public int domainAxes() {
    return 7;
  }

  /**
   * Only the child functions are rewritten. Both gains carry over unchanged.
   */
  public DensityFunction rewriteChildren(DfRewriteRule rule) {
    return new RidgeErosionDensity(
        rule.rewrite(base),
        rule.rewrite(ridgeSignal),
        rule.rewrite(erosionSignal),
        ridgeGain,
        erosionGain);
  }

  public MapCodec<? extends DensityFunction> codec() {
    return MAP_CODEC;
  }
}
