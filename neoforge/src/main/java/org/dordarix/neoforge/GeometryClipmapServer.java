/*
 * Streams terrain height tiles and surface proxies to players who request a geometry clipmap,
 * sampling the world's density router off the server thread. A request creates or resets a
 * per-player Session, and each server tick then checks the world, restarts sampling when the
 * layout centre moves, and watches for stalled work. Height sampling runs one LOD level per task
 * on a single-thread executor and posts each finished tile back to the server thread, which sends
 * it and caches it for replay. After all levels arrive, proxy sampling runs on a second
 * single-thread executor. A request epoch, a proxy generation counter and identity checks on
 * player, connection, dimension, seed and generator make stale results be dropped.
 */
package org.dordarix.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.dordarix.neoforge.client.clipmap.ClipmapHeightGrid;
import org.dordarix.neoforge.client.clipmap.ClipmapHeightQuantizer;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapLayout;
import org.dordarix.neoforge.client.clipmap.NaturalAutomateHeightMapping;
import org.dordarix.neoforge.client.clipmap.VisibleSurfaceProxy;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.dordarix.neoforge.network.ClipmapStatusPayload;
import org.dordarix.neoforge.network.ClipmapSurfaceProxyPayload;

/**
 * Server-side height-tile sampler for the experimental geometry clipmap.
 *
 * <p>Only worlds using {@code realscale:natural_automate} or {@code realscale:natural_automate_v2} are sampled;
 * other worlds are rejected. Each LOD level is sampled from the density router on a background thread and streamed
 * to the requesting player, followed by visible surface proxies.
 */
@EventBusSubscriber(modid = "realscale")
public final class GeometryClipmapServer {
    /**
     * The height range the tile payloads encode.
     */
    private static final int MIN_HEIGHT = -64;
    /**
     * Sampled heights are clamped into MIN_HEIGHT..MAX_HEIGHT before they are quantized, so a
     * computed surface at 2100 is sent as 2032 and one at -80 is sent as -64.
     */
    private static final int MAX_HEIGHT = 2032;
    /**
     * Every column's density is evaluated at this single fixed Y, and NaturalAutomateHeightMapping
     * turns that one signal into a surface height.
     */
    private static final int SAMPLE_Y = 63;

    /**
     * Number of LOD levels sampled per request; levels are indexed 0..5 from the layout, so the
     * layout must supply at least this many, and reaching this count marks the snapshot complete.
     */
    private static final int MAX_LEVELS = 6;

    /**
     * Read once when the class loads, so changing the system property later has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("realscale.experimental.geometryclipmap.debug");
    /**
     * Keyed by player UUID and read or written only from request, tick handlers and server.execute
     * callbacks; sampler-thread code never touches it directly, which is why a plain HashMap is
     * used.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Incremented once per post-tick and used as the clock for retry backoff in the request epoch.
     */
    private static long serverTickCounter;
    /**
     * One second at the normal 20 ticks per second; passed to defer after a stall, a failure or a
     * rejected submit.
     */
    private static final long RETRY_BACKOFF_TICKS = 20L;

    /**
     * A session counts as stalled once lastProgressNanos has not moved for this long.
     */
    private static final long STALL_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(90L);

    /**
     * One worker with a 32-slot queue; AbortPolicy makes execute throw RejectedExecutionException
     * when the queue is full, which the callers catch and turn into a BUSY or FAILED status.
     */
    private static final ThreadPoolExecutor SAMPLER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), new ThreadFactory() {
        @Override public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "RealScale-Clipmap-Sampler");
            // Daemon threads do not keep the JVM alive if the server shuts down with work still
            // queued.
            thread.setDaemon(true);
            return thread;
        }
    }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Kept separate from SAMPLER so slow proxy collection never delays the next height level, with
     * the same size limits and rejection behaviour.
     */
    private static final ThreadPoolExecutor PROXY_SAMPLER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), task -> { Thread thread = new Thread(task, "RealScale-Clipmap-Proxy");
                thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());

    private GeometryClipmapServer() {}
    /**
     * Requests with a near distance outside 2..64 chunks, or with a non-positive id, are ignored.
     * Only the newest request id per player is honoured. For example, with a session at id 5, id 4
     * is dropped, id 5 replays the current state, and id 6 restarts sampling.
     */
    public static void request(ServerPlayer player, int nearRenderDistanceChunks, long requestId) {
        if (nearRenderDistanceChunks < 2 || nearRenderDistanceChunks > 64 || requestId <= 0L) return;
        UUID id = player.getUUID();
        Session current = SESSIONS.get(id);
        // A different connection object means the player reconnected, so the old session and its
        // caches cannot be reused.
        if (current != null && current.connectionToken != player.connection) {
            current.invalidate();
            SESSIONS.remove(id, current);
            current = null;
        }
        if (current != null && requestId < current.requestId) return;
        if (current != null && requestId == current.requestId) {
            // A repeat of the current id with a different distance is ignored rather than
            // replayed, because the cached tiles were built for the other distance.
            if (current.nearChunks != nearRenderDistanceChunks) return;
            if (current.cachedHeightPayloads != null) sendSnapshot(player, current);
            else sendStatus(player, current, current.status, current.completedLevels, current.statusDetail);
            return;
        }
        // nearChunks is final, so the session is reused only when the distance is unchanged;
        // invalidate clears layout and caches, and the next tick samples again from scratch.
        if (current != null && current.nearChunks == nearRenderDistanceChunks) {
            current.invalidate();
            current.requestId = requestId;
        } else {
            if (current != null) current.invalidate();
            current = new Session(nearRenderDistanceChunks, requestId, player.connection);
            SESSIONS.put(id, current);
        }
        // No sampling starts here; the next tick in updatePlayer sees the cleared layout and
        // queues work.
        current.status = ClipmapStatusPayload.REQUEST_ACCEPTED;
        sendStatus(player, current, ClipmapStatusPayload.REQUEST_ACCEPTED, 0, "request accepted");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Session session : SESSIONS.values()) session.invalidate();
        SESSIONS.clear();
        // Dropping queued tasks avoids running work for a stopped server; a task already running
        // finds its epoch advanced by invalidate and exits.
        SAMPLER.getQueue().clear();
        PROXY_SAMPLER.getQueue().clear();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        serverTickCounter++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Session session = SESSIONS.get(player.getUUID());
            if (session != null) updatePlayer(server, player, session);
        }
        // Sessions of players who left are invalidated so their queued tasks are removed and any
        // running one discards its result.
        SESSIONS.entrySet().removeIf(entry -> {
            if (server.getPlayerList().getPlayer(entry.getKey()) != null) return false;
            entry.getValue().invalidate();
            return true;
        });
    }

    /**
     * Runs every tick for each player with a session, handling, in order, world checks, the stall
     * watchdog, backoff and layout changes, and then queues a new sampling pass.
     */
    private static void updatePlayer(MinecraftServer server, ServerPlayer player, Session session) {
        ServerLevel level = player.serverLevel();
        if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
            sendStatus(player, session, ClipmapStatusPayload.UNSUPPORTED_WORLD, 0,
                    "active world generator is not a NoiseBasedChunkGenerator");
            // The session is removed, so ticks stop for this player until a new request arrives.
            removeSession(player.getUUID(), session);
            return;
        }
        ResourceLocation settingsId = generator.generatorSettings().unwrapKey().map(ResourceKey::location).orElse(null);
        if (!isNaturalAutomateSettings(settingsId)) {
            sendStatus(player, session, ClipmapStatusPayload.UNSUPPORTED_WORLD, 0,
                    "active noise settings are " + settingsId
                            + "; expected realscale:natural_automate or realscale:natural_automate_v2");
            removeSession(player.getUUID(), session);
            return;
        }

        String dimension = level.dimension().location().toString();
        long seed = level.getSeed();
        // The first tick always resets, because dimensionKey starts as null; later resets happen
        // on a dimension change, a seed change or a settings change.
        if (!Objects.equals(session.dimensionKey, dimension) || session.seed != seed
                || !Objects.equals(session.settingsId, settingsId.toString())) {
            session.resetWorld(dimension, seed, settingsId);
        }

        // While sampling is in flight, only the watchdog runs and no new pass can start.
        if (session.inFlight) {
            long stalledNanos = System.nanoTime() - session.lastProgressNanos;
            boolean ringTaskQueued = session.ringTask != null && SAMPLER.getQueue().contains(session.ringTask);
            // Retry only when the ring task is stuck while running, or nothing is queued or pending for it.
            boolean samplerQuiescent = session.ringTaskRunning
                    || !ringTaskQueued && session.pendingRingCallbacks.get() == 0;
            // lastProgressNanos is 0 after invalidate or reset, which keeps the watchdog idle
            // there. For example, with the last progress 91 s ago and the ring task running, the
            // watchdog cancels and retries.
            if (session.lastProgressNanos != 0L && stalledNanos > STALL_TIMEOUT_NANOS && samplerQuiescent) {
                session.cancelTasks();
                // Advancing the epoch makes a running sample's cancel check fail and makes every
                // pending callback drop its result.
                session.requestEpoch.advance();
                session.inFlight = false;
                session.status = ClipmapStatusPayload.STALLED;
                session.completedLevels = 0;
                session.cachedHeightPayloads = null;
                session.cachedProxyPayload = null;
                session.requestEpoch.defer(serverTickCounter, RETRY_BACKOFF_TICKS);
                String detail = session.sampleActive
                        ? String.format(Locale.ROOT,
                                "sampler made no progress for 90 seconds; density sample (%d,%d) active for %.1fs; cancelling and retrying",
                                session.lastSampleX, session.lastSampleZ,
                                (System.nanoTime() - session.lastSampleStartedNanos) / 1_000_000_000.0)
                        : String.format(Locale.ROOT,
                                "sampler made no progress for 90 seconds; last density sample (%d,%d) took %.1fms; cancelling and retrying",
                                session.lastSampleX, session.lastSampleZ,
                                session.lastSampleDurationNanos / 1_000_000.0);
                sendStatus(player, session, ClipmapStatusPayload.STALLED, 0, detail);
            }
            return;
        }
        // After a stall, failure or rejection, the epoch holds back new starts until mayStart
        // passes for the current tick count.
        if (!session.requestEpoch.mayStart(serverTickCounter)) return;

        GeometryClipmapLayout planner = GeometryClipmapLayout.forRenderDistanceChunks(session.nearChunks);
        // The previous layout is passed in, and only the level-0 centre is compared afterwards to
        // decide whether to resample.
        GeometryClipmapLayout.Layout layout = planner.compute(player.getX(), player.getZ(), session.layout);
        if (session.layout != null && sameCentre(session.layout, layout)) return;
        // Every session's stored proxy task is removed from its queue and its generation bumped,
        // so proxy work running for any player stops passing its currency check.
        cancelProxyTasksForHeightSampling();

        RandomState randomState = level.getChunkSource().randomState();
        // The router's depth function is the terrain signal sampled for each column.
        DensityFunction terrainDensity = randomState.router().depth();
        // These values are captured before the closures are built, because the session fields can
        // change while tasks run on other threads.
        List<ClipmapHeightGrid> previousGrids = session.grids;
        String targetDimension = dimension;
        long targetSeed = seed;
        UUID playerId = player.getUUID();
        long requestEpoch = session.requestEpoch.current();
        long targetRequestId = session.requestId;
        session.inFlight = true;
        session.status = ClipmapStatusPayload.QUEUED;
        session.completedLevels = 0;
        session.lastProgressNanos = System.nanoTime();
        // Filled one payload per level by server-thread callbacks; a partial list is replayed by
        // sendSnapshot if the same request is repeated mid-sampling.
        session.cachedHeightPayloads = new ArrayList<>(MAX_LEVELS);
        session.cachedProxyPayload = null;
        sendStatus(player, session, ClipmapStatusPayload.QUEUED, 0, "sampler queue depth " + SAMPLER.getQueue().size());

        // Called by ClipmapHeightGrid for each vertex; it records the coordinates and times that
        // the watchdog's stall message reports.
        ClipmapHeightGrid.SurfaceHeightSampler sampler = (worldX, worldZ) -> {
            long started = System.nanoTime();
            session.lastSampleX = worldX;
            session.lastSampleZ = worldZ;
            session.lastSampleStartedNanos = started;
            session.sampleActive = true;
            session.lastProgressNanos = started;
            try { double signal = terrainDensity.compute(new DensityFunction.SinglePointContext(worldX, SAMPLE_Y, worldZ));
                double height = NaturalAutomateHeightMapping.surfaceY(signal);
                // A NaN or infinite height throws here instead of being clamped; if the exception
                // reaches RingTask.run, the request is reported as FAILED.
                if (!Double.isFinite(height)) throw new IllegalStateException("non-finite surface");
                return (float) Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, height));
            } finally {
                // Runs even when compute throws, so sampleActive never stays true and the duration
                // of the failing sample is still recorded.
                long elapsed = System.nanoTime() - started; session.lastSampleDurationNanos = elapsed;
                session.sampleActive = false; session.lastProgressNanos = System.nanoTime();
                if (DEBUG && elapsed > TimeUnit.MILLISECONDS.toNanos(250L))
                    System.out.printf(Locale.ROOT,
                            "[RealScale Geometry Clipmap] slow density sample x=%d z=%d elapsed=%.1fms%n",
                            worldX, worldZ, elapsed / 1_000_000.0);
            }
        };

        try {
            // Samples one LOD level per run, then resubmits itself, so tasks from other sessions
            // run between this session's levels. The field nextLevel holds the next level to sample and is
            // only touched on the sampler thread.
            class RingTask implements Runnable {
                /**
                 * nextGrids collects each level's grid across runs and is published only after the
                 * last level completes.
                 */
                private int nextLevel; private final java.util.List<ClipmapHeightGrid> nextGrids = new ArrayList<>(MAX_LEVELS);
                @Override public void run() {
                    session.ringTaskRunning = true;
                    try {
                        // A task left over from an older epoch exits without sampling anything.
                        if (!session.requestEpoch.isCurrent(requestEpoch)) return;
                        long ringStarted = System.nanoTime();
                        session.lastProgressNanos = ringStarted;
                        final int levelIndex = nextLevel;
                        // The grid from the previous pass at the same level is handed to sample,
                        // and newlySampledVertexCount later reports only the vertices this run
                        // computed.
                        ClipmapHeightGrid previous = previousGrids == null ? null : previousGrids.get(nextLevel);
                        // A one-element array gives the progress lambda a mutable threshold it can
                        // capture.
                        final int[] nextProgressLoggedPercent = new int[] { 0 };
                        ClipmapHeightGrid grid = ClipmapHeightGrid.sample(layout.levels().get(nextLevel), layout.gridCells(),
                                sampler, previous, () -> session.requestEpoch.isCurrent(requestEpoch),
                                percent -> {
                                    if (!session.requestEpoch.isCurrent(requestEpoch)) return;
                                    session.lastProgressNanos = System.nanoTime();
                                    // Progress messages are throttled to 10% steps. For example,
                                    // percent 0 sends and sets the threshold to 10, percent 7 is
                                    // skipped, and percent 13 sends and moves it to 23.
                                    if (percent >= nextProgressLoggedPercent[0]) {
                                        nextProgressLoggedPercent[0] = percent + 10;
                                        // Status sending touches the player and session state, so
                                        // it is posted to the server thread.
                                        server.execute(() -> {
                                            ServerPlayer current = livePlayer(); if (current != null)
                                                sendStatus(current, session, ClipmapStatusPayload.SAMPLING,
                                                        levelIndex, "sampling LOD " + (levelIndex + 1)
                                                        + "/" + MAX_LEVELS + ": " + percent + "%");
                                        });
                                    }
                                });
                        // Sampling can take long enough for the epoch to advance meanwhile, so the
                        // grid is checked again before it is kept.
                        if (!session.requestEpoch.isCurrent(requestEpoch)) return;
                        nextGrids.add(grid);
                        ClipmapHeightTilePayload payload = toPayload(targetDimension, targetRequestId, session.nearChunks,
                                layout, nextLevel, grid);
                        // completed is the 1-based count of finished levels, so the first level
                        // gives 1 and the sixth gives MAX_LEVELS.
                        int completed = ++nextLevel;
                        final double elapsedMs = (System.nanoTime() - ringStarted) / 1_000_000.0;
                        final int vertexCount = grid.newlySampledVertexCount();
                        // Counted before posting and decremented in the callback's finally; the
                        // watchdog treats the session as not quiescent while this is non-zero.
                        session.pendingRingCallbacks.incrementAndGet();
                        server.execute(() -> { try {
                            ServerPlayer current = livePlayer(); if (current == null) return;
                            session.cachedHeightPayloads.add(payload);
                            PacketDistributor.sendToPlayer(current, payload);
                            String detail = String.format(Locale.ROOT,
                                    "LOD %d/%d sent; %d new vertices; %.1fms; %.0f vertices/s; cancelled=%d",
                                    completed, MAX_LEVELS, vertexCount, elapsedMs,
                                    vertexCount * 1000.0 / Math.max(0.001, elapsedMs), session.cancelledTasks);
                            sendStatus(current, session, completed == MAX_LEVELS ? ClipmapStatusPayload.SNAPSHOT_SENT : ClipmapStatusPayload.SAMPLING,
                                    completed, detail);
                            if (completed == MAX_LEVELS) {
                                // Publishing the layout and clearing inFlight lets later ticks
                                // compare centres and start a new pass when the player moves.
                                session.layout = layout; session.grids = java.util.List.copyOf(nextGrids);
                                session.inFlight = false; session.ringTask = null;
                                scheduleProxies(server, session, playerId, targetDimension, targetRequestId, targetSeed,
                                        requestEpoch, generator, randomState, layout);
                            }
                        } finally { session.pendingRingCallbacks.decrementAndGet(); } });
                        // Each level resubmits this same task; a full queue throws here into the
                        // catch below, which ends in FAILED and a deferred retry.
                        if (completed < MAX_LEVELS && session.requestEpoch.isCurrent(requestEpoch)) {
                            session.lastProgressNanos = System.nanoTime(); SAMPLER.execute(this);
                        }
                    } catch (RuntimeException error) {
                        // Errors from an outdated epoch are ignored, since a newer pass owns the
                        // session.
                        if (!session.requestEpoch.isCurrent(requestEpoch)) return;
                        session.pendingRingCallbacks.incrementAndGet();
                        server.execute(() -> { try {
                            ServerPlayer current = livePlayer(); if (current == null) return;
                            session.inFlight = false; session.ringTask = null;
                            session.requestEpoch.defer(serverTickCounter, RETRY_BACKOFF_TICKS);
                            sendStatus(current, session, ClipmapStatusPayload.FAILED, session.completedLevels,
                                    error.getClass().getSimpleName() + ": " + error.getMessage());
                        } finally { session.pendingRingCallbacks.decrementAndGet(); } });
                    } finally { session.ringTaskRunning = false; }
                }
                /**
                 * Returns null unless the same session, request id, epoch, connection, dimension,
                 * seed and generator still hold, so results are never sent to a changed world or a
                 * reconnected player.
                 */
                private ServerPlayer livePlayer() {
                    if (SESSIONS.get(playerId) != session || session.requestId != targetRequestId
                            || !session.requestEpoch.isCurrent(requestEpoch)) return null;
                    ServerPlayer current = server.getPlayerList().getPlayer(playerId);
                    if (current == null || current.connection != session.connectionToken) return null;
                    ServerLevel currentLevel = current.serverLevel();
                    if (!currentLevel.dimension().location().toString().equals(targetDimension)
                            || currentLevel.getSeed() != targetSeed
                            || currentLevel.getChunkSource().getGenerator() != generator) return null;
                    return current;
                }
            }
            // Stored so the watchdog can see whether it is still queued and so cancelTasks can
            // remove it from the executor queue.
            session.ringTask = new RingTask();
            SAMPLER.execute(session.ringTask);
        } catch (RuntimeException rejected) {
            session.ringTask = null;
            session.inFlight = false;
            session.requestEpoch.defer(serverTickCounter, RETRY_BACKOFF_TICKS);
            sendStatus(player, session, ClipmapStatusPayload.BUSY, 0,
                    "sampler queue full; retrying after backoff");
        }
    }

    private static void cancelProxyTasksForHeightSampling() {
        for (Session candidate : SESSIONS.values()) if (candidate.invalidateProxyTask() && DEBUG)
            System.out.println("[RealScale Geometry Clipmap] PROXY_TASK_CANCELLED reason=height-window");
    }

    /**
     * Queues one proxy collection for the just-published layout, replacing any earlier proxy task
     * of this session.
     */
    private static void scheduleProxies(MinecraftServer server, Session session, UUID playerId, String dimension,
                                        long requestId, long seed, long requestEpoch,
                                        NoiseBasedChunkGenerator generator, RandomState randomState,
                                        GeometryClipmapLayout.Layout layout) {
        session.invalidateProxyTask();
        // The generation is read after invalidateProxyTask bumps it, so any later invalidation
        // makes this task's check fail.
        long generation = session.proxyGeneration;
        // Both the request epoch and the proxy generation must still match; collect receives this
        // check so it can stop early.
        BooleanSupplier current = () -> session.requestEpoch.isCurrent(requestEpoch)
                && session.proxyGeneration == generation;
        Runnable task = () -> { if (!current.getAsBoolean()) return; long started = System.nanoTime();
            try {
                List<VisibleSurfaceProxy> proxies = VisibleSurfaceProxyGenerator.collect(
                        generator, randomState, layout, seed, current);
                if (!current.getAsBoolean()) return;
                ClipmapSurfaceProxyPayload payload = new ClipmapSurfaceProxyPayload(dimension, requestId,
                        layout.levels().get(0).centerX(), layout.levels().get(0).centerZ(), proxies);
                // On the server thread the result is dropped if the session was replaced, the
                // player changed connection, dimension or seed, or a newer layout was published.
                server.execute(() -> { if (!current.getAsBoolean() || SESSIONS.get(playerId) != session
                        || session.layout != layout) return; ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null || player.connection != session.connectionToken
                            || !player.serverLevel().dimension().location().toString().equals(dimension)
                            || player.serverLevel().getSeed() != seed) return;
                    // Cached only when no height pass is running, so a replay never pairs these
                    // proxies with a half-rebuilt height snapshot.
                    if (!session.inFlight) session.cachedProxyPayload = payload;
                    PacketDistributor.sendToPlayer(player, payload);
                    if (DEBUG) System.out.printf(Locale.ROOT,
                            "[RealScale Geometry Clipmap] proxies=%d sample=%.1fms cancelledProxyTasks=%d%n",
                            proxies.size(), (System.nanoTime() - started) / 1_000_000.0, session.cancelledProxyTasks);
                    session.proxyTask = null;
                });
            } catch (RuntimeException error) {
                if (current.getAsBoolean())
                    System.err.println("[RealScale Geometry Clipmap] proxy sampling failed: " + error);
            }
        };
        // Stored so invalidateProxyTask can remove it from the queue; a rejected submit clears it,
        // and no proxies are sent for this layout.
        session.proxyTask = task;
        try {
            PROXY_SAMPLER.execute(task);
        } catch (RejectedExecutionException rejected) {
            session.proxyTask = null;
        }
    }

    /**
     * Heights are encoded over MIN_HEIGHT..MAX_HEIGHT. Non-finite values encode as MIN_HEIGHT.
     */
    private static ClipmapHeightTilePayload toPayload(String dimension, long requestId, int nearChunks,
                                                      GeometryClipmapLayout.Layout layout, int levelIndex,
                                                      ClipmapHeightGrid grid) {
        // Each height is quantized into a short over the fixed range; for example, a NaN vertex
        // encodes exactly like a vertex at -64.
        int side = grid.gridSide();
        float[] values = grid.copyHeights();
        short[] encoded = new short[values.length];
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                int index = z * side + x;
                float y = Float.isFinite(values[index]) ? values[index] : MIN_HEIGHT;
                encoded[index] = (short) ClipmapHeightQuantizer.encode(y, MIN_HEIGHT, MAX_HEIGHT);
            }
        }
        return new ClipmapHeightTilePayload(dimension, requestId, nearChunks, layout.gridCells(), levelIndex,
                grid.cellSpacingBlocks(), grid.originX(), grid.originZ(), MIN_HEIGHT, MAX_HEIGHT, encoded);
    }

    /**
     * Records the status on the session so a repeated request can replay it. The detail is cut to
     * 256 characters, the progress is clamped to 0..MAX_LEVELS, and the reported queue depth is
     * capped at 1024.
     */
    private static void sendStatus(ServerPlayer player, Session session, int status, int completedLevels, String detail) {
        String dimension = player.serverLevel().dimension().location().toString();
        String safeDetail = detail == null ? "" : detail;
        if (safeDetail.length() > 256) safeDetail = safeDetail.substring(0, 256);
        session.status = status;
        session.completedLevels = Math.max(0, Math.min(MAX_LEVELS, completedLevels));
        session.statusDetail = safeDetail;
        PacketDistributor.sendToPlayer(player, new ClipmapStatusPayload(dimension, session.requestId, status,
                Math.max(0, Math.min(MAX_LEVELS, completedLevels)), MAX_LEVELS,
                Math.min(1024, SAMPLER.getQueue().size()), safeDetail));
        if (DEBUG) System.out.printf(Locale.ROOT,
                "[RealScale Geometry Clipmap] status=%d request=%d progress=%d/%d detail=%s%n",
                status, session.requestId, completedLevels, MAX_LEVELS, safeDetail);
    }

    /**
     * Replays the cached tiles in level order, then any cached proxies, then the last status, for
     * a request that repeats the current id.
     */
    private static void sendSnapshot(ServerPlayer player, Session session) {
        if (session.cachedHeightPayloads == null) return;
        for (ClipmapHeightTilePayload payload : session.cachedHeightPayloads) PacketDistributor.sendToPlayer(player, payload);
        if (session.cachedProxyPayload != null) PacketDistributor.sendToPlayer(player, session.cachedProxyPayload);
        sendStatus(player, session, session.status, session.completedLevels, session.statusDetail);
    }
    /**
     * The two-argument remove deletes the entry only if it still maps to this exact session, so a
     * newer session is left in place.
     */
    private static void removeSession(UUID playerId, Session session) {
        session.invalidate(); SESSIONS.remove(playerId, session); }

    private static boolean isNaturalAutomateSettings(ResourceLocation id) {
        return id != null && "realscale".equals(id.getNamespace())
                && ("natural_automate".equals(id.getPath()) || "natural_automate_v2".equals(id.getPath()));
    }

    /**
     * Only the finest level's centre is compared; the outer levels are not checked.
     */
    private static boolean sameCentre(GeometryClipmapLayout.Layout a, GeometryClipmapLayout.Layout b) {
        return a.levels().get(0).centerX() == b.levels().get(0).centerX()
                && a.levels().get(0).centerZ() == b.levels().get(0).centerZ();
    }

    /**
     * Per-player request state. Fields written or read on sampler threads are volatile, while the
     * rest are touched only on the server thread.
     */
    private static final class Session {
        private final int nearChunks;
        /**
         * The player's connection object at creation time, compared by identity to detect
         * reconnects.
         */
        private final Object connectionToken;
        private long requestId;
        private String dimensionKey;
        private String settingsId;
        private long seed;
        private GeometryClipmapLayout.Layout layout;
        private java.util.List<ClipmapHeightGrid> grids;
        private boolean inFlight;
        private Runnable ringTask;
        private Runnable proxyTask;
        /**
         * Read by the proxy thread through the currency check, so it is volatile.
         */
        private volatile long proxyGeneration;
        private long cancelledTasks;
        private long cancelledProxyTasks;
        /**
         * Refreshed by sampler and progress callbacks and read by the watchdog; 0 means no pass is
         * being timed.
         */
        private volatile long lastProgressNanos;
        private volatile boolean ringTaskRunning;

        private final java.util.concurrent.atomic.AtomicInteger pendingRingCallbacks =
                new java.util.concurrent.atomic.AtomicInteger();

        private volatile long lastSampleStartedNanos;
        private volatile long lastSampleDurationNanos;
        private volatile boolean sampleActive;
        private volatile int lastSampleX;
        private volatile int lastSampleZ;
        private volatile int status = ClipmapStatusPayload.REQUEST_ACCEPTED;
        private volatile int completedLevels; private volatile String statusDetail = "request accepted";
        /**
         * Null means there is no snapshot to replay; a non-null list may hold fewer than
         * MAX_LEVELS payloads while sampling continues.
         */
        private java.util.List<ClipmapHeightTilePayload> cachedHeightPayloads;
        private ClipmapSurfaceProxyPayload cachedProxyPayload;

        /**
         * Advanced on every invalidation so tasks and callbacks holding an older epoch value
         * discard their work; it also carries the retry backoff.
         */
        private final ClipmapRequestEpoch requestEpoch = new ClipmapRequestEpoch();

        private Session(int nearChunks, long requestId, Object connectionToken) {
            this.nearChunks = nearChunks; this.requestId = requestId; this.connectionToken = connectionToken;
        }

        /**
         * The generation is bumped even when no task is stored, which stops a proxy task that
         * already left the queue. It returns true only when a stored task was removed and counted.
         */
        private boolean invalidateProxyTask() {
            proxyGeneration++;
            if (proxyTask == null) return false;
            PROXY_SAMPLER.remove(proxyTask); proxyTask = null; cancelledProxyTasks++; return true;
        }
        /**
         * Removing the ring task from the queue does not stop a run in progress; that relies on
         * the epoch being advanced as well.
         */
        private void cancelTasks() {
            if (ringTask != null) { SAMPLER.remove(ringTask); cancelledTasks++; ringTask = null; }
            invalidateProxyTask(); }
        /**
         * Unlike resetWorld, it keeps the recorded dimension, seed and settings, so the next tick
         * does not trigger a world reset unless those actually changed.
         */
        private void invalidate() {
            cancelTasks(); requestEpoch.advance(); layout = null; grids = null; inFlight = false; cachedHeightPayloads = null;
            cachedProxyPayload = null;
            completedLevels = 0; status = ClipmapStatusPayload.REQUEST_ACCEPTED; statusDetail = "request invalidated";
            lastProgressNanos = 0L;
        }
        /**
         * Records the new world identity, then clears all per-world state and advances the epoch
         * so results from the old world are dropped.
         */
        private void resetWorld(String dimension, long seed, ResourceLocation settings) {
            this.dimensionKey = dimension; this.seed = seed; this.settingsId = settings.toString();
            cancelTasks(); requestEpoch.advance(); layout = null; grids = null; inFlight = false; cachedHeightPayloads = null;
            completedLevels = 0; status = ClipmapStatusPayload.REQUEST_ACCEPTED; statusDetail = "world reset"; cachedProxyPayload = null;
            lastProgressNanos = 0L;
        }
    }
}
