// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** A noise generator's settings. Stand-in: the height range, blocks, router and sea level only. */
public final class NoiseGeneratorSettings {
    private final NoiseSettings noiseSettings;
    private final BlockState defaultBlock;
    private final BlockState defaultFluid;
    private final int seaLevel;

    public NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                  NoiseRouter noiseRouter, int seaLevel) {
        this.noiseSettings = noiseSettings;
        this.defaultBlock = defaultBlock;
        this.defaultFluid = defaultFluid;
        this.seaLevel = seaLevel;
    }

    public NoiseSettings noiseSettings() { return noiseSettings; }

    public BlockState defaultBlock() { return defaultBlock; }

    public BlockState defaultFluid() { return defaultFluid; }

    public int seaLevel() { return seaLevel; }
}
