// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The noise generator. A block is the settings' default block where the router's final density is
 * positive, else the default fluid below sea level, else air (no aquifers, caves or surface rules).
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }

    @Override
    public int getMinY() { return settings.value().noiseSettings().minY(); }

    @Override
    public int getGenDepth() { return settings.value().noiseSettings().height(); }

    private BlockState stateAt(int x, int y, int z, RandomState randomState) {
        NoiseGeneratorSettings s = settings.value();
        // Density is sampled at this exact block through a SinglePointContext, whereas Minecraft's
        // generator fills chunks from a NoiseChunk that interpolates density between noise cell
        // corners, so results can differ inside a cell.
        if (randomState.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) return s.defaultBlock();
        return y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        int min = Math.max(getMinY(), level.getMinBuildHeight());
        for (int y = Math.min(getMinY() + getGenDepth(), level.getMaxBuildHeight()) - 1; y >= min; y--) {
            if (type.isOpaque().test(stateAt(x, y, z, randomState))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int min = Math.max(getMinY(), level.getMinBuildHeight());
        BlockState[] column = new BlockState[Math.min(getMinY() + getGenDepth(), level.getMaxBuildHeight()) - min];
        for (int i = 0; i < column.length; i++) column[i] = stateAt(x, min + i, z, randomState);
        return new NoiseColumn(min, column);
    }
}
