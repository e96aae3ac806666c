/*
 * Paints a 48×48 height-coloured atlas of a saved world on one low-priority daemon thread. At most
 * one task is current, and a new one starts only after the previous reached DONE, CANCELLED or
 * FAILED. The worker samples the centre of each grid cell within a square of half-width radius. It
 * reads one heightmap sample for the chunk containing that point. Progress is exposed only through
 * View records that the task replaces, each with its own copy of the colours. Callers poll
 * current() while pause, resume and cancel set flags the worker checks before every cell.
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fixed-grid atlas painter with one bounded worker and publish-only rendering. */
public final class WorldAtlasBackgroundPainter {
    /**
     * 48 cells per side gives 2304 pixels, the denominator of percent().
     */
    public static final int CELLS = 48, PIXELS = CELLS * CELLS;
    private WorldAtlasBackgroundPainter() {}
    /**
     * One daemon thread means atlas work queues behind a single painter and never keeps the JVM
     * alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "RealScale-WorldAtlas-Painter"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t; });
    private static volatile Task active;

    public record View(Path world, int centerX, int centerZ, int radius, String state, int finished, int available, int errors, int[] colors) {
        public int color(int x, int z) { return colors[z * CELLS + x]; }
        public double percent() { return 100.0 * finished / PIXELS; }
        public boolean matches(Path path, int x, int z, int r) { return world.equals(path) && centerX == x && centerZ == z && radius == r; }
    }
    private static final class Task {
        final Path world; final int x, z, radius; final AtomicBoolean cancelled = new AtomicBoolean(false); final AtomicBoolean paused = new AtomicBoolean(false); volatile View view;
        /**
         * Centres beyond ±29,995,000 blocks throw. The first view is QUEUED with an all-zero
         * colour array.
         */
        Task(Path world, int x, int z, int radius) { this.world = world; this.x = ensureBlock(x); this.z = ensureBlock(z); this.radius = radius; view = new View(world, this.x, this.z, radius, "QUEUED", 0, 0, 0, new int[PIXELS]); }
        private static int ensureBlock(int n) { if (Math.abs((long) n) > 29_995_000L) throw new IllegalArgumentException("Outside Minecraft border"); return n; }
        void publish(String state, int done, int found, int errors, int[] colors) { view = new View(world, x, z, radius, state, done, found, errors, colors.clone()); }
    }
    public static synchronized boolean start(Path world, int x, int z, int radius) {
        // A running, paused or queued task makes start return false, and this happens before the
        // radius is validated.
        Task previous = active; if (previous != null && !terminal(previous.view.state())) return false;
        if (radius < 128 || radius > 4096) throw new IllegalArgumentException("Atlas draw radius out of bounds");
        // The folder must hold level.dat as a regular file without following symlinks; otherwise
        // start returns false and no task starts.
        if (!Files.isRegularFile(world.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) return false;
        Task task = new Task(world, x, z, radius); active = task; WORKER.execute(() -> paint(task)); return true;
    }
    public static View current() { Task task = active; return task == null ? null : task.view; }
    public static boolean pause() { Task task = active; if (task == null || terminal(task.view.state())) return false; task.paused.set(true); return true; }
    public static boolean resume() { Task task = active; if (task == null || terminal(task.view.state())) return false; task.paused.set(false); return true; }
    /**
     * Clearing pause lets a paused worker leave its wait loop and observe the cancellation.
     */
    public static boolean cancel() { Task task = active; if (task == null || terminal(task.view.state())) return false; task.cancelled.set(true); task.paused.set(false); return true; }
    private static boolean terminal(String s) { return s.equals("DONE") || s.equals("CANCELLED") || s.equals("FAILED"); }

    private static void paint(Task task) {
        int[] colors = new int[PIXELS]; int found = 0, done = 0, errors = 0;
        try (WorldAtlasHeightmapReader.Sampler sampler = WorldAtlasHeightmapReader.openSampler(task.world)) {
            for (int z = 0; z < CELLS; z++) {
                for (int x = 0; x < CELLS; x++) {
                    if (task.cancelled.get()) { task.publish("CANCELLED", done, found, errors, colors); return; }
                    // While paused, the worker republishes PAUSED every 80 ms. Sleep interruption
                    // is handled as cancellation.
                    while (task.paused.get() && !task.cancelled.get()) { task.publish("PAUSED", done, found, errors, colors); Thread.sleep(80L); }
                    if (task.cancelled.get()) { task.publish("CANCELLED", done, found, errors, colors); return; }
                    // Cell centres are spread evenly across 2·radius with integer division. With
                    // radius 128, cell 0 lands 2 blocks in from the west edge (256/96) and cell 47
                    // lands 253 blocks in.
                    long bx = (long) task.x - task.radius + (task.radius * 2L * (2L * x + 1L) / (2L * CELLS));
                    long bz = (long) task.z - task.radius + (task.radius * 2L * (2L * z + 1L) / (2L * CELLS));
                    // floorDiv maps negative blocks to the correct chunk, so block −1 falls in
                    // chunk −1 rather than 0.
                    int cx = Math.toIntExact(Math.floorDiv(bx, 16L)), cz = Math.toIntExact(Math.floorDiv(bz, 16L));
                    // A null sample leaves the pixel as 0, which is fully transparent, and is not
                    // counted as found. A per-chunk read error is counted but painting continues.
                    try { WorldAtlasHeightmapReader.Sample sample = sampler.read(cx, cz); if (sample != null) { colors[z * CELLS + x] = heightColor(sample); found++; } }
                    catch (IOException ignored) { errors++; }
                    done++;
                }
                // Publishes once per finished row, so viewers see progress in 48 steps.
                task.publish("RUNNING", done, found, errors, colors);
            }
            task.publish("DONE", done, found, errors, colors);
        } catch (InterruptedException cancelled) { Thread.currentThread().interrupt(); task.publish("CANCELLED", done, found, errors, colors); }
        catch (IOException | RuntimeException failure) { task.publish("FAILED", done, found, errors + 1, colors); }
    }
    public static int heightColor(WorldAtlasHeightmapReader.Sample sample) {
        int y = sample.surfaceY();
        // Water is shaded by depth clamped to 0–80, with green and blue falling by one per block
        // to floors of 45 and 112. Depth 10 gives (20, 111, 195).
        if (sample.water()) { int depth = Math.max(0, Math.min(80, sample.surfaceY() - sample.oceanFloorY())); return rgb(20, Math.max(45, 121 - depth), Math.max(112, 205 - depth)); }
        // Land uses fixed bands chosen by the first threshold the surface Y is below, from low
        // ground under 65 to the lightest tone at 1450 and above.
        if (y < 65) return rgb(156, 167, 115); if (y < 120) return rgb(72, 143, 82); if (y < 280) return rgb(109, 157, 94); if (y < 520) return rgb(170, 159, 111); if (y < 960) return rgb(140, 133, 118); if (y < 1450) return rgb(174, 170, 163); return rgb(233, 232, 226);
    }
    /**
     * Packs an opaque ARGB colour; components are expected within 0–255 since they are not masked.
     */
    private static int rgb(int r, int g, int b) { return 0xFF000000 | (r << 16) | (g << 8) | b; }
}
