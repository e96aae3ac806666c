package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.serialization.JsonOps;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.dordarix.neoforge.client.clipmap.ClipmapHeightQuantizer;
import org.dordarix.neoforge.client.clipmap.ClipmapProxySnapshotBuffer;
import org.dordarix.neoforge.client.clipmap.ClipmapSnapshotAssembler;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapClient;
import org.dordarix.neoforge.client.clipmap.VisibleSurfaceProxy;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/** The clipmap and the GPU profiler with real OpenGL in the game's window (Mesa's llvmpipe under Xvfb). */
class GlRenderingTest {
    private static Minecraft mc;

    @BeforeAll
    static void openWindow() {
        mc = ClientWorld.enter();
        // Opens the window; its context is current on this thread, the render thread, before any frame runs.
        mc.getWindow();
    }

    @AfterAll
    static void forgetSetting() throws Exception {
        Files.deleteIfExists(Path.of("config", "realscale-geometry-clipmap.json"));
    }

    /** The window's back buffer, top row first. */
    private static BufferedImage frame() {
        Window window = mc.getWindow();
        int w = window.getWidth(), h = window.getHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = ((h - 1 - y) * w + x) * 4;
            image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
        }
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        return image;
    }

    private static boolean near(int rgb, int other) {
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((rgb >> shift & 0xFF) - (other >> shift & 0xFF)) > 2) return false;
        return true;
    }

    @Test
    @SuppressWarnings("unchecked")
    void clipmapDrawsSixLevelsAndProxiesAtAfterSky() throws Exception {
        LoadedMod.ensureLoaded();
        DensityFunction depth = DensityFunction.HOLDER_HELPER_CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString(ClipmapExchangeTest.DEPTH)).getOrThrow();
        MinecraftServer server = ClipmapExchangeTest.join("realscale:natural_automate", "forest", depth);
        ClipmapSnapshotAssembler<ClipmapHeightTilePayload> tiles = ClipmapExchangeTest.snapshot();
        var proxyBuffer = (ClipmapProxySnapshotBuffer<List<VisibleSurfaceProxy>>) ClientWorld.getStatic(GeometryClipmapClient.class, "PROXY_BUFFER");
        ClipmapExchangeTest.tickUntil(server, () -> tiles.activeTiles().size() == 6 && proxyBuffer.activeFor(tiles.activeKey()) != null);
        assertFalse(proxyBuffer.activeFor(tiles.activeKey()).isEmpty());
        double highest = 63;
        for (ClipmapHeightTilePayload tile : tiles.activeTiles().values()) for (short s : tile.heights()) {
            highest = Math.max(highest, ClipmapHeightQuantizer.decode(s & 0xFFFF, tile.minHeight(), tile.maxHeight()));
        }

        // At noon, eye 200 blocks above the highest terrain, looking 30 degrees down along +Z; the fog (and clear)
        // colour a sky blue.
        mc.level.setDayTime(6000);
        mc.player.setPos(0.5, highest + 200 - mc.player.getEyeHeight(), 0.5);
        mc.player.setYRot(0.0F);
        mc.player.setXRot(30.0F);
        RenderSystem.setShaderFogColor(0.62F, 0.76F, 0.95F);
        int clear = 158 << 16 | 194 << 8 | 242;
        mc.gameRenderer.render(DeltaTracker.ZERO, true);
        BufferedImage image = frame();
        assertTrue(ImageIO.write(image, "png", new File("../clipmap-after-sky.png")));

        // Each pixel's ray from the eye meets the terrain surface (sea level 63 up to the highest height) between
        // dMin and dMax blocks away horizontally: inside the near clip (176 blocks at 12 chunks) or above the horizon
        // it must keep the clear colour; wholly between the near clip and the fog it must show terrain.
        int w = image.getWidth(), h = image.getHeight(), sky = 0, hole = 0, terrain = 0;
        float tan = (float) Math.tan(Math.toRadians(35));
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            Vector3f ray = mc.gameRenderer.getMainCamera().rotation().transform(new Vector3f(
                    (2 * (x + 0.5F) / w - 1) * tan * w / h, (1 - 2 * (y + 0.5F) / h) * tan, -1));
            double k = Math.hypot(ray.x, ray.z) / -ray.y, dMin = 200 * k, dMax = (highest + 200 - 63) * k;
            int rgb = image.getRGB(x, y) & 0xFFFFFF;
            if (ray.y >= 0 || dMax < 168) {
                assertTrue(near(rgb, clear), x + "," + y + ": " + Integer.toHexString(rgb));
                if (ray.y >= 0) sky++; else hole++;
            } else if (dMin > 184 && dMax < 8000) {
                assertFalse(near(rgb, clear), x + "," + y);
                terrain++;
            }
        }
        assertTrue(sky > 10_000 && hole > 10_000 && terrain > 50_000, sky + " " + hole + " " + terrain);
        // Each level's noise origin lies whole periods of the shader's noise (262144 blocks) from its world origin,
        // so all levels show the same noise at a point.
        int program = (int) ClientWorld.getStatic(Class.forName("org.dordarix.neoforge.client.clipmap.GeometryClipmapRenderer"), "program");
        float[] noise = new float[2];
        for (var level : tiles.activeTiles().entrySet()) {
            GL20.glGetUniformfv(program, GL20.glGetUniformLocation(program, "uNoiseOrigin[" + level.getKey() + "]"), noise);
            assertEquals(0, Math.floorMod((long) noise[0] - level.getValue().originX(), 262_144L), "level " + level.getKey());
            assertEquals(0, Math.floorMod((long) noise[1] - level.getValue().originZ(), 262_144L), "level " + level.getKey());
        }

        // The proxies are what changes when the same frame is drawn without them.
        proxyBuffer.clear();
        mc.gameRenderer.render(DeltaTracker.ZERO, true);
        BufferedImage bare = frame();
        int changed = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (!near(image.getRGB(x, y), bare.getRGB(x, y))) changed++;
        assertTrue(changed > 200, "proxy pixels: " + changed);
    }

    @Test
    void gpuProfilerCollectsFrameSpansWithAContext() {
        for (int i = 0; i < 60; i++) mc.runTick(true);
        RealScaleGpuTimestampProfiler.Snapshot gpu = RealScaleGpuTimestampProfiler.snapshot();
        assertTrue(gpu.enabled() && gpu.supported(), gpu.toString());
        // Each of the 16 query slots is read back when it comes round again, once its frame has finished.
        assertTrue(gpu.samples() >= 30 && gpu.samples() + gpu.skippedBusySlots() == 60 - 16, gpu.toString());
        assertTrue(gpu.meanMs() > 0 && gpu.maxMs() >= gpu.meanMs(), gpu.toString());
    }
}
