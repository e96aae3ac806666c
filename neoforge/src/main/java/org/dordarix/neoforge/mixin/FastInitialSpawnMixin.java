/*
 * Replaces the stock initial overworld spawn search with a quick probe of nine columns when the
 * overworld generator's biome source is a SkyOceanBiomeSource. The climate sampler's spawn target
 * picks a chunk. realscale$sampleSpawnColumn then ranks columns using the generator's base heights
 * rather than loaded chunks. The result is stored as the world spawn, timings go to standard
 * error, and the callback is cancelled so the stock search never runs.
 */
package org.dordarix.neoforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.ServerLevelData;

import org.dordarix.neoforge.SkyOceanBiomeSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MinecraftServer.class, remap = false)
public abstract class FastInitialSpawnMixin {
    /**
     * Block offsets inside the spawn chunk: the centre (8, 8) first, then eight points four blocks
     * in. Ties go to the earlier entry, so the centre wins when floors are equal.
     */
    @Unique
    private static final int[][] REALSCALE$SPAWN_OFFSETS = {
        {8, 8}, {4, 4}, {12, 4}, {4, 12}, {12, 12}, {8, 4}, {8, 12}, {4, 8}, {12, 8}
    };

    @Inject(method = "setInitialSpawn", at = @At("HEAD"), cancellable = true, remap = false)
    private static void realscale$fastInitialSpawn(
        ServerLevel level,
        ServerLevelData levelData,
        boolean bonusChest,
        boolean debugWorld,
        CallbackInfo ci
    ) {
        // Debug worlds, bonus-chest worlds and other dimensions return without cancelling, so the
        // stock logic still handles them.
        if (debugWorld || bonusChest || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }

        ServerChunkCache chunks = level.getChunkSource();
        ChunkGenerator generator = chunks.getGenerator();
        if (!(generator.getBiomeSource() instanceof SkyOceanBiomeSource)) {
            return;
        }

        RandomState randomState = chunks.randomState();
        long climateStart = System.nanoTime();
        // The climate target only chooses which chunk to probe; its own Y is not used.
        BlockPos climateTarget = randomState.sampler().findSpawnPosition();
        long climateNanos = System.nanoTime() - climateStart;
        ChunkPos spawnChunk = new ChunkPos(climateTarget);
        long heightStart = System.nanoTime();
        BlockPos spawn = realscale$sampleSpawnColumn(level, generator, randomState, spawnChunk);
        long heightNanos = System.nanoTime() - heightStart;
        levelData.setSpawn(spawn, 0.0F);
        System.err.println(
            "REALSCALE_FAST_INITIAL_SPAWN x=" + spawn.getX()
                + " y=" + spawn.getY()
                + " z=" + spawn.getZ()
                + " climateChunk=" + spawnChunk.x + "," + spawnChunk.z
                + " sampledColumns=" + REALSCALE$SPAWN_OFFSETS.length
                + " climate_ms=" + (climateNanos / 1_000_000.0)
                + " height_ms=" + (heightNanos / 1_000_000.0)
                + " total_ms=" + ((climateNanos + heightNanos) / 1_000_000.0)
        );
        // Cancelling at HEAD skips the whole stock method, including its chunk-based search.
        ci.cancel();
    }

    /**
     * Any in-range column can become the fallback, but only uncovered ones can become dry
     * candidates. The highest dry floor wins, then the highest fallback floor, then the chunk
     * centre. The returned Y is the MOTION_BLOCKING height, not the floor.
     */
    @Unique
    private static BlockPos realscale$sampleSpawnColumn(
        ServerLevel level,
        ChunkGenerator generator,
        RandomState randomState,
        ChunkPos chunk
    ) {
        BlockPos bestDry = null;
        int bestDryFloor = Integer.MIN_VALUE;
        BlockPos bestFallback = null;
        int bestFallbackFloor = Integer.MIN_VALUE;
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        for (int[] offset : REALSCALE$SPAWN_OFFSETS) {
            int x = chunk.getMinBlockX() + offset[0];
            int z = chunk.getMinBlockZ() + offset[1];
            int motion = generator.getBaseHeight(
                x,
                z,
                Heightmap.Types.MOTION_BLOCKING,
                level,
                randomState
            );
            // Columns whose top lies within one block of either build limit are dropped before any
            // ranking.
            if (motion <= minY + 1 || motion >= maxY - 1) {
                continue;
            }
            int floor = generator.getBaseHeight(
                x,
                z,
                Heightmap.Types.OCEAN_FLOOR,
                level,
                randomState
            );
            BlockPos candidate = new BlockPos(x, motion, z);
            // The fallback keeps the highest floor of any in-range column, covered or not.
            if (floor > bestFallbackFloor) {
                bestFallbackFloor = floor;
                bestFallback = candidate;
            }
            // MOTION_BLOCKING counts fluids and OCEAN_FLOOR does not, so a top above the floor
            // means something lies over it. Example: motion 70, floor 62 and surface 70 gives
            // surface <= motion and surface > floor, so the column is skipped as covered.
            if (motion > floor) {
                int surface = generator.getBaseHeight(
                    x,
                    z,
                    Heightmap.Types.WORLD_SURFACE,
                    level,
                    randomState
                );
                if (surface <= motion && surface > floor) {
                    continue;
                }
            }
            if (floor > bestDryFloor) {
                bestDryFloor = floor;
                bestDry = candidate;
            }
        }
        if (bestDry != null) {
            return bestDry;
        }
        if (bestFallback != null) {
            return bestFallback;
        }
        int x = chunk.getMinBlockX() + 8;
        int z = chunk.getMinBlockZ() + 8;
        // Used only when every column was out of range. It places the spawn one block above sea
        // level, clamped into [minY + 1, maxY - 2]; with sea level 63 this gives Y 64.
        int y = Math.max(minY + 1, Math.min(maxY - 2, level.getSeaLevel() + 1));
        return new BlockPos(x, y, z);
    }
}
