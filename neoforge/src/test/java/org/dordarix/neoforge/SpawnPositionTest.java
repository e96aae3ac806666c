/*
 * Tests the spawn choice for new worlds and the math behind it. createWorld builds a ServerLevel
 * from generator settings, one fixed biome and a terrain density function, passes a setter that
 * records the chosen spawn into the spawn field, and posts the CreateSpawnPosition event. A
 * cancelled event means a listener picked the spawn itself. The last test calls RealScaleSpawnMath
 * directly.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.Worlds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.ToDoubleFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.junit.jupiter.api.Test;

class SpawnPositionTest {
    /**
     * Set only by the level's spawn setter and reset to null at each createWorld, so it reflects
     * only the latest world.
     */
    private BlockPos spawn;

    /** Posts the game's spawn event for a new world of this terrain; true when a listener cancelled it. */
    private boolean createWorld(String settings, String biome, ResourceKey<Level> dimension,
                                ToDoubleFunction<DensityFunction.FunctionContext> terrain) {
        LoadedMod.ensureLoaded();
        spawn = null;
        NoiseBasedChunkGenerator generator = generator(settings, source(fixed(biome)));
        // The lambda is what the level calls to set its spawn, and it writes the position into the
        // test's field.
        ServerLevel level = new ServerLevel(REGISTRIES, (pos, angle) -> spawn = pos, dimension, generator,
                randomState(new Shape(terrain)), 4242L);
        return NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(level, level.getLevelData())).isCanceled();
    }

    @Test
    void realScaleOverworldsGetALowReliefSpawn() {
        // Density 70 - y is positive below y 70, so the ground is flat at every column and the
        // origin wins with y 70.
        assertTrue(createWorld("realscale:natural_test", "plains", Level.OVERWORLD, c -> 70 - c.blockY()));
        assertEquals(new BlockPos(0, 70, 0), spawn, "flat land: the origin scores best");
        // Inside |x| < 4 and |z| < 4 the ground rises to 110, a steep spike that the scoring
        // should avoid.
        assertTrue(createWorld("realscale:alpine_test", "plains", Level.OVERWORLD,
                c -> (Math.abs(c.blockX()) < 4 && Math.abs(c.blockZ()) < 4 ? 110 : 70) - c.blockY()));
        assertEquals(70, spawn.getY(), "the steep spike at the origin loses");
        // x² + z² is nonzero, so the spawn left the origin column.
        assertNotEquals(0, spawn.getX() * spawn.getX() + spawn.getZ() * spawn.getZ());
    }

    @Test
    void otherWorldsAndUnsafeTerrainKeepTheVanillaSpawn() {
        // Vanilla overworld settings and the Nether dimension are left to vanilla: the event is
        // not cancelled.
        assertFalse(createWorld("minecraft:overworld", "plains", Level.OVERWORLD, c -> 70 - c.blockY()));
        assertFalse(createWorld("realscale:natural_test", "plains", Level.NETHER, c -> 70 - c.blockY()));
        // Ground at 40 lies below sea level everywhere, so no candidate is safe;
        // ClientWorld.printed captures the printed output so the fallback message can be checked.
        String log = ClientWorld.printed(true, () -> assertFalse(createWorld("realscale:natural_test", "plains", Level.OVERWORLD,
                c -> 40 - c.blockY()), "sea everywhere"));
        assertTrue(log.contains("RealScale found no safe initial spawn candidate within 2048 blocks; keeping vanilla selection"), log);
        // A river biome is also refused, and spawn stays null because the setter was never called.
        assertFalse(createWorld("realscale:natural_test", "river", Level.OVERWORLD, c -> 70 - c.blockY()));
        assertNull(spawn);
    }

    @Test
    void spawnMathPicksProfilesQuantilesAndScores() {
        assertEquals(new RealScaleSpawnMath.Profile(180, 300, 2048, 40), RealScaleSpawnMath.profileFor("realscale:alpine_canyon"));
        assertEquals(1536, RealScaleSpawnMath.profileFor("grand_canyon").searchRadius());
        assertEquals(2560, RealScaleSpawnMath.profileFor("realscale:usgs_big_sur").searchRadius());
        assertEquals(new RealScaleSpawnMath.Profile(320, 420, 2048, 32), RealScaleSpawnMath.profileFor(null));
        RealScaleSpawnMath.Profile profile = RealScaleSpawnMath.profileFor("karst");
        // The quantile comes from seed 99 and the profile and must land between 300 and 420
        // permille.
        int q = RealScaleSpawnMath.targetQuantilePermille(99L, profile);
        assertTrue(q >= 300 && q <= 420);
        int[] heights = {90, 60, 80, 70, 100, 50, 65, 75, 85, 95, 55};
        // The expected value is the sorted copy's entry at round(q / 1000 × 10). For example, q
        // 350 gives round(3.5) = 4, which is 70.
        assertEquals(new int[]{50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100}[(int) Math.round(q / 1000.0 * 10)],
                RealScaleSpawnMath.targetHeight(99L, profile, heights));
        // targetHeight must sort a copy; the caller's array keeps 90 first.
        assertEquals(90, heights[0], "the caller's order is kept");
        // The expected score is 3 × 4 + 4 × 2 + 2.0 = 22 for heights 74 and 70 with 2 and 10000.
        assertEquals(3 * 4 + 4 * 2 + 2.0, RealScaleSpawnMath.score(74, 70, 2, 10000), 1e-9);
        // With bounds -64 and 320, -62 is allowed but -63 and 319 are not, so positions at or next
        // to either limit are refused.
        assertTrue(RealScaleSpawnMath.isHeightAllowed(-62, -64, 320) && !RealScaleSpawnMath.isHeightAllowed(-63, -64, 320)
                && !RealScaleSpawnMath.isHeightAllowed(319, -64, 320));
        // A profile whose first bound exceeds its second is rejected, as is an empty height array.
        assertThrows(IllegalArgumentException.class, () -> new RealScaleSpawnMath.Profile(500, 400, 2048, 32));
        assertThrows(IllegalArgumentException.class, () -> RealScaleSpawnMath.targetHeight(1L, profile, new int[0]));
    }
}
