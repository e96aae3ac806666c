/*
 * Tests the World Atlas against save files the test writes byte by byte. chunk() writes
 * uncompressed chunk NBT, record() compresses it and prefixes the type byte, and region() lays
 * records out as an .mca file with its sector header. The reader test opens a Sampler over such
 * files. The screen test drives the list and map screens through ClientWorld helpers, holds the
 * painter's worker thread with a latch, and uses await() to poll the painter's state.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.ClientWorld.button;
import static org.dordarix.neoforge.ClientWorld.enter;
import static org.dordarix.neoforge.ClientWorld.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/** The World Atlas screens over saves the test writes, and the region-file heightmap reader. */
class WorldAtlasTest {
    /** Chunk NBT as 1.18+ saves it: yPos, a light-only section below the world, the world's sections, three heightmaps. */
    private static byte[] chunk(int minSection, int sections, int surfaceY, int floorY, int blockingY) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag 10 opens the unnamed root compound; tag 3 is an int, 9 a list (here of compounds), 1
        // a byte, 12 a long array, and 0 ends a compound.
        out.writeByte(10); out.writeUTF("");
        out.writeByte(3); out.writeUTF("yPos"); out.writeInt(minSection);
        // Holds one more entry than there are world sections: the first entry, at Y minSection -
        // 1, sits below the world.
        out.writeByte(9); out.writeUTF("sections"); out.writeByte(10); out.writeInt(sections + 1);
        for (int i = 0; i <= sections; i++) {
            out.writeByte(1); out.writeUTF("Y"); out.writeByte(minSection - 1 + i);
            // Only world sections get a block_states compound, left empty; the entry below the
            // world has just its Y.
            if (i > 0) { out.writeByte(10); out.writeUTF("block_states"); out.writeByte(0); }
            out.writeByte(0);
        }
        out.writeByte(10); out.writeUTF("Heightmaps");
        // Each entry gets enough bits for the world height, and entries don't span longs. For 24
        // sections: 384 needs 9 bits, 7 per long; for 127 sections: 2032 needs 11 bits, 5 per
        // long.
        int bits = 32 - Integer.numberOfLeadingZeros(sections * 16), perLong = 64 / bits;
        String[] names = {"WORLD_SURFACE", "OCEAN_FLOOR", "MOTION_BLOCKING"};
        int[] tops = {surfaceY, floorY, blockingY};
        for (int m = 0; m < 3; m++) {
            // Only the centre column (x 8, z 8) holds the height; every other column is empty.
            long[] packed = new long[(256 + perLong - 1) / perLong];
            // Column 136 is x 8 + 16 × z 8; it stores height minus world bottom plus one. Example:
            // surface 62 with bottom -64 stores 127, in long 19 at shift 3 × 9 = 27.
            packed[136 / perLong] = (long) (tops[m] - minSection * 16 + 1) << (136 % perLong * bits);
            out.writeByte(12); out.writeUTF(names[m]); out.writeInt(packed.length);
            for (long l : packed) out.writeLong(l);
        }
        // Ends Heightmaps; the next byte ends the root.
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    private static byte[] compress(byte[] data, int type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Type 1 is gzip and type 2 is zlib; any other type writes the bytes raw, and the reader
        // test uses this for uncompressed type 3.
        try (OutputStream out = type == 1 ? new GZIPOutputStream(bytes) : type == 2 ? new DeflaterOutputStream(bytes) : bytes) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** An .mca file holding records (compression type, then data) by local chunk index x + 32 z. */
    private static void region(Path file, Map<Integer, byte[]> records) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(8192);
        for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
            // The record plus its four-byte length prefix, rounded up to whole 4096-byte sectors;
            // a 100-byte record takes one.
            int sectors = (record.getValue().length + 4 + 4095) / 4096;
            // The header's first 4096 bytes hold one location per chunk: the sector offset (body
            // starts after the two header sectors) shifted left 8, OR the sector count. The
            // timestamp half stays zero.
            header.putInt(4 * record.getKey(), (2 + body.size() / 4096) << 8 | sectors);
            // The length field counts the type byte and data, and each entry is zero-padded to its
            // full sectors.
            ByteBuffer entry = ByteBuffer.allocate(sectors * 4096).putInt(record.getValue().length).put(record.getValue());
            body.write(entry.array());
        }
        Files.createDirectories(file.getParent());
        Files.write(file, header.array());
        Files.write(file, body.toByteArray(), java.nio.file.StandardOpenOption.APPEND);
    }

    private static byte[] record(int type, byte[] nbt) throws IOException {
        byte[] data = compress(nbt, type);
        // The type byte comes first, ahead of the compressed bytes, and is counted in the region's
        // length field.
        return ByteBuffer.allocate(data.length + 1).put((byte) type).put(data).array();
    }

    @Test
    void heightmapReaderReadsSavedChunksOfAnyWorldHeight() throws IOException {
        Path world = Path.of("reader-world");
        Map<Integer, byte[]> records = new TreeMap<>();
        // Chunks 0 to 2 of region 0, 0 use zlib, gzip and uncompressed data; chunk 2 has a world
        // from y 0 across 127 sections, with heights above 1000.
        records.put(0, record(2, chunk(-4, 24, 62, 40, 62)));
        records.put(1, record(1, chunk(-4, 24, 71, 70, 70)));
        records.put(2, record(3, chunk(0, 127, 1500, 1480, 1500)));
        // Claims zlib but holds bytes that don't inflate, so reading it must throw.
        records.put(4, new byte[] {2, 1, 2, 3});
        region(world.resolve("region/r.0.0.mca"), records);
        // Index 1023 is local x 31, z 31 of region -1, -1, which is chunk -1, -1.
        region(world.resolve("region/r.-1.-1.mca"), Map.of(1023, record(2, chunk(-4, 24, 100, 100, 100))));
        try (WorldAtlasHeightmapReader.Sampler sampler = WorldAtlasHeightmapReader.openSampler(world)) {
            // Each sample holds the WORLD_SURFACE height, the OCEAN_FLOOR height and a water flag,
            // decoded from the stored values written above.
            assertEquals(new WorldAtlasHeightmapReader.Sample(62, 40, true), sampler.read(0, 0));
            // A flower on grass tops WORLD_SURFACE but is neither water nor the floor.
            assertEquals(new WorldAtlasHeightmapReader.Sample(71, 70, false), sampler.read(1, 0));
            assertEquals(new WorldAtlasHeightmapReader.Sample(1500, 1480, true), sampler.read(2, 0));
            assertEquals(new WorldAtlasHeightmapReader.Sample(100, 100, false), sampler.read(-1, -1));
            // Chunk 3 has no location entry, and chunk -1, 0 has no region file, so both read as
            // null, not as an error.
            assertNull(sampler.read(3, 0));
            assertNull(sampler.read(-1, 0));
            assertThrows(IOException.class, () -> sampler.read(4, 0));
        }
    }

    /**
     * Polls every 10 ms, up to 500 times, for a view in the wanted state, and fails showing the
     * last view.
     */
    private static WorldAtlasBackgroundPainter.View await(String state) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            WorldAtlasBackgroundPainter.View view = WorldAtlasBackgroundPainter.current();
            if (view != null && view.state().equals(state)) return view;
            Thread.sleep(10L);
        }
        throw new AssertionError("Atlas painter never reached " + state + ": " + WorldAtlasBackgroundPainter.current());
    }

    @Test
    void atlasListsSavedWorldsAndPaintsOnePausablyUntilBack() throws Exception {
        Minecraft mc = enter();
        Path saves = mc.gameDirectory.toPath().resolve("saves");
        // The saves an earlier run left are removed first, so the list starts empty.
        if (Files.exists(saves)) try (var old = Files.walk(saves)) { old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        WorldAtlasWorldListScreen list = new WorldAtlasWorldListScreen(null);
        mc.setScreen(list);
        assertTrue(render(list, "atlas-empty").contains("No saved worlds found"));
        // The nested folder has no level.dat, so only alpha and beta count as saves.
        for (String name : new String[] {"alpha", "beta", "not-a-world/region"}) Files.createDirectories(saves.resolve(name));
        Files.write(saves.resolve("alpha/level.dat"), new byte[] {0});
        Files.write(saves.resolve("beta/level.dat"), new byte[] {0});
        // Radius 768 samples every other chunk; map cell 24, 24 samples chunk 1, 1.
        region(saves.resolve("alpha/region/r.0.0.mca"), Map.of(33, record(2, chunk(-4, 24, 62, 52, 62))));
        mc.setScreen(list);
        assertTrue(render(list, "atlas-worlds").containsAll(java.util.List.of("World Atlas", "2 saves", "alpha", "beta")));

        // The one painter thread is held until Pause is pressed, so the paint cannot finish first.
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) ClientWorld.getStatic(WorldAtlasBackgroundPainter.class, "WORKER")).execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        button(list, "alpha").onPress();
        Screen map = mc.screen;
        assertInstanceOf(WorldAtlasMapScreen.class, map);
        // Pause is pressed while the paint is still queued; releasing the latch then lets the
        // painter reach PAUSED instead of finishing.
        button(map, "Pause").onPress();
        hold.countDown();
        await("PAUSED");
        assertTrue(render(map, "atlas-paused").stream().anyMatch(t -> t.startsWith("alpha | PAUSED")));
        // Back cancels the paint and returns to the list screen passed in.
        button(map, "Back").onPress();
        assertEquals("CANCELLED", await("CANCELLED").state());
        assertEquals(list, mc.screen);

        button(list, "alpha").onPress();
        map = mc.screen;
        // Reopening alpha starts a new paint, and Resume lets it run to DONE.
        button(map, "Resume").onPress();
        WorldAtlasBackgroundPainter.View view = await("DONE");
        // Only chunk 1, 1 exists, so one chunk is available with no errors.
        assertEquals(1, view.available());
        assertTrue(render(map, "atlas-map").stream().anyMatch(t -> t.startsWith("alpha | DONE 100% | 1 chunks, 0 errors")));
        // Water 10 deep: (20, 111, 195), drawn as an 8 px cell at 235 + 24 * 8, 36 + 24 * 8.
        assertEquals(0xFF146FC3, view.color(24, 24));
        // Reads the pixel at offset 4 inside the 8 px cell, the cell's middle, from the image the
        // render helper captured.
        assertEquals(0xFF146FC3, ClientWorld.image.getRGB(235 + 24 * 8 + 4, 36 + 24 * 8 + 4));
        button(map, "Back").onPress();
    }
}
