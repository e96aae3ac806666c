/*
 * Checks the rules the clipmap exchange relies on, one component per test: payload codecs, the
 * level layout, height-grid sampling and reuse, height quantizing, snapshot and proxy assembly,
 * request epochs, the persisted setting and shader-API detection. Tests about restarts load the
 * class under test through another class loader and call it by reflection. The codec buffers use
 * an empty registry access.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.fml.ModList;

import org.dordarix.neoforge.client.clipmap.ClipmapHeightGrid;
import org.dordarix.neoforge.client.clipmap.ClipmapHeightQuantizer;
import org.dordarix.neoforge.client.clipmap.ClipmapProxySnapshotBuffer;
import org.dordarix.neoforge.client.clipmap.ClipmapSnapshotAssembler;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapLayout;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapSettings;
import org.dordarix.neoforge.client.clipmap.IrisRenderCompatibility;
import org.dordarix.neoforge.client.clipmap.VisibleSurfaceProxy;
import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.dordarix.neoforge.network.ClipmapRequestPayload;
import org.dordarix.neoforge.network.ClipmapStatusPayload;
import org.dordarix.neoforge.network.ClipmapSurfaceProxyPayload;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The rules the clipmap exchange rests on. */
class ClipmapRulesTest {
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    /**
     * Encodes and decodes on one buffer and requires every byte to be consumed, so a decoder that
     * reads fewer bytes than the encoder wrote fails here.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = buffer();
        codec.encode(buffer, value);
        T back = codec.decode(buffer);
        assertEquals(0, buffer.readableBytes());
        return back;
    }

    @Test
    void payloadsRoundTripAndRefuseMalformedInput() {
        ClipmapRequestPayload request = new ClipmapRequestPayload(12, 7L);
        assertEquals(request, roundTrip(ClipmapRequestPayload.STREAM_CODEC, request));
        ClipmapStatusPayload status = new ClipmapStatusPayload("minecraft:overworld", 7L, 3, 2, 6, 0, "LOD 2/6 sent");
        assertEquals(status, roundTrip(ClipmapStatusPayload.STREAM_CODEC, status));
        // 17 x 17 heights go with the 16 in the tile below. Index 20 holds 40000, which is above
        // Short.MAX_VALUE, so the cast wraps it to -25536 and the codec must keep raw 16-bit
        // values.
        short[] heights = new short[17 * 17];
        heights[20] = (short) 40000;
        ClipmapHeightTilePayload tile = roundTrip(ClipmapHeightTilePayload.STREAM_CODEC,
                new ClipmapHeightTilePayload("minecraft:overworld", 7L, 2, 16, 1, 2, -16L, 32L, -64, 2032, heights));
        assertArrayEquals(heights, tile.heights());
        assertEquals(List.of(-16L, 32L, 1, 2), List.of(tile.originX(), tile.originZ(), tile.levelIndex(), tile.cellSpacingBlocks()));
        List<VisibleSurfaceProxy> proxies = List.of(new VisibleSurfaceProxy(1, 80, -3, 4F, 10F, 0x3F7135, 1));
        assertEquals(proxies, roundTrip(ClipmapSurfaceProxyPayload.STREAM_CODEC,
                new ClipmapSurfaceProxyPayload("minecraft:overworld", 7L, 0L, 0L, proxies)).proxies());

        RegistryFriendlyByteBuf farRequest = buffer();
        // Hand-written bytes: a first varint of 65 must make decoding throw DecoderException.
        farRequest.writeVarInt(65).writeLong(1L);
        assertThrows(DecoderException.class, () -> ClipmapRequestPayload.STREAM_CODEC.decode(farRequest));
        RegistryFriendlyByteBuf unknownState = buffer();
        // The same field order as the status codec, but with 8 where the round-tripped status had
        // 3, which must be refused.
        unknownState.writeUtf("minecraft:overworld", 256).writeLong(7L).writeVarInt(8).writeVarInt(0).writeVarInt(6).writeVarInt(0).writeUtf("", 256);
        assertThrows(DecoderException.class, () -> ClipmapStatusPayload.STREAM_CODEC.decode(unknownState));
        RegistryFriendlyByteBuf tooManyProxies = buffer();
        // The buffer ends right after a proxy count of 4097, and decoding must fail with
        // DecoderException.
        tooManyProxies.writeUtf("minecraft:overworld", 256).writeLong(7L).writeLong(0L).writeLong(0L).writeVarInt(4097);
        assertThrows(DecoderException.class, () -> ClipmapSurfaceProxyPayload.STREAM_CODEC.decode(tooManyProxies));
        RegistryFriendlyByteBuf shortTile = buffer();
        // Declares 288 heights where a 16-cell tile needs 17 * 17 = 289, so decoding must throw
        // IllegalArgumentException.
        shortTile.writeUtf("minecraft:overworld", 256).writeLong(7L).writeVarInt(2).writeVarInt(16).writeVarInt(0).writeVarInt(1)
                .writeLong(0L).writeLong(0L).writeInt(-64).writeInt(2032).writeVarInt(288);
        assertThrows(IllegalArgumentException.class, () -> ClipmapHeightTilePayload.STREAM_CODEC.decode(shortTile));
        // The constructors refuse bad values directly, not only the decoders.
        assertThrows(IllegalArgumentException.class, () -> new ClipmapRequestPayload(1, 7L));
        assertThrows(IllegalArgumentException.class, () -> new ClipmapStatusPayload("minecraft:overworld", 7L, 4, 6, 5, 0, ""));
    }

    @Test
    void layoutNestsLevelsAroundOneSnappedCentreWithHoles() {
        // Render distance 10 with the camera at 1000, -300 gives a base spacing of 4 and, as
        // checked below, one centre of 1024, -256 shared by every level.
        GeometryClipmapLayout.Layout layout = GeometryClipmapLayout.forRenderDistanceChunks(10).compute(1000.0, -300.0);
        assertEquals(4, layout.baseCellSpacingBlocks());
        assertEquals(1, GeometryClipmapLayout.forRenderDistanceChunks(2).compute(0, 0).baseCellSpacingBlocks());
        assertEquals(16, GeometryClipmapLayout.forRenderDistanceChunks(64).compute(0, 0).baseCellSpacingBlocks());
        // The level-0 hole spans 96 blocks each way from the centre.
        assertEquals(new GeometryClipmapLayout.Bounds(1024 - 96, -256 - 96, 1024 + 96, -256 + 96), layout.levels().get(0).innerBounds());
        for (int i = 0; i < 6; i++) {
            GeometryClipmapLayout.Level level = layout.levels().get(i);
            assertEquals(List.of(4L << i, 1024L, -256L), List.of(level.cellSpacingBlocks(), level.centerX(), level.centerZ()));
            // Every level is 256 cells wide: 256 * 4 = 1024 blocks at level 0 and 256 * 128 =
            // 32768 at level 5.
            assertEquals(256L * (4L << i), level.outerBounds().widthX());
            // Each level's hole is exactly the previous level's outer square, so the rings meet
            // without gaps.
            if (i > 0) assertEquals(layout.levels().get(i - 1).outerBounds(), level.innerBounds());
        }
        // The camera moves 128 blocks in x against the previous layout: level 0 at spacing 4
        // shifts 32 columns of 257 vertices, and level 5 at spacing 128 shifts one column.
        GeometryClipmapLayout.Layout moved = GeometryClipmapLayout.forRenderDistanceChunks(10).compute(1128.0, -300.0, layout);
        assertEquals(new GeometryClipmapLayout.UpdatePlan(32, 0, 32L * 257, false), moved.levels().get(0).updatePlan());
        assertEquals(new GeometryClipmapLayout.UpdatePlan(1, 0, 257, false), moved.levels().get(5).updatePlan());
    }

    @Test
    void heightGridLeavesHolesAndReusesAlignedSamples() {
        GeometryClipmapLayout planner = GeometryClipmapLayout.forRenderDistanceChunks(10);
        GeometryClipmapLayout.Layout first = planner.compute(0, 0);
        AtomicInteger calls = new AtomicInteger();
        ClipmapHeightGrid.SurfaceHeightSampler sampler = (x, z) -> {
            calls.incrementAndGet();
            return x * 0.5F - z;
        };
        // Level 0 at spacing 4 on 256 cells has 257 x 257 vertices; the sampler counts each call.
        ClipmapHeightGrid grid = ClipmapHeightGrid.sample(first.levels().get(0), 256, sampler);
        // The hole is 96 blocks either side of the centre: 47 x 47 vertices strictly inside.
        assertEquals(257 * 257 - 47 * 47, calls.get());
        // Vertex 128, 128 is the centre, inside the hole, so it has no sample and heightAt throws.
        assertFalse(grid.isSampledAt(128, 128));
        assertThrows(IllegalStateException.class, () -> grid.heightAt(128, 128));
        // Vertex 0, 0 lies 128 cells of 4 blocks from centre 0, 0, at x -512 and z -512, so the
        // sampler gives -256 + 512 = 256.
        assertEquals(-512 * 0.5F + 512, grid.heightAt(0, 0));

        calls.set(0);
        GeometryClipmapLayout.Layout moved = planner.compute(128, 0, first);
        ClipmapHeightGrid next = ClipmapHeightGrid.sample(moved.levels().get(0), 256, sampler, grid);
        // 32 new columns, plus the old hole's columns that now lie outside the new hole.
        assertEquals(32 * 257 + 32 * 47, calls.get());
        assertEquals(calls.get(), next.newlySampledVertexCount());
        // After the 32-column shift, old column 40 becomes new column 8, and its value is reused,
        // not sampled again.
        assertEquals(grid.heightAt(40, 3), next.heightAt(8, 3));
    }

    @Test
    void quantizerClampsAndRoundTrips() {
        // Values map linearly onto 0..65535 over min..max, so 50 in 0..100 gives 32767.5, rounded
        // to 32768.
        assertEquals(32768, ClipmapHeightQuantizer.encode(50, 0, 100));
        // Values below min clamp to 0, and values above max clamp to 65535.
        assertEquals(0, ClipmapHeightQuantizer.encode(-70, -64, 2032));
        assertEquals(65535, ClipmapHeightQuantizer.encode(5000, -64, 2032));
        int encoded = ClipmapHeightQuantizer.encode(321.3, -64, 2032);
        // The tolerance is half a step: the span of 2096 blocks divided by 65535 steps, halved.
        assertEquals(321.3, ClipmapHeightQuantizer.decode(encoded, -64, 2032), 2096.0 / 65535 / 2);
        assertThrows(IllegalArgumentException.class, () -> ClipmapHeightQuantizer.encode(Double.NaN, -64, 2032));
    }

    private static boolean offer(ClipmapSnapshotAssembler<String> tiles, long requestId, long centerX, int level) {
        // Spacing is 4 << level, and the origin lies 8 cells west and north of centerX, 0. The
        // payload string records request and level, so the tests can tell which tile is active.
        int spacing = 4 << level;
        return tiles.accept(requestId, level, 16, spacing, centerX - 8L * spacing, -8L * spacing, 2, "minecraft:overworld",
                requestId + ":" + level);
    }

    @Test
    void assemblerPublishesOnlyContiguousPrefixes() {
        ClipmapSnapshotAssembler<String> tiles = new ClipmapSnapshotAssembler<>(6);
        // Level 1 without level 0 is held back and nothing is published.
        assertFalse(offer(tiles, 1, 0, 1));
        assertTrue(tiles.activeTiles().isEmpty());
        // With level 0 in place the prefix 0..1 is complete, so both levels are published at once.
        assertTrue(offer(tiles, 1, 0, 0));
        assertEquals(2, tiles.activeTiles().size());
        // Offering a level that is already published returns false.
        assertFalse(offer(tiles, 1, 0, 1));
        for (int level = 2; level < 6; level++) assertTrue(offer(tiles, 1, 0, level));
        assertEquals("1:5", tiles.activeTiles().get(5));
        // A partial newer snapshot does not replace the complete one until the camera leaves it.
        assertFalse(offer(tiles, 2, 1024, 0));
        assertEquals(1L, tiles.activeKey().requestId());
        // A camera at x 10 does not promote the pending snapshot; at x 1000 it is promoted even
        // though only level 0 is present.
        assertFalse(tiles.promotePendingForCamera(10, 0));
        assertTrue(tiles.promotePendingForCamera(1000, 0));
        assertEquals(List.of(2L, 1024L, 1), List.of(tiles.activeKey().requestId(), tiles.activeKey().centerX(), tiles.activeTiles().size()));
        // Once request 2 is active, a late tile from request 1 is refused.
        assertFalse(offer(tiles, 1, 0, 0));
    }

    @Test
    void proxyBufferMatchesTheHeightSnapshot() {
        ClipmapSnapshotAssembler.SnapshotKey key = new ClipmapSnapshotAssembler.SnapshotKey(3, "minecraft:overworld", 2, 16, 4, 0, 0);
        ClipmapSnapshotAssembler.SnapshotKey moved = new ClipmapSnapshotAssembler.SnapshotKey(3, "minecraft:overworld", 2, 16, 4, 128, 0);
        ClipmapProxySnapshotBuffer<String> proxies = new ClipmapProxySnapshotBuffer<>();
        // A proxy batch that arrives before any height snapshot is kept but not yet active.
        proxies.accept(3, "minecraft:overworld", 0, 0, "early", null);
        assertNull(proxies.activeFor(key));
        // The matching height snapshot makes the early batch active.
        proxies.onHeightSnapshot(key);
        assertEquals("early", proxies.activeFor(key));
        proxies.accept(3, "minecraft:overworld", 0, 0, "late", key);
        assertEquals("late", proxies.activeFor(key));
        // A height snapshot with another centre drops the active proxies for both the old key and
        // the new one.
        proxies.onHeightSnapshot(moved);
        assertNull(proxies.activeFor(moved));
        assertNull(proxies.activeFor(key));
    }

    @Test
    void requestEpochInvalidatesCapturedWorkAndBacksOff() throws Exception {
        ClipmapRequestEpoch epoch = new ClipmapRequestEpoch();
        long captured = epoch.current();
        assertTrue(epoch.isCurrent(captured));
        // advance makes every value captured before it stale.
        epoch.advance();
        assertFalse(epoch.isCurrent(captured));
        assertTrue(epoch.isCurrent(epoch.current()));
        assertTrue(epoch.mayStart(0));
        // defer(100, 20) blocks starts until 120: 119 is refused and 120 is allowed.
        epoch.defer(100, 20);
        assertFalse(epoch.mayStart(119));
        assertTrue(epoch.mayStart(120));
    }

    /** The setting as the next start-up reads it from the file: a fresh copy of the class. */
    private static boolean afterRestart() throws Exception {
        // Uses the class loader of a fresh RealScalePerformanceProfile, and Class.forName with
        // initialize true runs the settings class's static setup in that loader, so it reads the
        // file again.
        ClassLoader restarted = DensityRulesTest.fresh("RealScalePerformanceProfile").getClassLoader();
        return (boolean) Class.forName(GeometryClipmapSettings.class.getName(), true, restarted).getMethod("isEnabled").invoke(null);
    }

    @Test
    void settingPersistsInTheConfigFile() throws Exception {
        Path file = Path.of("config", "realscale-geometry-clipmap.json");
        try {
            GeometryClipmapSettings.setEnabled(true);
            assertTrue(afterRestart());
            GeometryClipmapSettings.setEnabled(false);
            assertFalse(afterRestart());
            // A malformed file reads as off after a restart.
            Files.writeString(file, "{ broken");
            assertFalse(afterRestart());
            Files.delete(file);
            // A directory in the file's place makes the write fail; setEnabled throws
            // IllegalStateException and the in-memory setting stays off.
            Files.createDirectory(file);
            assertThrows(IllegalStateException.class, () -> GeometryClipmapSettings.setEnabled(true));
            assertFalse(GeometryClipmapSettings.isEnabled());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** Bytes of a stand-in Iris API class: getInstance(), a shader pack in use, not in the shadow pass. */
    private static byte[] fakeIrisApi() {
        // COMPUTE_MAXS makes ASM work out stack and local sizes, so the zeros given to each
        // visitMaxs are ignored; the methods have no branches, so no stack map frames are needed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "net/irisshaders/iris/api/v0/IrisApi", null, "java/lang/Object", null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        MethodVisitor instance = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "getInstance", "()Ljava/lang/Object;", null, null);
        instance.visitTypeInsn(Opcodes.NEW, "net/irisshaders/iris/api/v0/IrisApi");
        instance.visitInsn(Opcodes.DUP);
        instance.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/irisshaders/iris/api/v0/IrisApi", "<init>", "()V", false);
        instance.visitInsn(Opcodes.ARETURN);
        instance.visitMaxs(0, 0);
        for (String flag : new String[] {"isShaderPackInUse", "isRenderingShadowPass"}) {
            MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, flag, "()Z", null, null);
            method.visitInsn(flag.equals("isShaderPackInUse") ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
            method.visitInsn(Opcodes.IRETURN);
            method.visitMaxs(0, 0);
        }
        return writer.toByteArray();
    }

    @Test
    void irisIsFoundByNameOrNot() throws Exception {
        // No mod with id iris is loaded here, so current() reports NO_IRIS and allows the raw
        // OpenGL renderer.
        assertFalse(ModList.get().isLoaded("iris"));
        assertEquals(IrisRenderCompatibility.Mode.NO_IRIS, IrisRenderCompatibility.current().mode());
        assertTrue(IrisRenderCompatibility.current().allowsRawOpenGlRenderer());
        // A fresh copy of the class discovers an Iris API offered by the context class loader.
        URL[] roots = {IrisRenderCompatibility.class.getProtectionDomain().getCodeSource().getLocation(),
                ModList.class.getProtectionDomain().getCodeSource().getLocation(),
                Matrix4f.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader iris = new ClassLoader(new URLClassLoader(roots, ClassLoader.getPlatformClassLoader())) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Called only after the URL loader fails, so the outer loader defines the
                // generated API class and nothing else.
                if (!name.equals("net.irisshaders.iris.api.v0.IrisApi")) throw new ClassNotFoundException(name);
                byte[] bytes = fakeIrisApi();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The generated class is reachable only through the context loader, which finally restores
        // afterwards.
        Thread.currentThread().setContextClassLoader(iris);
        try {
            Class<?> fresh = Class.forName(IrisRenderCompatibility.class.getName(), true, iris);
            Object state = fresh.getMethod("current").invoke(null);
            // Read through reflection, since the fresh class's types are not the test's copies: it
            // reports SHADERPACK_ACTIVE and no native projection bridge.
            assertEquals("SHADERPACK_ACTIVE", state.getClass().getMethod("mode").invoke(state).toString());
            assertEquals(false, fresh.getMethod("hasNativeProjectionBridge").invoke(null));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
