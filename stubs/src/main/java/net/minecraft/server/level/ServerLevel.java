// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (host API); not RealScale code.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A server dimension. Stand-in: built from its generator and random state, with the build height
 * of the generator's noise range; biomes come from the generator's biome source.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerChunkCache chunkSource;
    private final ServerLevelData serverLevelData;
    private final long seed;

    /** {@code randomState} may be null, for a world whose biome source needs no climate sampler. */
    public ServerLevel(RegistryAccess registryAccess, ServerLevelData levelData, ResourceKey<Level> dimension,
                       ChunkGenerator generator, RandomState randomState, long seed) {
        super(dimension, registryAccess, false, generator.getMinY(), generator.getGenDepth());
        this.chunkSource = new ServerChunkCache(generator, randomState);
        this.serverLevelData = levelData;
        this.seed = seed;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public ServerLevelData getLevelData() { return serverLevelData; }

    @Override
    public long getSeed() { return seed; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        RandomState randomState = chunkSource.randomState();
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ,
                randomState == null ? null : randomState.sampler());
    }
}
