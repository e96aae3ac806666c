/*
 * Classifies the player's surroundings into an AdaptiveVisibilityBudget mode by probing sky
 * exposure, heightmap columns and horizontal sight lines around the eye. It feeds that mode to the
 * Distant Horizons cave LOD controller and, through currentModeFor and currentDomainFor, to the
 * client chunk upload budget. onClientTick owns all static state: it resets it when the level
 * changes or the player is missing, and forces TRANSITION after a jump of more than 24 blocks.
 * Otherwise it runs observe only once every sampling interval. Any unloaded probe, or a
 * non-overworld or underwater context, yields the unknown observation.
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

@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class RealScaleAdaptiveVisibilityClient {
	private RealScaleAdaptiveVisibilityClient() {}

	private static final boolean PROFILE = Boolean.getBoolean("realscale.client.visibility.profile");
	private static final boolean DH_CAVE_LOD = DistantHorizonsCaveLodController.enabled();
	private static final boolean UPLOAD_MODE_AWARE = RealScaleChunkUploadClient.MODE_AWARE;
	/**
	 * When none of the three consumers is enabled, ticks return at once and both currentMode and
	 * currentModeFor report TRANSITION.
	 */
	private static final boolean ACTIVE = PROFILE || DH_CAVE_LOD || UPLOAD_MODE_AWARE;
	private static final int REPORT_EVERY_SAMPLES = 20;
	/**
	 * Sight-line loaded checks step by 8, so each direction tests 8, 16 and 24 blocks out before
	 * clipping to the 24-block endpoint.
	 */
	private static final int MAX_SIGHTLINE_REACH = 24;
	/**
	 * Index 0 must stay the camera column, because observe reads skyAtCamera from the first probe.
	 */
	private static final int[][] SKY_PROBES = {{0, 0}, {8, 0}, {-8, 0}, {0, 8}, {0, -8}};
	/**
	 * Ring of columns 16 blocks out, diagonals included, checked by hasDeepOpenCut only when the
	 * player is fully sky-exposed.
	 */
	private static final int[][] RAVINE_HEIGHT_PROBES = {{16, 0}, {-16, 0}, {0, 16}, {0, -16}, {16, 16}, {16, -16}, {-16, 16}, {-16, -16}};
	private static final int[][] SIGHT_DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final AdaptiveVisibilityBudget.Tracker TRACKER = new AdaptiveVisibilityBudget.Tracker();
	/**
	 * Replaced on every level change, so profile summaries never mix two levels.
	 */
	private static AdaptiveVisibilityTelemetry telemetry = new AdaptiveVisibilityTelemetry();
	private static ClientLevel lastLevel;
	/**
	 * Eye block of the last sample or the last out-of-range reset; null means no sample yet, which
	 * makes currentModeFor report TRANSITION.
	 */
	private static BlockPos lastSamplePos;
	private static int ticks;
	private static int sinceLog;

	private enum Exterior { NONE, VISIBLE, UNKNOWN }

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		if (!ACTIVE) return;
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client.level;
		LocalPlayer player = client.player;
		// This also fires on transitions to or from a null level, so leaving a world clears the
		// tracker and telemetry too.
		if (level != lastLevel) {
			// A world change must never leave an old domain cull active;
			// fail open until a fresh sample is taken.
			if (lastLevel != null) DistantHorizonsCaveLodController.restore();
			TRACKER.reset();
			telemetry = new AdaptiveVisibilityTelemetry();
			lastLevel = level;
			lastSamplePos = null;
			ticks = 0;
			sinceLog = 0;
		}
		// While there is no level or player, the cull is restored and the tracker reset on every
		// tick until both exist again.
		if (level == null || player == null) {
			DistantHorizonsCaveLodController.restore();
			TRACKER.reset();
			lastSamplePos = null;
			ticks = 0;
			return;
		}

		// When the player moved too far from the last sample for it to
		// still be valid, fail open to Transition and restart the timer.
		double dx = 0, dy = 0, dz = 0;
		double horizontalSq = 0;
		if (lastSamplePos != null) {
			dx = player.getX() - lastSamplePos.getX();
			dy = player.getEyeY() - lastSamplePos.getY();
			dz = player.getZ() - lastSamplePos.getZ();
			horizontalSq = dx * dx + dz * dz;
			// 576 is 24 squared, so dx=20, dz=15 gives 625 and trips the check even though neither
			// axis alone exceeds 24.
			if (horizontalSq > 576.0
					|| Math.abs(dy) > 24.0) {
				AdaptiveVisibilityBudget.Mode previousMode = TRACKER.mode();
				TRACKER.observe(unknown());
				if (DH_CAVE_LOD) {
					// Teleports/fast vertical motion must never leave a stale
					// underground cull active.
					DistantHorizonsCaveLodController.observe(AdaptiveVisibilityBudget.Mode.TRANSITION);
				}
				// Re-anchoring here means later ticks measure movement from the new position, and
				// zeroing ticks delays the next real sample by a full interval.
				lastSamplePos = BlockPos.containing(player.getEyePosition());
				ticks = 0;
				if (previousMode != AdaptiveVisibilityBudget.Mode.TRANSITION) {
					System.err.println("[RealScale adaptive visibility] " + previousMode
						+ " -> TRANSITION"
						+ " (teleport/move beyond sample range)");
				}
				return;
			}
		}

		// Total squared displacement since the last sample (horizontal plus vertical), handed to
		// the interval functions.
		double displacementSq = horizontalSq + dy * dy;
		// With an external view consumer (DH cave LOD or the mode-aware
		// upload budget), use the Distant Horizons sampling cadence.
		int interval = DH_CAVE_LOD || UPLOAD_MODE_AWARE
			? AdaptiveVisibilityBudget.distantHorizonSamplingIntervalTicks(TRACKER.mode(), displacementSq)
			: AdaptiveVisibilityBudget.samplingIntervalTicks(TRACKER.mode(), displacementSq);
		// The pre-increment means an interval of 1 or less samples on every tick.
		if (++ticks < interval) return;
		ticks = 0;
		BlockPos eye = BlockPos.containing(player.getEyePosition());
		lastSamplePos = eye;
		// Timing covers only the world probes in observe, not the tracker update.
		long started = System.nanoTime();
		AdaptiveVisibilityBudget.Observation sample = observe(level, player, eye);
		AdaptiveVisibilityBudget.Mode before = TRACKER.mode();
		AdaptiveVisibilityBudget.Mode mode = TRACKER.observe(sample);
		if (DH_CAVE_LOD) DistantHorizonsCaveLodController.observe(mode);
		if (PROFILE) telemetry.recordSample(mode, sample.known(), System.nanoTime() - started);
		if (mode != before) {
			if (PROFILE) {
				System.err.println("[RealScale adaptive visibility] " + before + " -> "
					+ mode + " at " + eye.toShortString()
					+ " (classifier; vanilla section meshes unchanged)");
			}
			if (DH_CAVE_LOD) {
				System.err.println("[RealScale DH cave LOD] visibility mode=" + mode
					+ " targetCull=" + AdaptiveVisibilityBudget.shouldCullDistantHorizonCaves(mode));
			}
		}
		// Profiling counters are separate from the semantic mode and opt-in.
		if (PROFILE && ++sinceLog >= REPORT_EVERY_SAMPLES) {
			sinceLog = 0;
			System.err.println("[RealScale adaptive visibility] " + telemetry.summary()
				+ " at " + eye.toShortString());
		}
	}

	/**
	 * Checks run in a fixed order: dimension and water, then five sky probes, then the heightmap
	 * boundary, then sight lines. The first decisive case returns.
	 */
	private static AdaptiveVisibilityBudget.Observation observe(ClientLevel level, LocalPlayer player, BlockPos eye) {
		// Outside the overworld or under water, fail open for this sample.
		if (!level.dimension().equals(Level.OVERWORLD) || player.isUnderWater()) return unknown();

		int skyCount = 0;
		boolean skyAtCamera = false;
		// A single unloaded probe column aborts the whole sample as unknown rather than counting
		// as covered.
		for (int i = 0; i < SKY_PROBES.length; i++) {
			BlockPos sample = eye.offset(SKY_PROBES[i][0], 0, SKY_PROBES[i][1]);
			if (!loaded(level, sample)) return unknown();
			boolean exposed = level.canSeeSky(sample);
			if (i == 0) skyAtCamera = exposed;
			if (exposed) skyCount++;
		}
		// If some nearby columns see sky but others are covered, the player
		// is probably at the edge of an opening. Treat that as Transition.
		if (skyCount > 0 && skyCount < SKY_PROBES.length) {
			return new AdaptiveVisibilityBudget.Observation(true, skyAtCamera, true, false, true, false);
		}
		if (skyCount == SKY_PROBES.length) {
			// Fully sky-exposed; report a deep open cut nearby separately
			// when an external view consumer is present.
			if ((DH_CAVE_LOD || UPLOAD_MODE_AWARE) && hasDeepOpenCut(level, eye)) {
				return new AdaptiveVisibilityBudget.Observation(true, true, true, false, true, false);
			}
			return new AdaptiveVisibilityBudget.Observation(true, true, true, false, false, false);
		}

		// Compare the eye against a conservative surface boundary derived
		// from the nearby heightmap columns.
		int h0 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ());
		int h1 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX() + 8, eye.getZ());
		int h2 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX() - 8, eye.getZ());
		int h3 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ() + 8);
		int h4 = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eye.getX(), eye.getZ() - 8);
		int boundaryY = VirtualUndergroundBoundary.conservativeBoundaryY(h0, h1, h2, h3, h4);
		if (!VirtualUndergroundBoundary.isBelowBoundary(eye.getY(), boundaryY)) {
			return new AdaptiveVisibilityBudget.Observation(true, false, false, false, true, false);
		}

		// Below the boundary, test whether any nearby sight line reaches
		// open sky. Unloaded space fails open.
		Exterior exterior = exteriorInLoadedRange(level, player, eye);
		if (exterior == Exterior.UNKNOWN) return unknown();
		// Only this return passes a seventh argument, carrying whether a sight line reached sky.
		return new AdaptiveVisibilityBudget.Observation(true, false, false, true, false, false, exterior == Exterior.VISIBLE);
	}

	/**
	 * Reports true if any ring column is unloaded or its surface rises more than 12 blocks above
	 * the eye. For example, eye y=64 and column height 77 exceeds 76 and counts as a deep cut.
	 */
	private static boolean hasDeepOpenCut(ClientLevel level, BlockPos eye) {
		for (int[] offset : RAVINE_HEIGHT_PROBES) {
			BlockPos sample = eye.offset(offset[0], 0, offset[1]);
			if (!loaded(level, sample)) return true;
			// Leaves are excluded so tree canopies do not count as terrain.
			int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ());
			if (surfaceY > eye.getY() + 12) return true;
		}
		return false;
	}

	/**
	 * floorDiv maps block x=-1 to chunk -1 rather than 0. The Y bounds reject probes outside the
	 * build range, which then read as unloaded.
	 */
	private static boolean loaded(ClientLevel level, BlockPos p) {
		return p.getY() >= level.getMinBuildHeight()
			&& p.getY() < level.getMaxBuildHeight()
			&& level.hasChunk(Math.floorDiv(p.getX(), 16), Math.floorDiv(p.getZ(), 16));
	}

	/**
	 * For each axis direction, all three probe columns must be loaded, and the endpoint column
	 * must see sky, before a horizontal ray is cast at eye height. A miss means VISIBLE. A hit on
	 * a block that cannot occlude means UNKNOWN. NONE is returned only after all four directions
	 * are loaded and either lack sky or are blocked by an occluding block.
	 */
	private static Exterior exteriorInLoadedRange(ClientLevel level, LocalPlayer player, BlockPos eye) {
		Vec3 from = player.getEyePosition();
		for (int[] dir : SIGHT_DIRECTIONS) {
			for (int d = 8; d <= MAX_SIGHTLINE_REACH; d += 8) {
				if (!loaded(level, eye.offset(dir[0] * d, 0, dir[1] * d))) {
					return Exterior.UNKNOWN;
				}
			}
			BlockPos endpoint = eye.offset(dir[0] * MAX_SIGHTLINE_REACH, 0, dir[1] * MAX_SIGHTLINE_REACH);
			if (!level.canSeeSky(endpoint)) continue;
			// Keeping the eye's exact y makes the ray horizontal, aimed at the centre of the
			// endpoint block.
			Vec3 to = new Vec3(endpoint.getX() + 0.5, from.y, endpoint.getZ() + 0.5);
			BlockHitResult hit = level.clip(new ClipContext(
				from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			if (hit.getType() == HitResult.Type.MISS) return Exterior.VISIBLE;
			BlockState wall = level.getBlockState(hit.getBlockPos());
			if (!wall.canOcclude()) return Exterior.UNKNOWN;
		}
		return Exterior.NONE;
	}

	/**
	 * Returns the tracked mode only while the last sample still passes freshForUpload for this
	 * level, dimension, water state and displacement; otherwise it reports TRANSITION.
	 */
	public static AdaptiveVisibilityBudget.Mode currentModeFor(ClientLevel world, LocalPlayer player) {
		if (!ACTIVE || world == null || player == null || lastSamplePos == null) {
			return AdaptiveVisibilityBudget.Mode.TRANSITION;
		}
		double dx = player.getX() - lastSamplePos.getX();
		double dy = player.getEyeY() - lastSamplePos.getY();
		double dz = player.getZ() - lastSamplePos.getZ();
		if (!AdaptiveVisibilityBudget.freshForUpload(
				world == lastLevel,
				true,
				world.dimension().equals(Level.OVERWORLD),
				player.isUnderWater(),
				dx,
				dy,
				dz)) {
			return AdaptiveVisibilityBudget.Mode.TRANSITION;
		}
		return TRACKER.mode();
	}

	/**
	 * Surface/underground/transition view used by the client chunk-upload
	 * budget, derived from {@link #currentModeFor}. Stale or unavailable
	 * samples map to the transition domain.
	 */
	public static RealScaleDomainManager.Domain currentDomainFor(ClientLevel world, LocalPlayer player) {
		return RealScaleDomainManager.fromVisibilityMode(currentModeFor(world, player));
	}

	/**
	 * Unlike currentModeFor, this ignores staleness and the current level and player.
	 */
	public static AdaptiveVisibilityBudget.Mode currentMode() {
		return ACTIVE ? TRACKER.mode() : AdaptiveVisibilityBudget.Mode.TRANSITION;
	}

	/**
	 * Shared fail-open observation used for unloaded, out-of-range or non-overworld samples.
	 */
	private static AdaptiveVisibilityBudget.Observation unknown() {
		return new AdaptiveVisibilityBudget.Observation(false, false, false, false, true, false);
	}
}
