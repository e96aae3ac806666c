/*
 * Defines a callback that appends surface proxies to a caller-supplied list, and a context holding
 * the seed, layout, density function, biome source and climate sampler it may query. Height and
 * biome queries first call checkCurrent, which throws CancellationException once the supplier
 * reports false, so stale collection work is abandoned.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

@FunctionalInterface
public interface SurfaceFeatureProxyProvider {
  void collect(Context context, List<VisibleSurfaceProxy> output);

  record Context(long worldSeed,
                 GeometryClipmapLayout.Layout layout,
                 DensityFunction terrainDensity,
                 BiomeSource biomeSource,
                 Climate.Sampler climateSampler,
                 BooleanSupplier stillCurrent) {
    public Context(long worldSeed,
                   GeometryClipmapLayout.Layout layout,
                   DensityFunction terrainDensity,
                   BiomeSource biomeSource,
                   Climate.Sampler climateSampler) {
      // With no supplier given, the context never reports itself stale.
      this(worldSeed, layout, terrainDensity, biomeSource, climateSampler, () -> true);
    }

    public void checkCurrent() {
      if (!stillCurrent.getAsBoolean()) {
        throw new CancellationException();
      }
    }

    public float surfaceHeight(int blockX, int blockZ) {
      checkCurrent();
      // The density function is sampled once per column at Y 63, and its value is used directly as
      // the height signal.
      double signal = terrainDensity.compute(new DensityFunction.SinglePointContext(
          blockX, (int) Math.round(NaturalAutomateHeightMapping.SEA_LEVEL), blockZ));
      // The result is clamped to [-64, 2032]; for example, a signal of 20 gives 2623, which
      // becomes 2032.
      return (float) Math.max(-64.0, Math.min(2032.0, NaturalAutomateHeightMapping.surfaceY(signal)));
    }

    public Holder<Biome> biomeAt(int blockX, int blockY, int blockZ) {
      checkCurrent();
      // Block coordinates are converted to quart (4-block) coordinates, the grid the biome source
      // samples.
      return biomeSource.getNoiseBiome(QuartPos.fromBlock(blockX), QuartPos.fromBlock(blockY),
          QuartPos.fromBlock(blockZ), climateSampler);
    }

    public String biomePathAt(int blockX, int blockY, int blockZ) {
      // A biome without a registry key gives an empty path.
      return biomeAt(blockX, blockY, blockZ).unwrapKey()
          .map(key -> key.location().getPath())
          .orElse("");
    }
  }
}
