/*
 * Converts a finite height signal to a surface Y by scaling it by 128 and adding sea level 63.
 */
package org.dordarix.neoforge.client.clipmap;

/**
 * Maps an abstract height signal to a surface Y around sea level.
 */
public final class NaturalAutomateHeightMapping {
  public static final double SEA_LEVEL = 63.0;
  public static final double HEIGHT_SIGNAL_SCALE = 128.0;

  private NaturalAutomateHeightMapping() {
  }

  public static double surfaceY(double heightSignal) {
    if (!Double.isFinite(heightSignal)) {
      throw new IllegalArgumentException("heightSignal must be finite");
    }
    // For example, a signal of 0.5 gives 63 + 64 = 127, and any negative signal lands below sea
    // level, so isOcean holds.
    return SEA_LEVEL + HEIGHT_SIGNAL_SCALE * heightSignal;
  }

  public static boolean isOcean(double heightSignal) {
    return surfaceY(heightSignal) < SEA_LEVEL;
  }
}
