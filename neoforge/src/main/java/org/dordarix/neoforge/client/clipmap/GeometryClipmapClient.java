/*
 * Client side of a server-sampled height clipmap: when the level or clamped render distance
 * changes, a client tick sends a new request. Until a full snapshot arrives, the request is resent
 * every eight seconds, and progress and stalls are reported to the player. Incoming height tiles,
 * status updates and surface proxies are kept only when they carry the active request id and the
 * player's dimension; tiles feed a snapshot assembler whose active key then selects the matching
 * proxies. At AFTER_SKY the renderer picks one of two paths. One is a raw OpenGL draw. The other
 * is an Iris path that extends the shared projection and fog at AFTER_SKY, draws in the solid,
 * cutout and translucent stages, and restores both at AFTER_LEVEL or on the next tick. All state
 * is static and shared, and clear() resets it on a toggle, a level or distance change, or when no
 * level or player is present.
 */
package org.dordarix.neoforge.client.clipmap;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.dordarix.neoforge.network.ClipmapRequestPayload;
import org.dordarix.neoforge.network.ClipmapStatusPayload;
import org.dordarix.neoforge.network.ClipmapSurfaceProxyPayload;

@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class GeometryClipmapClient {
	/**
	 * Collects height tiles per request and level index; its active key (request id, center, grid
	 * size, spacing) gates every draw and fog or far-plane change below.
	 */
	private static final ClipmapSnapshotAssembler<ClipmapHeightTilePayload> TILES =
		new ClipmapSnapshotAssembler<>(ClipmapStatusPayload.LEVEL_COUNT);
	/**
	 * Holds surface proxies and is re-keyed through onHeightSnapshot whenever the tile assembler
	 * gets a new active snapshot, so proxies are looked up only for the current key.
	 */
	private static final ClipmapProxySnapshotBuffer<List<VisibleSurfaceProxy>> PROXY_BUFFER =
		new ClipmapProxySnapshotBuffer<>();
	/**
	 * Defaults to true when the system property is absent, so timing and LOD lines are printed to
	 * standard output unless the property is set to false.
	 */
	private static final boolean DEBUG =
		Boolean.parseBoolean(System.getProperty("realscale.experimental.geometryclipmap.debug", "true"));
	private static final boolean SMOKE_CAMERA = Boolean.parseBoolean(System.getProperty(
		"realscale.experimental.geometryclipmap.smokeCamera", "false"));
	/**
	 * The level and clamped render distance the active request was made for; a mismatch on the
	 * next tick starts a new request, and -1 or null forces one.
	 */
	private static ClientLevel lastLevel;
	private static int lastNearChunks = -1;
	private static long requestSequence;
	/**
	 * Zero means no request is outstanding; nextRequestId never yields zero, so every payload
	 * check below rejects packets while this is zero.
	 */
	private static long activeRequestId;
	private static long requestStartedNanos;
	private static boolean firstSnapshotRecorded;
	private static boolean firstRenderSubmitted;
	private static boolean firstIrisRenderSubmitted;
	/**
	 * Heartbeat bookkeeping: when the request was last sent, when any status last arrived (zero if
	 * none yet), and when the server's reported state last changed.
	 */
	private static long lastRequestSentNanos;
	private static long lastServerStatusNanos;
	private static long serverStateSinceNanos;
	private static boolean waitingDiagnosticShown;
	private static int serverStatus = -1;
	private static int serverCompletedLevels;
	private static int serverQueueDepth;
	private static String serverDetail = "";
	private static int lastReportedTileCount = -1;
	private static int retryCount;
	private static boolean unsupportedWorld;
	private static boolean irisCompatibilityNoticeShown;
	private static boolean cameraVantageReported;
	/**
	 * Set only while beginIrisProjectionFrame has an override in place; restoreIrisProjectionFrame
	 * writes the original back into the target matrix and closes the scope.
	 */
	private static IrisRenderCompatibility.ProjectionScope activeIrisProjectionScope;
	private static Matrix4f activeIrisProjectionTarget;
	private static Matrix4f activeIrisOriginalProjection;
	private static boolean activeIrisFogCaptured;
	private static boolean irisFogHookReported;
	private static boolean irisFogRangeReported;
	private static boolean irisFogSkipReported;
	/**
	 * The fog range as it was before prepareIrisFrameFog widened it, and the widened range that
	 * later layer calls in the same frame re-apply.
	 */
	private static float activeIrisOriginalFogStart;
	private static float activeIrisOriginalFogEnd;
	private static float activeIrisExtendedFogStart;
	private static float activeIrisExtendedFogEnd;
	/**
	 * Eight seconds between resends; twice this without any status counts as no acknowledgement.
	 */
	private static final long HEARTBEAT_INTERVAL_NANOS = 8_000_000_000L;

	private GeometryClipmapClient() {
	}

	public static boolean isEnabled() {
		return GeometryClipmapSettings.isEnabled();
	}

	/**
	 * Settings and render state must change on the client thread, so a call from another thread is
	 * re-queued onto it and returns at once.
	 */
	public static void toggleEnabled() {
		final var minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			minecraft.execute(GeometryClipmapClient::toggleEnabled);
			return;
		}
		final boolean next = !GeometryClipmapSettings.isEnabled();
		try {
			GeometryClipmapSettings.setEnabled(next);
		} catch (final IllegalStateException failure) {
			reportStatus(minecraft,
				"[RealScale] Clipmap: COULD NOT SAVE THE ON/OFF SETTING - " + failure.getMessage());
			return;
		}
		clear();
		// Resetting the level and distance makes the next tick issue a fresh request, even if the
		// same world is still loaded.
		lastLevel = null;
		lastNearChunks = -1;
		cameraVantageReported = false;
		reportStatus(minecraft, next
			? "[RealScale] Clipmap: ON - automatic terrain rendering will initialize"
			: "[RealScale] Clipmap: OFF - automatic terrain rendering stopped");
	}


	public static void accept(final ClipmapHeightTilePayload payload) {
		if (!GeometryClipmapSettings.isEnabled()) return;
		final var minecraft = Minecraft.getInstance();
		// Tiles from an older request, another dimension, or before any request are dropped
		// without touching the assembler.
		if (minecraft.level == null || activeRequestId <= 0L
			|| payload.requestId() != activeRequestId
			|| !minecraft.level.dimension().location().toString().equals(payload.dimensionKey())) return;
		// A true result means the assembler now has a new active snapshot; the proxy buffer is
		// re-keyed to it and the stall timer restarts.
		if (TILES.accept(payload.requestId(), payload.levelIndex(), payload.gridCells(),
			payload.cellSpacingBlocks(), payload.originX(), payload.originZ(),
			payload.nearRenderDistanceChunks(), payload.dimensionKey(), payload)) {
			final var key = TILES.activeKey();
			PROXY_BUFFER.onHeightSnapshot(key);
			final int received = TILES.activeTiles().size();
			lastReportedTileCount = received;
			serverStateSinceNanos = System.nanoTime();
			waitingDiagnosticShown = false;
			// A snapshot with fewer than all levels can already be drawn, so partial counts are
			// shown as progress in the action bar.
			if (received < ClipmapStatusPayload.LEVEL_COUNT) {
				reportProgress(minecraft, "[RealScale] Clipmap: RENDERABLE LOD PREFIX (" + received + "/6)");
			}
			if (DEBUG) {
				System.out.printf(Locale.ROOT, "[RealScale Geometry Clipmap] CLIENT_LOD_ACTIVE levels=%d center=(%d,%d)%n", received, key.centerX(), key.centerZ());
			}
			// The chat notice and first-snapshot timing are recorded once per request, and only
			// for a complete set; that flag also stops the heartbeat resends.
			if (!firstSnapshotRecorded && received == ClipmapStatusPayload.LEVEL_COUNT) {
				firstSnapshotRecorded = true;
				reportStatus(minecraft, "[RealScale] Clipmap: SNAPSHOT READY (6/6 height levels)");
				if (DEBUG && requestStartedNanos != 0L) {
					System.out.printf(Locale.ROOT, "[RealScale Geometry Clipmap] firstSnapshotReady=%.1fms dimension=%s center=(%d,%d)%n", (System.nanoTime() - requestStartedNanos) / 1_000_000.0D, key.dimension(), key.centerX(), key.centerZ());
				}
			}
		} else {
			// Tiles still pending: progress is shown only when the pending count changes and is
			// above zero, so repeated tiles for the same level stay silent.
			final int received = TILES.pendingLevelCount();
			if (received != lastReportedTileCount && received > 0) {
				lastReportedTileCount = received;
				waitingDiagnosticShown = false;
				reportProgress(minecraft, "[RealScale] Clipmap: RECEIVING HEIGHT TILES (" + received + "/6)");
			}
		}
	}

	public static void accept(final ClipmapStatusPayload payload) {
		if (!GeometryClipmapSettings.isEnabled()) return;
		final var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || activeRequestId <= 0L
			|| payload.requestId() != activeRequestId
			|| !minecraft.level.dimension().location().toString().equals(payload.dimensionKey())) {
			return;
		}
		final long now = System.nanoTime();
		// A change in state, completed levels or detail text counts as progress and resets the
		// stall timer; queue depth alone does not.
		final boolean stateChanged = payload.state() != serverStatus
			|| payload.completedLevels() != serverCompletedLevels
			|| !payload.detail().equals(serverDetail);
		// The last-status time is refreshed on every matching packet, so a repeated unchanged
		// status still proves the server is answering.
		lastServerStatusNanos = now;
		if (stateChanged) {
			serverStateSinceNanos = now;
			waitingDiagnosticShown = false;
		}
		serverStatus = payload.state();
		serverCompletedLevels = payload.completedLevels();
		serverQueueDepth = payload.queueDepth();
		serverDetail = payload.detail();
		// Fields are stored before this check so the stall message reads current values, while
		// player-facing messages appear only on a change.
		if (!stateChanged) return;
		switch (payload.state()) {
			case ClipmapStatusPayload.REQUEST_ACCEPTED -> reportStatus(minecraft, "[RealScale] Clipmap: SERVER ACKNOWLEDGED REQUEST");
			case ClipmapStatusPayload.UNSUPPORTED_WORLD -> {
				// Set here, this flag stops further heartbeat resends until the next request.
				unsupportedWorld = true;
				reportStatus(minecraft, "[RealScale] Clipmap: UNSUPPORTED WORLD - " + payload.detail());
			}
			case ClipmapStatusPayload.QUEUED -> reportStatus(minecraft, "[RealScale] Clipmap: QUEUED - " + payload.detail());
			case ClipmapStatusPayload.SAMPLING -> reportProgress(minecraft, "[RealScale] Clipmap: " + payload.detail());
			case ClipmapStatusPayload.SNAPSHOT_SENT -> reportStatus(minecraft, "[RealScale] Clipmap: SERVER SENT 6/6 TILES");
			case ClipmapStatusPayload.BUSY -> reportStatus(minecraft, "[RealScale] Clipmap: SERVER BUSY - " + payload.detail());
			case ClipmapStatusPayload.FAILED -> reportStatus(minecraft, "[RealScale] Clipmap: SAMPLING FAILED - " + payload.detail());
			case ClipmapStatusPayload.STALLED -> reportStatus(minecraft, "[RealScale] Clipmap: SAMPLER STALLED - " + payload.detail());
			default -> {
			}
		}
	}

	public static void accept(final ClipmapSurfaceProxyPayload payload) {
		if (!GeometryClipmapSettings.isEnabled()) return;
		final var minecraft = Minecraft.getInstance();
		if (minecraft.level == null || activeRequestId <= 0L
			|| payload.requestId() != activeRequestId
			|| !minecraft.level.dimension().location().toString().equals(payload.dimensionKey())) return;
		// The active tile key is passed along so the buffer can pair these proxies with the
		// snapshot now on screen.
		PROXY_BUFFER.accept(payload.requestId(), payload.dimensionKey(), payload.centerX(),
			payload.centerZ(), payload.proxies(), TILES.activeKey());
		if (DEBUG) {
			System.out.printf(Locale.ROOT,
				"[RealScale Geometry Clipmap] CLIENT_PROXY_RECEIVED center=(%d,%d) count=%d%n",
				payload.centerX(), payload.centerZ(), payload.proxies().size());
		}
	}

	@SubscribeEvent
	public static void onClientTick(final ClientTickEvent.Post event) {
		final var minecraft = Minecraft.getInstance();
		// Undoes any projection or fog override left by a frame that never reached AFTER_LEVEL, so
		// an override never outlives one tick.
		restoreIrisProjectionFrame();
		if (!GeometryClipmapSettings.isEnabled() || minecraft.level == null || minecraft.player == null) {
			// clear() runs only when something is held, but lastLevel and lastNearChunks are reset
			// every time so re-enabling always sends a new request.
			if (lastLevel != null || activeRequestId != 0L) clear();
			lastLevel = null;
			lastNearChunks = -1;
			return;
		}
		final var level = minecraft.level;
		// Render distance is clamped to 2..64 chunks, e.g. 1 becomes 2, 12 stays 12, 96 becomes
		// 64.
		final int nearChunks = Math.max(2, Math.min(64, minecraft.options.getEffectiveRenderDistance()));
		if (level != lastLevel || nearChunks != lastNearChunks) {
			clear();
			lastLevel = level;
			lastNearChunks = nearChunks;
			activeRequestId = nextRequestId();
			requestStartedNanos = System.nanoTime();
			firstSnapshotRecorded = false;
			firstRenderSubmitted = false;
			lastRequestSentNanos = requestStartedNanos;
			lastServerStatusNanos = 0L;
			serverStateSinceNanos = requestStartedNanos;
			waitingDiagnosticShown = false;
			serverStatus = -1;
			serverCompletedLevels = 0;
			serverQueueDepth = 0;
			serverDetail = "";
			lastReportedTileCount = 0;
			retryCount = 0;
			unsupportedWorld = false;
			reportStatus(minecraft, "[RealScale] Clipmap: REQUEST SENT - awaiting server acknowledgement");
			PacketDistributor.sendToServer(new ClipmapRequestPayload(nearChunks, activeRequestId));
		}
		// The assembler may hold a pending snapshot until the player is near its center; a
		// promotion re-keys the proxy buffer like a newly accepted snapshot.
		if (TILES.promotePendingForCamera(minecraft.player.getX(), minecraft.player.getZ())) {
			PROXY_BUFFER.onHeightSnapshot(TILES.activeKey());
		}
		final long now = System.nanoTime();
		// Resends go out only while no full snapshot is recorded, the world is supported, and a
		// request is active, at most once per eight seconds.
		if (!firstSnapshotRecorded && !unsupportedWorld && activeRequestId > 0L
			&& (now - lastRequestSentNanos) >= HEARTBEAT_INTERVAL_NANOS) {
			PacketDistributor.sendToServer(new ClipmapRequestPayload(nearChunks, activeRequestId));
			lastRequestSentNanos = now;
			retryCount++;
			// At most one diagnostic per silent period: "no acknowledgement" if no status ever
			// arrived or none for over 16 s, otherwise "no progress" if the state has not changed
			// for over 90 s.
			if (!waitingDiagnosticShown
				&& (lastServerStatusNanos == 0L
					|| (now - lastServerStatusNanos) > HEARTBEAT_INTERVAL_NANOS * 2L)) {
				waitingDiagnosticShown = true;
				reportStatus(minecraft, "[RealScale] Clipmap: NO SERVER ACKNOWLEDGEMENT - resending request #" + retryCount);
			} else if (!waitingDiagnosticShown && serverStateSinceNanos != 0L
				&& (now - serverStateSinceNanos) > 90_000_000_000L) {
				waitingDiagnosticShown = true;
				final String stalledState = switch (serverStatus) {
					case ClipmapStatusPayload.REQUEST_ACCEPTED -> "server acknowledged request but sampler has not started";
					case ClipmapStatusPayload.SAMPLING -> "sampler has not advanced; last progress: " + serverDetail;
					case ClipmapStatusPayload.QUEUED -> "still queued; sampler queue depth " + serverQueueDepth;
					// The higher of the active and pending counts is shown, since a partial
					// snapshot may already be active while more levels wait.
					case ClipmapStatusPayload.SNAPSHOT_SENT -> "server sent snapshot but client has "
						+ Math.max(TILES.activeTiles().size(), TILES.pendingLevelCount())
						+ "/6 tiles";
					case ClipmapStatusPayload.BUSY -> "server is busy: " + serverDetail;
					case ClipmapStatusPayload.FAILED -> "server sampling failed: " + serverDetail;
					case ClipmapStatusPayload.STALLED -> "sampler watchdog fired: " + serverDetail;
					default -> "server state is unknown";
				};
				reportStatus(minecraft, "[RealScale] Clipmap: NO PROGRESS - " + stalledState);
			}
		}
	}

	@SubscribeEvent
	public static void onRenderLevel(final RenderLevelStageEvent event) {
		// A one-time debug line once the camera reaches a height of 1100 blocks, or 2300 with the
		// smoke camera; the flag is cleared again only on the raw OpenGL path.
		if (DEBUG && !cameraVantageReported && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			final Vec3 cameraPosition = event.getCamera().getPosition();
			final double cameraVantageThreshold = SMOKE_CAMERA ? 2_300.0D : 1_100.0D;
			if (cameraPosition.y >= cameraVantageThreshold) {
				cameraVantageReported = true;
				final Minecraft minecraft = Minecraft.getInstance();
				if (SMOKE_CAMERA && minecraft.player != null) {
					// Fixed orientation for the smoke-test camera.
					minecraft.player.setYRot(0.0F);
					minecraft.player.setXRot(18.0F);
					minecraft.player.setYHeadRot(0.0F);
				}
				// With no player the angles are printed as zero.
				final float pitch = minecraft.player == null ? 0.0F : minecraft.player.getXRot();
				final float yaw = minecraft.player == null ? 0.0F : minecraft.player.getYRot();
				System.out.printf(
					Locale.ROOT,
					"[RealScale Geometry Clipmap] CLIENT_CAMERA_VANTAGE_READY: x=%.1f y=%.1f z=%.1f pitch=%.1f yaw=%.1f%n",
					cameraPosition.x,
					cameraPosition.y,
					cameraPosition.z,
					pitch,
					yaw
				);
			}
		}

		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			// Restore the shared projection and fog once the level has been rendered.
			restoreIrisProjectionFrame();
			return;
		}

		// Solid, cutout and translucent stages submit the clipmap through the Iris-native path.
		final RenderType irisLayer = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
			? RenderType.solid()
			: event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS
				? RenderType.cutout()
				: event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
					? RenderType.translucent()
					: null;
		if (irisLayer != null) {
			// renderIrisNativeLayer does its own enabled, Iris and key checks, so this branch only
			// forwards the camera and matrices.
			renderIrisNativeLayer(
				irisLayer,
				event.getCamera().getPosition().x,
				event.getCamera().getPosition().y,
				event.getCamera().getPosition().z,
				event.getModelViewMatrix(),
				event.getProjectionMatrix());
			return;
		}

		if (!GeometryClipmapSettings.isEnabled() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
		final var minecraft = Minecraft.getInstance();
		// Nothing is drawn until a snapshot is active.
		if (minecraft.level == null || TILES.activeKey() == null) return;
		final var iris = IrisRenderCompatibility.current();
		if (iris.shadowPass()) {
			// Only the native Iris path takes part in the shadow pass.
			return;
		}
		// On the native path AFTER_SKY only installs the extended projection; if that fails, the
		// block stages find no active scope and skip drawing.
		if (iris.allowsIrisNativeRenderer() && IrisRenderCompatibility.hasNativeProjectionBridge()) {
			// Extend the shared frame projection here; the terrain itself is drawn from the
			// solid, cutout and translucent stages.
			if (!beginIrisProjectionFrame(event)) {
				// Each compatibility notice is shown once until the raw path resets the flag or
				// clear() runs.
				if (!irisCompatibilityNoticeShown) {
					irisCompatibilityNoticeShown = true;
					reportStatus(minecraft, "[RealScale] Clipmap: FAILED TO EXTEND SHARED IRIS/G-BUFFER PROJECTION - native draw paused safely");
				}
				return;
			}
			if (!irisCompatibilityNoticeShown) {
				irisCompatibilityNoticeShown = true;
				reportStatus(minecraft, "[RealScale] Clipmap: IRIS NATIVE TERRAIN PATH ACTIVE - shared frame projection extended; waiting for solid/cutout/water passes");
			}
			return;
		}
		if (iris.allowsIrisNativeRenderer() && !IrisRenderCompatibility.hasNativeProjectionBridge()) {
			if (!irisCompatibilityNoticeShown) {
				irisCompatibilityNoticeShown = true;
				reportStatus(minecraft, "[RealScale] Clipmap: this Iris build lacks the required G-buffer projection bridge; native draw paused safely");
			}
			return;
		}
		if (!iris.allowsRawOpenGlRenderer()) {
			if (!irisCompatibilityNoticeShown) {
				irisCompatibilityNoticeShown = true;
				reportStatus(minecraft, "[RealScale] Clipmap: IRIS API UNAVAILABLE - custom draw paused safely");
			}
			return;
		}
		// Reaching here means the raw OpenGL path is usable, so the notices may appear again if
		// Iris state changes later.
		irisCompatibilityNoticeShown = false;
		cameraVantageReported = false;
		final var key = TILES.activeKey();
		// A snapshot still keyed to an older request is not drawn.
		if (key == null || key.requestId() != activeRequestId) return;
		final double cameraX = event.getCamera().getPosition().x;
		final double cameraZ = event.getCamera().getPosition().z;
		// The camera must stay within half the grid's finest-level extent of the snapshot center,
		// e.g. 256 cells at 2 blocks give 256 blocks on each axis; beyond that the draw is skipped
		// until a newer snapshot is active.
		final double safeX = (double) key.gridCells() * key.baseSpacing() / 2.0D;
		if (Math.abs(cameraX - key.centerX()) > safeX || Math.abs(cameraZ - key.centerZ()) > safeX) return;
		final var proxies = PROXY_BUFFER.activeFor(key);
		final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		final ClipmapEnvironment.State environment = ClipmapEnvironment.from(minecraft.level, partialTick);
		final boolean drawSubmitted = GeometryClipmapRenderer.render(
				event, TILES.activeTiles(), minecraft.level.dimension().location().toString(),
				proxies == null ? List.of() : proxies, environment);
		// Only a submitted draw marks the first render, so the notice and timing reflect an actual
		// GPU submission.
		if (!drawSubmitted) return;
		if (!firstRenderSubmitted) {
			firstRenderSubmitted = true;
			reportStatus(minecraft, "[RealScale] Clipmap: GPU DRAW SUBMITTED (visual visibility not yet verified)");
			if (DEBUG && requestStartedNanos != 0L) {
				System.out.printf(Locale.ROOT, "[RealScale Geometry Clipmap] firstEligibleRenderSubmission=%.1fms%n", (System.nanoTime() - requestStartedNanos) / 1_000_000.0D);
			}
		}
	}

	private static boolean beginIrisProjectionFrame(final RenderLevelStageEvent event) {
		// Any earlier override is undone first; otherwise the copy below would save an
		// already-extended matrix as the original.
		restoreIrisProjectionFrame();
		final var key = TILES.activeKey();
		final Matrix4f target = event.getProjectionMatrix();
		if (key == null || target == null) return false;
		// The event's matrix is modified in place, so this copy is the only way to put it back.
		final Matrix4f original = new Matrix4f(target);
		IrisRenderCompatibility.ProjectionScope scope = null;
		try {
			final var fogRange = ClipmapFogRange.forGrid(
					key.gridCells(), key.baseSpacing(), ClipmapStatusPayload.LEVEL_COUNT);
			final Matrix4f extended = new Matrix4f(target);
			// Push the far plane past the clipmap's outer fog distance.
			ClipmapProjectionMath.extendFarPlane(extended, fogRange.endBlocks() * 1.5F);
			scope = IrisRenderCompatibility.overrideGbufferProjection(extended);
			// If Iris returns no scope, the target has not yet been changed, so returning false
			// leaves the camera projection as it was.
			if (scope == null) return false;
			target.set(extended);
			activeIrisProjectionTarget = target;
			activeIrisOriginalProjection = original;
			activeIrisProjectionScope = scope;
			return true;
		} catch (final RuntimeException | LinkageError failure) {
			if (scope != null) scope.close();
			// Restore immediately so the camera projection is never left modified.
			target.set(original);
			System.err.println("[RealScale Iris Clipmap] frame projection extension failed safely: "
				+ failure.getClass().getSimpleName() + ": " + failure.getMessage());
			return false;
		}
	}

	/**
	 * Widens the shader fog range to the clipmap's fog range while the Iris projection override
	 * is active, remembering the original range so it can be restored at the end of the frame.
	 */
	public static void prepareIrisFrameFog() {
		if (SMOKE_CAMERA && !irisFogHookReported) {
			irisFogHookReported = true;
			System.out.printf(Locale.ROOT,
					"[RealScale Iris Clipmap] IRIS_FOG_PREPARE_HOOK_HIT scope=%s nearChunks=%d%n",
					activeIrisProjectionScope != null, lastNearChunks);
		}
		// Fog is widened only while a projection override is active and a request has been made
		// with at least two chunks.
		if (!GeometryClipmapSettings.isEnabled() || activeIrisProjectionScope == null
			|| lastNearChunks < 2) return;
		final var minecraft = Minecraft.getInstance();
		// Fog stays unchanged while the camera is inside a fluid or other fog type.
		if (minecraft.level == null
			|| minecraft.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE) return;
		final var key = TILES.activeKey();
		if (key == null || key.requestId() != activeRequestId) return;
		// After the first capture in a frame, the stored range is re-applied; the current values
		// may already be widened and must not be saved as the original.
		if (activeIrisFogCaptured) {
			RenderSystem.setShaderFogStart(activeIrisExtendedFogStart);
			RenderSystem.setShaderFogEnd(activeIrisExtendedFogEnd);
			return;
		}
		final float originalStart = RenderSystem.getShaderFogStart();
		final float originalEnd = RenderSystem.getShaderFogEnd();
		// The fog end must be at least 55% of the render distance to be treated as normal fog,
		// e.g. 12 chunks give 105.6 blocks; a shorter end is left alone.
		final float minimumNormalFogEnd = Math.max(16.0F, lastNearChunks * 16.0F * 0.55F);
		if (!Float.isFinite(originalStart) || !Float.isFinite(originalEnd)
			|| originalEnd <= originalStart || originalEnd < minimumNormalFogEnd) {
			if (SMOKE_CAMERA && !irisFogSkipReported) {
				irisFogSkipReported = true;
				System.out.printf(
						Locale.ROOT,
						"[RealScale Iris Clipmap] IRIS_FOG_RANGE_SKIPPED originalStart=%.1f originalEnd=%.1f minimumEnd=%.1f%n",
						originalStart,
						originalEnd,
						minimumNormalFogEnd);
			}
			return;
		}
		final var fogRange = ClipmapFogRange.forGrid(key.gridCells(), key.baseSpacing(), ClipmapStatusPayload.LEVEL_COUNT);
		// Both values only ever grow: the widened range never starts or ends closer than the
		// original.
		final float extendedStart = Math.max(originalStart, fogRange.startBlocks());
		final float extendedEnd = Math.max(originalEnd, fogRange.endBlocks() * 1.5F);
		if (!Float.isFinite(extendedStart) || !Float.isFinite(extendedEnd)
			|| extendedEnd <= extendedStart) return;
		activeIrisOriginalFogStart = originalStart;
		activeIrisOriginalFogEnd = originalEnd;
		activeIrisExtendedFogStart = extendedStart;
		activeIrisExtendedFogEnd = extendedEnd;
		activeIrisFogCaptured = true;
		RenderSystem.setShaderFogStart(extendedStart);
		RenderSystem.setShaderFogEnd(extendedEnd);
		if (SMOKE_CAMERA && !irisFogRangeReported) {
			irisFogRangeReported = true;
			System.out.printf(
					Locale.ROOT,
					"[RealScale Iris Clipmap] IRIS_FOG_RANGE original=(%.1f,%.1f) extended=(%.1f,%.1f)%n",
					originalStart,
					originalEnd,
					extendedStart,
					extendedEnd);
		}
	}

	/**
	 * Fields are cleared before any restoration, so a failure in one step cannot leave stale state
	 * that a later frame would restore again.
	 */
	private static void restoreIrisProjectionFrame() {
		final var target = activeIrisProjectionTarget;
		final var original = activeIrisOriginalProjection;
		final var scope = activeIrisProjectionScope;
		final boolean restoreFog = activeIrisFogCaptured;
		final float originalFogStart = activeIrisOriginalFogStart;
		final float originalFogEnd = activeIrisOriginalFogEnd;
		activeIrisProjectionTarget = null;
		activeIrisOriginalProjection = null;
		activeIrisProjectionScope = null;
		activeIrisFogCaptured = false;
		try {
			if (target != null && original != null) target.set(original);
		} finally {
			// Nested finally blocks make sure fog is restored and the scope is closed even if
			// writing back the matrix throws.
			try {
				if (restoreFog) {
					RenderSystem.setShaderFogStart(originalFogStart);
					RenderSystem.setShaderFogEnd(originalFogEnd);
				}
			} finally {
				if (scope != null) scope.close();
			}
		}
	}

	/**
	 * Submits the clipmap terrain into one Iris-owned terrain layer.
	 */
	public static void renderIrisNativeLayer(
			final RenderType renderType, final double cameraX, final double cameraY,
			final double cameraZ, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix) {
		if (!GeometryClipmapSettings.isEnabled() || lastNearChunks < 2) return;
		final var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) return;
		final var iris = IrisRenderCompatibility.current();
		if (!iris.allowsIrisNativeRenderer() || !IrisRenderCompatibility.hasNativeProjectionBridge()) return;
		final var key = TILES.activeKey();
		if (key == null || key.requestId() != activeRequestId) return;
		// The shadow pass skips the distance check and draws with the projection it was given.
		if (!iris.shadowPass()) {
			final double safeX = (double) key.gridCells() * key.baseSpacing() / 2.0D;
			final double safeZ = safeX;
			if (Math.abs(cameraX - key.centerX()) > safeX || Math.abs(cameraZ - key.centerZ()) > safeZ) return;
		}
		Matrix4f drawProjection = projectionMatrix;
		if (!iris.shadowPass()) {
			// Outside the shadow pass the draw needs the override from AFTER_SKY; without it the
			// layer is skipped instead of drawing past the normal far plane.
			if (activeIrisProjectionScope == null || activeIrisProjectionTarget == null) return;
			// Outside the shadow pass, draw with the extended frame projection.
			drawProjection = activeIrisProjectionTarget;
			prepareIrisFrameFog();
		}
		final var proxies = PROXY_BUFFER.activeFor(key);
		final boolean submitted = IrisNativeClipmapRenderer.renderLayer(
				renderType, TILES.activeTiles(), minecraft.level.dimension().location().toString(),
				key.requestId(), key.centerX(), key.centerZ(), lastNearChunks,
				proxies == null ? List.of() : proxies, minecraft.level,
				cameraX, cameraY, cameraZ, frustumMatrix, drawProjection, iris.shadowPass());
		// The first-draw notice counts only non-shadow submissions.
		if (submitted && !iris.shadowPass() && !firstIrisRenderSubmitted) {
			firstIrisRenderSubmitted = true;
			reportStatus(minecraft, "[RealScale] Clipmap: IRIS NATIVE TERRAIN DRAW SUBMITTED (visual visibility not yet verified)");
			if (DEBUG && requestStartedNanos != 0L) {
				System.out.printf(Locale.ROOT,
					"[RealScale Geometry Clipmap] firstIrisNativeDraw=%.1fms shadowPass=%s%n",
					(System.nanoTime() - requestStartedNanos) / 1_000_000.0D, iris.shadowPass());
			}
		}
	}

	/**
	 * Progress goes to the action bar, so it replaces itself instead of filling chat.
	 */
	private static void reportProgress(final Minecraft minecraft, final String message) {
		if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal(message), true);
		System.out.println("[RealScale Geometry Clipmap] " + message);
	}

	/**
	 * Status messages go to chat, and both kinds are echoed to standard output even with no
	 * player.
	 */
	private static void reportStatus(final Minecraft minecraft, final String message) {
		if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal(message), false);
		System.out.println("[RealScale Geometry Clipmap] " + message);
	}


	/**
	 * At Long.MAX_VALUE the sequence wraps to 0 and then increments, so the id is always at least
	 * 1 and never collides with the "no request" value 0.
	 */
	private static long nextRequestId() {
		if (requestSequence == Long.MAX_VALUE) requestSequence = 0L;
		return ++requestSequence;
	}

	private static void clear() {
		activeRequestId = 0L;
		lastReportedIrisFar = -1;
		TILES.clear();
		PROXY_BUFFER.clear();
		requestStartedNanos = 0L;
		firstSnapshotRecorded = false;
		firstRenderSubmitted = false;
		firstIrisRenderSubmitted = false;
		lastRequestSentNanos = 0L;
		lastServerStatusNanos = 0L;
		serverStateSinceNanos = 0L;
		waitingDiagnosticShown = false;
		serverStatus = -1;
		serverCompletedLevels = 0;
		serverQueueDepth = 0;
		serverDetail = "";
		lastReportedTileCount = -1;
		retryCount = 0;
		unsupportedWorld = false;
		irisCompatibilityNoticeShown = false;
		// Restoring GL state and disposing renderer resources happens only on the client thread;
		// from any other thread only the fields are reset.
		if (Minecraft.getInstance().isSameThread()) {
			restoreIrisProjectionFrame();
			GeometryClipmapRenderer.dispose();
			IrisNativeClipmapRenderer.dispose();
		}
	}

	// Extends the far distance reported to Iris to the clipmap radius while the native Iris
	// path is live for the current request; otherwise the vanilla value is returned unchanged.
	private static final boolean EXTEND_IRIS_FAR =
			Boolean.parseBoolean(System.getProperty(
					"realscale.experimental.geometryclipmap.irisFarUniform", "true"));
	/**
	 * The last far distance printed, so the debug line appears only when the value changes;
	 * clear() resets it to -1.
	 */
	private static int lastReportedIrisFar = -1;

	public static int irisFarDistanceBlocks(final int vanillaFar) {
		if (!GeometryClipmapSettings.isEnabled() || !EXTEND_IRIS_FAR) return vanillaFar;
		if (lastLevel == null) return vanillaFar;
		final var key = TILES.activeKey();
		final var minecraft = Minecraft.getInstance();
		if (minecraft.level != lastLevel || key == null
			|| key.requestId() != activeRequestId
			|| !IrisRenderCompatibility.hasNativeProjectionBridge()
			|| !IrisRenderCompatibility.current().allowsIrisNativeRenderer()) return vanillaFar;
		// Far radius in blocks is half the grid times base spacing times 32, e.g. 256 cells at 2
		// blocks give 128 × 2 × 32 = 8192; long arithmetic avoids int overflow.
		final long radius = key.gridCells() / 2L * key.baseSpacing() * 32L;
		// The result is capped at Integer.MAX_VALUE and never drops below the vanilla value.
		final int extended = (int) Math.max(vanillaFar, Math.min((long) Integer.MAX_VALUE, radius));
		if (DEBUG && extended != lastReportedIrisFar) {
			lastReportedIrisFar = extended;
			System.out.printf(Locale.ROOT,
				"[RealScale Iris Clipmap] IRIS_FAR_UNIFORM vanilla=%d clipmap=%d%n",
				vanillaFar, extended);
		}
		return extended;
	}
}
