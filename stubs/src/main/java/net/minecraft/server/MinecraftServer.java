// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer (host API); not RealScale code.
package net.minecraft.server;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The server: its players, its main-thread task queue and its tick. Stand-in: built directly and
 * ticked by the caller, who plays the server thread.
 */
public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public PlayerList getPlayerList() { return playerList; }

    /** Queues the task for the server thread, which runs it before its next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Runs the queued tasks, then one tick, posting ServerTickEvent.Post at its end. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /**
     * Picks a new world's spawn: a debug world's at y 80; else NeoForge's CreateSpawnPosition (a
     * listener that cancels it has set the spawn); else the climate's spawn chunk, at its surface.
     */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest, boolean debug) {
        if (debug) {
            levelData.setSpawn(BlockPos.ZERO.above(80), 0.0F);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(level, levelData)).isCanceled()) return;
        ServerChunkCache chunks = level.getChunkSource();
        ChunkPos chunk = new ChunkPos(chunks.randomState().sampler().findSpawnPosition());
        int x = chunk.getMinBlockX() + 8;
        int z = chunk.getMinBlockZ() + 8;
        levelData.setSpawn(new BlockPos(x, chunks.getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE, level, chunks.randomState()), z), 0.0F);
    }
}
