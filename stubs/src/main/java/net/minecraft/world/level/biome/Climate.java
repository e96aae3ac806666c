// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Climate (host API); not RealScale code.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

import java.util.List;

/** Climate parameters: six noise values, quantized to longs (value × 10000). */
public final class Climate {
    private Climate() {}

    public static long quantizeCoord(float coord) {
        return (long) (coord * 10000.0F);
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {}

    public record Parameter(long min, long max) {
        /** How far {@code value} lies outside the range (0 inside). */
        public long distance(long value) { return value < min ? min - value : value > max ? value - max : 0L; }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                                 Parameter depth, Parameter weirdness, long offset) {}

    /** Samples the six climate density functions at a quart position. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
                          List<ParameterPoint> spawnTarget) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(
                    QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ));
            return target((float) temperature.compute(at), (float) humidity.compute(at), (float) continentalness.compute(at),
                    (float) erosion.compute(at), (float) depth.compute(at), (float) weirdness.compute(at));
        }

        /**
         * The block (y 0) on a 256-block grid within 2048 of the origin whose climate lies nearest a
         * spawn target, with a penalty growing with the distance from the origin; the origin when
         * there is no target.
         */
        public BlockPos findSpawnPosition() {
            BlockPos best = BlockPos.ZERO;
            double bestScore = Double.MAX_VALUE;
            for (int x = -2048; spawnTarget.size() > 0 && x <= 2048; x += 256) {
                for (int z = -2048; z <= 2048; z += 256) {
                    TargetPoint at = sample(QuartPos.fromBlock(x), 0, QuartPos.fromBlock(z));
                    double score = (x * (double) x + z * (double) z) / 6.25E6;
                    score += spawnTarget.stream().mapToDouble(p -> square(p.temperature().distance(at.temperature()))
                            + square(p.humidity().distance(at.humidity())) + square(p.continentalness().distance(at.continentalness()))
                            + square(p.erosion().distance(at.erosion())) + square(p.depth().distance(at.depth()))
                            + square(p.weirdness().distance(at.weirdness())) + square(p.offset())).min().orElseThrow() / 1.0E8;
                    if (score < bestScore) {
                        bestScore = score;
                        best = new BlockPos(x, 0, z);
                    }
                }
            }
            return best;
        }

        private static double square(long value) { return (double) value * value; }
    }
}
