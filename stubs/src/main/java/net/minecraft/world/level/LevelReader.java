// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelReader (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to blocks, heightmaps, biomes and light. */
public interface LevelReader extends BlockGetter {
    /** The first y above the column's highest block that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    /** The biome at the quart that holds {@code pos}. */
    default Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    int getSeaLevel();

    /** Sky light less {@code amount}; the stand-in has no block light. */
    int getRawBrightness(BlockPos pos, int amount);

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
