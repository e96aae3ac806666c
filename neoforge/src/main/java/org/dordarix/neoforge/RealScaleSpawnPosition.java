/*
 * Replaces the initial overworld spawn when the level uses a noise-based generator whose settings
 * key is in the realscale namespace. onCreateSpawnPosition resolves that key, gets a Profile from
 * RealScaleSpawnMath and asks findBestSpawn for a spot. findBestSpawn samples candidate columns
 * straight from the generator and filters them through isHeightAllowed and isSafeSurface. It then
 * picks the lowest score against a seed-derived target height. A height map is shared within one
 * search, so a repeated column is sampled once. If nothing qualifies, the event is left untouched.
 */
package org.dordarix.neoforge;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

public final class RealScaleSpawnPosition {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long SAMPLE_SALT = 0x52534c535041574eL;
    private static final int SLOPE_SAMPLE_STEP = 8;
    /**
     * This equals the upper bound Profile enforces, so the loop limit never cuts a valid profile
     * short.
     */
    private static final int MAX_CANDIDATES = 40;

    private RealScaleSpawnPosition() {
    }

    public static void onCreateSpawnPosition(LevelEvent.CreateSpawnPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !Level.OVERWORLD.equals(level.dimension())
                || !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
            return;
        }

        Holder<NoiseGeneratorSettings> settingsHolder = generator.generatorSettings();
        // Uses the holder's own key when it is bound by key; otherwise it looks the settings value
        // up in the registry to recover its id.
        ResourceLocation settingsId = settingsHolder.unwrapKey()
                .map(key -> key.location())
                .orElseGet(() -> level.registryAccess().registryOrThrow(Registries.NOISE_SETTINGS)
                        .getResourceKey(settingsHolder.value())
                        .map(key -> key.location())
                        .orElse(null));
        if (settingsId == null) {
            LOGGER.warn("RealScale spawn selection skipped: noise-settings registry key was unavailable");
            return;
        }
        // Worlds on any other generator settings keep their default spawn.
        if (!"realscale".equals(settingsId.getNamespace())) {
            return;
        }

        RealScaleSpawnMath.Profile profile = RealScaleSpawnMath.profileFor(settingsId.getPath());
        RandomState randomState = level.getChunkSource().randomState();
        SpawnChoice best = findBestSpawn(level, generator, randomState, profile);
        if (best == null) {
            LOGGER.warn("RealScale found no safe initial spawn candidate within {} blocks; keeping vanilla selection",
                    profile.searchRadius());
            return;
        }

        // Cancelling stops the default placement from replacing the position just set. The spawn
        // angle is fixed at 0.
        event.getSettings().setSpawn(best.position(), 0.0F);
        event.setCanceled(true);
        LOGGER.info("RealScale selected initial spawn x={} y={} z={} targetY={} relief={} settings={}",
                best.position().getX(), best.position().getY(), best.position().getZ(),
                best.targetY(), best.relief(), settingsId);
    }

    private static SpawnChoice findBestSpawn(ServerLevel level, NoiseBasedChunkGenerator generator,
                                              RandomState randomState, RealScaleSpawnMath.Profile profile) {
        // Seeded from the world seed alone, so the same seed always visits the same candidate
        // points.
        RandomSource random = RandomSource.create(
                RealScaleSpawnMath.mix64(level.getSeed() ^ SAMPLE_SALT));
        Map<Long, Integer> heights = new HashMap<>();
        List<Candidate> candidates = new ArrayList<>(profile.candidateCount());
        int minimumY = generator.getMinY();
        int maximumY = minimumY + generator.getGenDepth();

        for (int i = 0; i < Math.min(profile.candidateCount(), MAX_CANDIDATES); i++) {
            int x;
            int z;
            // The origin is always the first candidate, so a safe, flat origin competes with the
            // random points.
            if (i == 0) {
                x = 0;
                z = 0;
            } else {
                // Uniform point inside the search disc
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Taking the square root of a uniform value spreads points evenly by area; a plain
                // uniform radius would crowd them near the centre.
                double radius = Math.sqrt(random.nextDouble()) * profile.searchRadius();
                x = (int) Math.round(Math.cos(angle) * radius);
                z = (int) Math.round(Math.sin(angle) * radius);
            }

            int surfaceY = heightAt(generator, level, randomState, x, z, heights);
            // Rejected columns are not replaced, so fewer than candidateCount candidates may
            // survive.
            if (!RealScaleSpawnMath.isHeightAllowed(surfaceY, minimumY, maximumY)
                    || !isSafeSurface(generator, level, randomState, x, z, surfaceY)) {
                continue;
            }

            // Relief is the spread of the centre and its four neighbours 8 blocks away. For
            // example, heights 70, 68, 73, 71 and 70 give 5.
            int west = heightAt(generator, level, randomState, x - SLOPE_SAMPLE_STEP, z, heights);
            int east = heightAt(generator, level, randomState, x + SLOPE_SAMPLE_STEP, z, heights);
            int north = heightAt(generator, level, randomState, x, z - SLOPE_SAMPLE_STEP, heights);
            int south = heightAt(generator, level, randomState, x, z + SLOPE_SAMPLE_STEP, heights);
            int minimum = Math.min(surfaceY, Math.min(Math.min(west, east), Math.min(north, south)));
            int maximum = Math.max(surfaceY, Math.max(Math.max(west, east), Math.max(north, south)));
            int relief = maximum - minimum;
            int distanceSquared = x * x + z * z;
            candidates.add(new Candidate(x, z, surfaceY, relief, distanceSquared));
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // The target is a quantile of the accepted candidates' own heights, so it always equals
        // one of them.
        int[] sampledHeights = candidates.stream().mapToInt(Candidate::surfaceY).toArray();
        int targetY = RealScaleSpawnMath.targetHeight(level.getSeed(), profile, sampledHeights);
        Candidate best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Candidate candidate : candidates) {
            double score = RealScaleSpawnMath.score(candidate.surfaceY(), targetY,
                    candidate.relief(), candidate.distanceSquared());
            // Strict less-than keeps the earlier candidate on a tie, so the origin wins any tie it
            // is part of.
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best == null) {
            return null;
        }
        BlockPos position = BlockPos.containing(best.x() + 0.5, best.surfaceY(), best.z() + 0.5);
        return new SpawnChoice(position, targetY, best.relief());
    }

    private static int heightAt(ChunkGenerator generator, ServerLevel level, RandomState randomState,
                                int x, int z, Map<Long, Integer> cache) {
        // Pack x into the high and z into the low 32 bits
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        Integer cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // The caller treats this value as the feet level, checking the block below it as ground.
        int height = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                level, randomState);
        cache.put(key, height);
        return height;
    }

    private static boolean isSafeSurface(NoiseBasedChunkGenerator generator, ServerLevel level,
                                         RandomState randomState, int x, int z, int surfaceY) {
        NoiseColumn column = generator.getBaseColumn(x, z, level, randomState);
        BlockState ground = column.getBlock(surfaceY - 1);
        BlockState feet = column.getBlock(surfaceY);
        BlockState head = column.getBlock(surfaceY + 1);
        // Requires solid, dry ground plus feet and head blocks that are air and hold no fluid.
        if (!ground.blocksMotion() || !ground.getFluidState().isEmpty()
                || !feet.isAir() || !head.isAir()
                || !feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty()) {
            return false;
        }
        // Biomes are looked up on a 4-block grid, taken at the ground block's height. floorDiv
        // rounds negative coordinates down rather than toward zero.
        Holder<Biome> biome =
                generator.getBiomeSource().getNoiseBiome(Math.floorDiv(x, 4),
                        Math.floorDiv(surfaceY - 1, 4), Math.floorDiv(z, 4),
                        randomState.sampler());
        String biomePath = biome.unwrapKey().map(key -> key.location().getPath()).orElse("");
        // Any biome path ending in "ocean" or "river", such as deep_ocean, is refused. A biome
        // without a key yields an empty path and passes.
        return !biomePath.endsWith("ocean") && !biomePath.endsWith("river");
    }

    private record Candidate(int x, int z, int surfaceY, int relief, int distanceSquared) {
    }

    private record SpawnChoice(BlockPos position, int targetY, int relief) {
    }
}
