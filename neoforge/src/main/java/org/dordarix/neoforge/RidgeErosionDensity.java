/*
 * Blends a base density with ridge and erosion signals into one density function, with two bounded
 * gains, and is read and written through a map codec. The vanilla compute entry wraps the function
 * context in a RealScaleDensityContext and delegates to the overload that takes it. That overload
 * asks the context for the three child values and passes them, with both gains, to
 * GeoMath.ridgeErosion.
 */
package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

public record RidgeErosionDensity(
    DensityFunction base,
    DensityFunction ridgeSignal,
    DensityFunction erosionSignal,
    double ridgeGain,
    double erosionGain)
    implements DensityFunction.SimpleFunction {
  /**
   * Gains outside [0, 0.32] and [0, 0.24] fail decoding rather than being clamped.
   */
  public static final MapCodec<RidgeErosionDensity> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          instance ->
              instance
                  .group(
                      DensityFunction.HOLDER_HELPER_CODEC
                          .fieldOf("base")
                          .forGetter(RidgeErosionDensity::base),
                      DensityFunction.HOLDER_HELPER_CODEC
                          .fieldOf("ridge_signal")
                          .forGetter(RidgeErosionDensity::ridgeSignal),
                      DensityFunction.HOLDER_HELPER_CODEC
                          .fieldOf("erosion_signal")
                          .forGetter(RidgeErosionDensity::erosionSignal),
                      Codec.doubleRange(0.0, 0.32)
                          .fieldOf("ridge_gain")
                          .forGetter(RidgeErosionDensity::ridgeGain),
                      Codec.doubleRange(0.0, 0.24)
                          .fieldOf("erosion_gain")
                          .forGetter(RidgeErosionDensity::erosionGain))
                  .apply(instance, RidgeErosionDensity::new));
  /**
   * Wraps MAP_CODEC once; codec() returns this single shared instance for every record.
   */
  private static final KeyDispatchDataCodec<RidgeErosionDensity> DISPATCH =
      KeyDispatchDataCodec.of(MAP_CODEC);

  /**
   * The argument order is base, ridge signal, erosion signal, then ridge gain and erosion gain,
   * the same order as the record components.
   */
  public double compute(RealScaleDensityContext ctx) {
    return GeoMath.ridgeErosion(
        ctx.compute(base),
        ctx.compute(ridgeSignal),
        ctx.compute(erosionSignal),
        ridgeGain,
        erosionGain);
  }

  @Override
  public double compute(DensityFunction.FunctionContext context) {
    // A new wrapper is built on every call, then evaluation goes through the overload above.
    return compute(new RealScaleDensityContext(context));
  }

  /**
   * No bound is claimed for the combined value, so unbounded min and max are reported.
   */
  public double minValue() {
    return Double.NEGATIVE_INFINITY;
  }

  public double maxValue() {
    return Double.POSITIVE_INFINITY;
  }

  /**
   * Only the child functions are mapped. Both gains carry over unchanged.
   */
  public DensityFunction mapAll(DensityFunction.Visitor visitor) {
    // Each child is mapped before the visitor runs on the rebuilt node, so the visitor sees this
    // node last, after its children are replaced.
    return visitor.apply(new RidgeErosionDensity(
        base.mapAll(visitor),
        ridgeSignal.mapAll(visitor),
        erosionSignal.mapAll(visitor),
        ridgeGain,
        erosionGain));
  }

  public KeyDispatchDataCodec<? extends DensityFunction> codec() {
    return DISPATCH;
  }
}
