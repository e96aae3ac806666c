/*
 * Calls FastInitialSpawnMixin's private static spawn handler through reflection, the way the mixin
 * would call it, against a stub chunk generator whose heights come from a per-column function.
 * Each run hands the handler a level-data stub that stores any spawn it sets in the spawn field,
 * and returns whether the callback was cancelled. One test checks which spawn a sky-ocean world
 * gets. The other checks that a bonus chest, a debug world, the nether or a plain fixed biome
 * source leaves the callback uncancelled and sets no spawn.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.ServerLevelData;
import org.dordarix.neoforge.mixin.FastInitialSpawnMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** FastInitialSpawnMixin's HEAD handler on MinecraftServer.setInitialSpawn, called as the mixin would. */
class FastInitialSpawnTest {
    /** Heights the test's generator gives a column: motion blocking, ocean floor, world surface. */
    private record Column(int motion, int floor, int surface) {}

    /**
     * Default column: surface and motion blocking at sea level 63 with the floor at 40, so 23
     * blocks of water.
     */
    private static final Column SEA = new Column(63, 40, 63);
    /**
     * Decodes a SkyOceanBiomeSource that wraps a fixed ocean biome, so the handler sees the
     * sky-ocean source type; getOrThrow fails class setup if the codec rejects the JSON.
     */
    private static final BiomeSource SKY_OCEAN = SkyOceanBiomeSource.CODEC.decode(RegistryOps.create(JsonOps.INSTANCE, RegistryDataLoader.load()),
            JsonParser.parseString("{\"source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:ocean\"}}").getAsJsonObject()).getOrThrow();

    /**
     * Written only by the level-data stub in run; it stays null when the handler sets no spawn,
     * which otherWorldsKeepVanillasSearch asserts.
     */
    private BlockPos spawn;

    /** Runs the handler for a new world (climate spawn chunk 0,0) and tells whether it cancelled vanilla's search. */
    private boolean run(BiomeSource biomes, ResourceKey<Level> dimension, Function<BlockPos, Column> columns, boolean bonusChest, boolean debug)
            throws ReflectiveOperationException {
        // Sea level 63 and a world from y -64 with 384 layers; only the heightmap is answered per
        // column.
        ChunkGenerator generator = new ChunkGenerator(biomes) {
            @Override
            public int getSeaLevel() { return 63; }

            @Override
            public int getMinY() { return -64; }

            @Override
            public int getGenDepth() { return 384; }

            @Override
            public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
                // The lookup key always has y 0, so the tests' maps must use y 0 keys such as (4,
                // 0, 4).
                Column c = columns.apply(new BlockPos(x, 0, z));
                // MOTION_BLOCKING and OCEAN_FLOOR get their own heights; any other type falls back
                // to the surface height.
                return type == Heightmap.Types.MOTION_BLOCKING ? c.motion() : type == Heightmap.Types.OCEAN_FLOOR ? c.floor() : c.surface();
            }

            @Override
            public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) { return null; }
        };
        RandomState random = new RandomState(null, new Climate.Sampler(null, null, null, null, null, null, List.of()));
        // Keeps the position and drops the angle.
        ServerLevelData data = (pos, angle) -> spawn = pos;
        // Cancellable, so a cancel by the handler shows up in isCancelled.
        CallbackInfo ci = new CallbackInfo("setInitialSpawn", true);
        Method handler = FastInitialSpawnMixin.class.getDeclaredMethod("realscale$fastInitialSpawn",
                ServerLevel.class, ServerLevelData.class, boolean.class, boolean.class, CallbackInfo.class);
        handler.setAccessible(true);
        // The null receiver works only because the handler is static.
        handler.invoke(null, new ServerLevel(null, data, dimension, generator, random, 1L), data, bonusChest, debug, ci);
        return ci.isCancelled();
    }

    @Test
    void skyOceanSpawnsOnTheHighestDryColumn() throws ReflectiveOperationException {
        // Two dry columns, 70 high at (4, 4) and 80 high at (12, 12); the higher one wins, at its
        // own height.
        Map<BlockPos, Column> land = Map.of(new BlockPos(4, 0, 4), new Column(70, 70, 70), new BlockPos(12, 0, 12), new Column(80, 80, 80));
        assertTrue(run(SKY_OCEAN, Level.OVERWORLD, p -> land.getOrDefault(p, SEA), false, false));
        assertEquals(new BlockPos(12, 80, 12), spawn);
        // Every column is under water, and (4, 12) has the shallowest floor, 45 against 40
        // elsewhere, so the spawn is there at surface height 63.
        Map<BlockPos, Column> deeper = Map.of(new BlockPos(4, 0, 12), new Column(63, 45, 63));
        assertTrue(run(SKY_OCEAN, Level.OVERWORLD, p -> deeper.getOrDefault(p, SEA), false, false));
        assertEquals(new BlockPos(4, 63, 12), spawn, "all under water: the shallowest sea floor");
        // Every height lies below sea level, down at the world floor, so the fallback is (8, 64,
        // 8).
        assertTrue(run(SKY_OCEAN, Level.OVERWORLD, p -> new Column(-63, -64, -64), false, false));
        assertEquals(new BlockPos(8, 64, 8), spawn, "no column to stand on: sea level + 1 at the chunk's centre");
    }

    @Test
    void otherWorldsKeepVanillasSearch() throws ReflectiveOperationException {
        // Each case changes one input from the cancelling case in
        // skyOceanSpawnsOnTheHighestDryColumn, and each must leave the search uncancelled.
        assertFalse(run(SKY_OCEAN, Level.OVERWORLD, p -> SEA, true, false), "bonus chest");
        assertFalse(run(SKY_OCEAN, Level.OVERWORLD, p -> SEA, false, true), "debug world");
        assertFalse(run(SKY_OCEAN, Level.NETHER, p -> SEA, false, false));
        assertFalse(run(new FixedBiomeSource(null), Level.OVERWORLD, p -> SEA, false, false));
        assertNull(spawn);
    }
}
