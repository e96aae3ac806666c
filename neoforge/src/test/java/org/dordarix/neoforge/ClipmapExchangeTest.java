/*
 * Runs the clipmap exchange end to end in one JVM. join builds the client world and a server whose
 * player is placed in a level with the given noise settings. In that level every noise-router
 * entry but the depth is a zero function. join then switches the client's clipmap on. tickUntil
 * alternates client and server ticks until a condition holds or sixty seconds pass, and the
 * client's tiles and server status are read from private static fields. forgetSetting deletes the
 * clipmap setting file after all tests have run.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.dordarix.neoforge.client.clipmap.ClipmapHeightQuantizer;
import org.dordarix.neoforge.client.clipmap.ClipmapSnapshotAssembler;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapClient;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The whole clipmap exchange: client request, server sampling, tiles over the registered payloads, client snapshot. */
class ClipmapExchangeTest {
    /**
     * JSON for the mod's radial latitude temperature density function centred on 0, 0; the first
     * test parses it with the density codec and uses it as the router's depth entry.
     */
    static final String DEPTH = "{\"type\":\"realscale:radial_latitude_temperature\",\"base\":0.3,"
            + "\"center_x\":0,\"center_z\":0,\"pole_distance\":2048,\"strength\":1.0}";

    @AfterAll
    static void forgetSetting() throws Exception {
        Files.deleteIfExists(Path.of("config", "realscale-geometry-clipmap.json"));
    }

    /** The client in an overworld, joined to a new server whose level has these noise settings, one biome and depth. */
    static MinecraftServer join(String settings, String biome, DensityFunction depth) {
        Minecraft client = ClientWorld.enter();
        DensityFunction zero = new Worlds.Shape(c -> 0);
        // The depth is the ninth router argument; every other entry is the zero shape.
        RandomState state = new RandomState(new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, depth, zero, zero,
                zero, zero, zero, zero), null);
        MinecraftServer server = new MinecraftServer();
        // The server player reuses the client player's UUID, so both sides name the same player.
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server, Worlds.level(Worlds.generator(settings,
                Worlds.source(Worlds.fixed(biome))), Level.OVERWORLD, state), new GameProfile(client.player.getUUID(), "Tester")));
        // Toggles only when the clipmap is off, so it ends up on whatever its previous state was.
        if (!GeometryClipmapClient.isEnabled()) GeometryClipmapClient.toggleEnabled();
        return server;
    }

    static void tickUntil(MinecraftServer server, BooleanSupplier done) throws InterruptedException {
        // The deadline is 60,000,000,000 ns, sixty seconds, with a 2 ms sleep between rounds. The
        // condition is tested before each round, so no tick runs if it already holds.
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean(); Thread.sleep(2)) {
            assertTrue(System.nanoTime() < end, "timed out");
            Minecraft.getInstance().tick();
            server.tickServer(() -> true);
        }
    }

    @SuppressWarnings("unchecked")
    static ClipmapSnapshotAssembler<ClipmapHeightTilePayload> snapshot() throws ReflectiveOperationException {
        // The cast is unchecked because reflection returns the TILES field as Object.
        return (ClipmapSnapshotAssembler<ClipmapHeightTilePayload>) ClientWorld.getStatic(GeometryClipmapClient.class, "TILES");
    }

    @Test
    void naturalAutomateWorldStreamsSixLevelsOfItsOwnDepth() throws Exception {
        LoadedMod.ensureLoaded();
        DensityFunction depth = DensityFunction.HOLDER_HELPER_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(DEPTH)).getOrThrow();
        MinecraftServer server = join("realscale:natural_automate", "plains", depth);
        ClipmapSnapshotAssembler<ClipmapHeightTilePayload> tiles = snapshot();
        // Waits until all six levels are active.
        tickUntil(server, () -> tiles.activeTiles().size() == 6);

        assertEquals(0L, tiles.activeKey().centerX());
        Set<Long> seen = new HashSet<>();
        for (int level = 0; level < 6; level++) {
            ClipmapHeightTilePayload tile = tiles.activeTiles().get(level);
            // Each level doubles the spacing: with a base of 4, levels 0 to 5 are 4, 8, 16, 32, 64
            // and 128 blocks.
            assertEquals(tiles.activeKey().baseSpacing() << level, tile.cellSpacingBlocks());
            short[] heights = tile.heights();
            // A tile of n cells has n + 1 vertices per side, stored row-major with z as the row,
            // so vertex (x, z) sits at index z * side + x.
            int side = tile.gridCells() + 1;
            // The outer rows and columns lie outside every hole.
            for (int k = 0; k < side; k += 8) {
                for (int[] v : new int[][] {{k, 0}, {0, k}, {k, side - 1}, {side - 1, k}}) {
                    long x = tile.originX() + (long) v[0] * tile.cellSpacingBlocks();
                    long z = tile.originZ() + (long) v[1] * tile.cellSpacingBlocks();
                    // The expected height is 63 plus 128 times the depth sampled at y 63, clamped
                    // to -64..2032 before the comparison.
                    double expected = 63 + 128 * depth.compute(new DensityFunction.SinglePointContext((int) x, 63, (int) z));
                    // & 0xFFFF turns the signed short back into its 0..65535 code before decoding.
                    double got = ClipmapHeightQuantizer.decode(heights[v[1] * side + v[0]] & 0xFFFF, tile.minHeight(), tile.maxHeight());
                    assertEquals(Math.clamp(expected, -64, 2032), got, 0.05, "level " + level + " at " + x + ", " + z);
                    seen.add(Math.round(got));
                }
            }
        }
        // More than twenty distinct rounded heights shows the tiles follow the varying density and
        // are not flat.
        assertTrue(seen.size() > 20, "heights vary with the density: " + seen.size());
    }

    @Test
    void otherNoiseSettingsAnswerUnsupportedWithoutTiles() throws Exception {
        LoadedMod.ensureLoaded();
        MinecraftServer server = join("minecraft:overworld", "plains", new Worlds.Shape(c -> 0.5));
        tickUntil(server, () -> {
            try {
                // Supplier lambdas cannot throw checked exceptions, so a reflection failure is
                // rethrown as AssertionError.
                return (int) ClientWorld.getStatic(GeometryClipmapClient.class, "serverStatus") == 1;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Twenty more rounds give any stray tiles time to arrive before asserting that none did.
        for (int i = 0; i < 20; i++) {
            Minecraft.getInstance().tick();
            server.tickServer(() -> true);
        }
        assertTrue(snapshot().activeTiles().isEmpty());
        assertEquals(0, snapshot().pendingLevelCount());
    }
}
