/*
 * Classifies the terrain around the client player as open surface, sealed cave or transition, for
 * the cave level-of-detail controller, the mode-aware upload budget and profiling output. Each
 * client tick the handler waits a number of ticks that the budget derives from the current mode
 * and the distance moved, then builds an Observation from sky, heightmap and sightline probes in
 * loaded chunks and feeds it to the shared TRACKER. The tracker's mode is passed to
 * DistantHorizonsCaveLodController and is read back through currentModeFor and currentMode. A
 * level change, a missing player or a jump of more than 24 blocks clears or overrides the sampled
 * state.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only visibility classifier for the terrain around the player.  It
 * reads loaded chunks only: an unknown neighbourhood selects the conservative
 * mode.
 */
@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleAdaptiveVisibilityClient {
    private RealScaleAdaptiveVisibilityClient() {}

    private static final boolean PROFILE = Boolean.getBoolean("realscale.client.visibility.profile");
    private static final boolean DH_CAVE_LOD = DistantHorizonsCaveLodController.enabled();
    private static final boolean UPLOAD_MODE_AWARE = RealScaleChunkUploadClient.MODE_AWARE;
    /**
     * When none of the three features is on, the tick handler does nothing and both mode getters
     * return TRANSITION.
     */
    private static final boolean ACTIVE = PROFILE || DH_CAVE_LOD || UPLOAD_MODE_AWARE;
    private static final int REPORT_EVERY_SAMPLES = 20;
    /**
     * Reach in blocks of each horizontal sightline; loading is checked at 8, 16 and 24 blocks.
     */
    private static final int MAX_SIGHTLINE_REACH = 24;
    /**
     * Index 0 must stay the centre point, because observe records the centre's sky result
     * separately from the count.
     */
    private static final int[][] SKY_PROBES = {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}};
    /**
     * Eight points 16 blocks out in the cardinal and diagonal directions, used to look for
     * surrounding terrain far above the camera.
     */
    private static final int[][] RAVINE_HEIGHT_PROBES = {
        {16, 0}, {-16, 0}, {0, 16}, {0, -16}, {16, 16}, {16, -16}, {-16, 16}, {-16, -16}
    };
    private static final int[][] SIGHT_DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Holds the current mode between samples; it is reset whenever the level changes or the player
     * is absent.
     */
    private static final AdaptiveVisibilityBudget.Tracker TRACKER = new AdaptiveVisibilityBudget.Tracker();
    private static AdaptiveVisibilityTelemetry telemetry = new AdaptiveVisibilityTelemetry();
    private static ClientLevel lastLevel;
    /**
     * Eye block of the last sample, or null before the first one; both the movement check and
     * currentModeFor measure from it.
     */
    private static BlockPos lastSamplePos;
    /**
     * Ticks counted since the last sample, compared against the sampling interval.
     */
    private static int ticks;
    private static int sinceLog;

    /**
     * Result of the sightline search: no exterior seen, exterior seen, or not decidable from
     * loaded chunks.
     */
    private enum Exterior { NONE, VISIBLE, UNKNOWN }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ACTIVE) return;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        // On a level switch the controller is restored only if there was a previous level, and all
        // sampling state starts over.
        if (level != lastLevel) {
            if (lastLevel != null) DistantHorizonsCaveLodController.restore();
            TRACKER.reset();
            telemetry = new AdaptiveVisibilityTelemetry();
            lastLevel = level;
            lastSamplePos = null;
            ticks = 0;
            sinceLog = 0;
        }
        // Without a level or player there is nothing to classify, so the controller is restored
        // and the next sample starts from scratch.
        if (level == null || player == null) {
            DistantHorizonsCaveLodController.restore();
            TRACKER.reset();
            lastSamplePos = null;
            ticks = 0;
            return;
        }

        // With no previous sample the deltas stay zero, so the interval is computed for zero
        // movement.
        double dx = 0.0;
        double dy = 0.0;
        double dz = 0.0;
        double horizontalDistanceSq = 0.0;
        if (lastSamplePos != null) {
            dx = player.getX() - lastSamplePos.getX();
            dy = player.getEyeY() - lastSamplePos.getY();
            dz = player.getZ() - lastSamplePos.getZ();
            horizontalDistanceSq = dx * dx + dz * dz;
            // Movement beyond the sample range (e.g. a teleport) forces an
            // immediate TRANSITION instead of waiting for the next sample.
            if (horizontalDistanceSq > 24.0 * 24.0 || Math.abs(dy) > 24.0) {
                AdaptiveVisibilityBudget.Mode before = TRACKER.mode();
                // The tracker receives the same observation used for unloaded or unsupported
                // surroundings, while the controller is told TRANSITION directly, and the counter
                // is cleared so the next regular sample waits a full interval.
                TRACKER.observe(unknown());
                if (DH_CAVE_LOD) DistantHorizonsCaveLodController.observe(AdaptiveVisibilityBudget.Mode.TRANSITION);
                lastSamplePos = BlockPos.containing(player.getEyePosition());
                ticks = 0;
                // This message is printed even without profiling, but only when the mode was not
                // already TRANSITION, so repeated jumps log once.
                if (before != AdaptiveVisibilityBudget.Mode.TRANSITION) {
                    System.err.println("[RealScale adaptive visibility] " + before + " -> TRANSITION"
                        + " (teleport/move beyond sample range)");
                }
                return;
            }
        }

        // Vertical movement also counts toward the squared distance that sets the interval.
        double distanceSq = horizontalDistanceSq + dy * dy;
        int interval = DH_CAVE_LOD || UPLOAD_MODE_AWARE
            ? AdaptiveVisibilityBudget.distantHorizonSamplingIntervalTicks(TRACKER.mode(), distanceSq)
            : AdaptiveVisibilityBudget.samplingIntervalTicks(TRACKER.mode(), distanceSq);
        // With an interval of 10 the sample runs on the tenth tick after the previous one.
        if (++ticks < interval) return;
        ticks = 0;

        BlockPos eye = BlockPos.containing(player.getEyePosition());
        lastSamplePos = eye;
        // The measured time covers the probes, the tracker update and the controller update.
        long started = System.nanoTime();
        AdaptiveVisibilityBudget.Observation observation = observe(level, player, eye);
        AdaptiveVisibilityBudget.Mode before = TRACKER.mode();
        AdaptiveVisibilityBudget.Mode mode = TRACKER.observe(observation);
        if (DH_CAVE_LOD) DistantHorizonsCaveLodController.observe(mode);
        if (PROFILE) telemetry.recordSample(mode, observation.known(), System.nanoTime() - started);
        if (mode != before) {
            if (PROFILE) System.err.println("[RealScale adaptive visibility] " + before
                + " -> " + mode + " at " + eye.toShortString()
                + " (classifier; vanilla section meshes unchanged)");
            if (DH_CAVE_LOD) System.err.println("[RealScale DH cave LOD] visibility mode=" + mode
                + " targetCull=" + AdaptiveVisibilityBudget.shouldCullDistantHorizonCaves(mode));
        }
        // The summary counter only advances while profiling, so a summary appears every 20
        // samples.
        if (PROFILE && ++sinceLog >= REPORT_EVERY_SAMPLES) {
            sinceLog = 0;
            System.err.println("[RealScale adaptive visibility] " + telemetry.summary()
                + " at " + eye.toShortString());
        }
    }

    /**
     * Any unloaded probe position makes the whole observation unknown, not partially known.
     */
    private static AdaptiveVisibilityBudget.Observation observe(ClientLevel level, LocalPlayer player, BlockPos eye) {
        // Other dimensions and underwater cameras are never classified.
        if (!level.dimension().equals(Level.OVERWORLD) || player.isUnderWater()) {
            return unknown();
        }

        int visible = 0;
        boolean centerVisible = false;
        for (int i = 0; i < SKY_PROBES.length; i++) {
            BlockPos sample = eye.offset(SKY_PROBES[i][0], 0, SKY_PROBES[i][1]);
            if (!loaded(level, sample)) return unknown();
            boolean canSee = level.canSeeSky(sample);
            if (i == 0) centerVisible = canSee;
            if (canSee) visible++;
        }
        // For example, 3 of 5 probes seeing sky lands here.
        if (visible > 0 && visible < SKY_PROBES.length) {
            // Partial sky exposure around the camera is treated as cave evidence.
            return new AdaptiveVisibilityBudget.Observation(true, centerVisible, true, false, true, false);
        }
        // With every probe seeing sky, the ravine check runs only for the features that use the
        // deep-cut result.
        if (visible == SKY_PROBES.length) {
            if ((DH_CAVE_LOD || UPLOAD_MODE_AWARE) && hasDeepOpenCut(level, eye)) {
                // Open sky above a deep cut (ravine, border wall) is not proof of
                // an open surface.
                return new AdaptiveVisibilityBudget.Observation(true, true, true, false, true, false);
            }
            return new AdaptiveVisibilityBudget.Observation(true, true, true, false, false, false);
        }

        // Underground boundary derived from the surface heights around the camera.
        int h0 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ());
        int h1 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX() + 8, eye.getZ());
        int h2 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX() - 8, eye.getZ());
        int h3 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ() + 8);
        int h4 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ() - 8);
        // The surface heights at the centre and the four points 8 blocks out are combined into one
        // boundary height.
        int boundaryY = VirtualUndergroundBoundary.conservativeBoundaryY(h0, h1, h2, h3, h4);
        if (VirtualUndergroundBoundary.isBelowBoundary(eye.getY(), boundaryY)) {
            // Below the boundary, whether exterior sky is visible decides the last flag; an
            // undecidable search makes the whole sample unknown.
            Exterior exterior = exteriorInLoadedRange(level, player, eye);
            if (exterior == Exterior.UNKNOWN) return unknown();
            return new AdaptiveVisibilityBudget.Observation(
                true, false, false, true, false, false, exterior == Exterior.VISIBLE);
        }
        // Reached when no probe sees sky but the eye is not below the boundary.
        return new AdaptiveVisibilityBudget.Observation(true, false, false, false, true, false);
    }

    private static boolean hasDeepOpenCut(ClientLevel level, BlockPos eye) {
        for (int[] offset : RAVINE_HEIGHT_PROBES) {
            BlockPos sample = eye.offset(offset[0], 0, offset[1]);
            // An unloaded probe counts as a cut.
            if (!loaded(level, sample)) return true;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ());
            // Surrounding surface more than 12 blocks above the camera marks a cut.
            if (surface > eye.getY() + 12) return true;
        }
        return false;
    }

    /**
     * Requires the y to be inside the build range and the chunk column to be loaded; floorDiv maps
     * x = -1 to chunk -1, where plain division would give 0.
     */
    private static boolean loaded(ClientLevel level, BlockPos p) {
        return p.getY() >= level.getMinBuildHeight()
            && p.getY() < level.getMaxBuildHeight()
            && level.hasChunk(Math.floorDiv(p.getX(), 16), Math.floorDiv(p.getZ(), 16));
    }

    /**
     * Checks the four directions in order; a direction counts only if its 24-block endpoint sees
     * sky, and a horizontal ray to it either misses (VISIBLE) or hits a solid occluding block (try
     * the next direction).
     */
    private static Exterior exteriorInLoadedRange(ClientLevel level, LocalPlayer player, BlockPos eye) {
        Vec3 from = player.getEyePosition();
        for (int[] dir : SIGHT_DIRECTIONS) {
            for (int d = 8; d <= MAX_SIGHTLINE_REACH; d += 8) {
                // One unloaded point in any direction ends the whole search as UNKNOWN.
                if (!loaded(level, eye.offset(dir[0] * d, 0, dir[1] * d))) {
                    return Exterior.UNKNOWN;
                }
            }
            BlockPos endpoint = eye.offset(dir[0] * MAX_SIGHTLINE_REACH, 0, dir[1] * MAX_SIGHTLINE_REACH);
            if (!level.canSeeSky(endpoint)) continue;
            // The target keeps the eye's y so the ray stays level, aimed at the endpoint block's
            // centre.
            Vec3 to = new Vec3(endpoint.getX() + 0.5, from.y, endpoint.getZ() + 0.5);
            BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.MISS) return Exterior.VISIBLE;
            BlockState struck = level.getBlockState(hit.getBlockPos());
            // A hit on a block that does not occlude, such as glass, leaves the view undecided.
            if (!struck.canOcclude()) return Exterior.UNKNOWN;
        }
        // Reached when every direction either lacks sky at its endpoint or is blocked by an
        // occluding block.
        return Exterior.NONE;
    }

    /**
     * Returns the last sampled classification only while the client is still in
     * the same level and has not moved too far since that sample; otherwise
     * TRANSITION.
     */
    public static AdaptiveVisibilityBudget.Mode currentModeFor(ClientLevel world, LocalPlayer player) {
        // Before the first sample there is no position to measure freshness from.
        if (!ACTIVE || world == null || player == null || lastSamplePos == null) {
            return AdaptiveVisibilityBudget.Mode.TRANSITION;
        }
        // The offsets are taken the same way as in the tick handler: player coordinates minus the
        // sampled eye block's corner.
        double dx = player.getX() - lastSamplePos.getX();
        double dy = player.getEyeY() - lastSamplePos.getY();
        double dz = player.getZ() - lastSamplePos.getZ();
        boolean fresh = AdaptiveVisibilityBudget.freshForUpload(
            world == lastLevel,
            true,
            world.dimension().equals(Level.OVERWORLD),
            player.isUnderWater(),
            dx, dy, dz);
        return fresh ? TRACKER.mode() : AdaptiveVisibilityBudget.Mode.TRANSITION;
    }

    /**
     * Returns the tracker's mode without any freshness or level check.
     */
    public static AdaptiveVisibilityBudget.Mode currentMode() {
        return ACTIVE ? TRACKER.mode() : AdaptiveVisibilityBudget.Mode.TRANSITION;
    }

    /**
     * Shared observation for unsupported surroundings or unloaded probes, also fed to the tracker
     * on a forced transition.
     */
    private static AdaptiveVisibilityBudget.Observation unknown() {
        return new AdaptiveVisibilityBudget.Observation(false, false, false, false, true, false);
    }
}
