package org.dordarix.neoforge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Read-only sampler of the saved heightmaps in a world's region files; never loads or writes chunks. */
public final class WorldAtlasHeightmapReader {
    /**
     * Heights are top block Y values of the chunk's centre column (x 8, z 8). Water means a fluid
     * stands above the ocean floor: MOTION_BLOCKING counts fluids, OCEAN_FLOOR does not, and
     * WORLD_SURFACE would also count grass and flowers.
     */
    public record Sample(int surfaceY, int oceanFloorY, boolean water) {}

    private WorldAtlasHeightmapReader() {}

    /** Region files are opened as chunks are read, so a world without a region folder reads as unsaved. */
    public static Sampler openSampler(Path world) throws IOException {
        return new Sampler(world.resolve("region"));
    }

    /** Keeps each region file it reads open until closed. Not thread-safe. */
    public static final class Sampler implements AutoCloseable {
        private final Path regions;
        private final Map<Path, RandomAccessFile> open = new HashMap<>();

        private Sampler(Path regions) { this.regions = regions; }

        /** Null when the chunk is not saved, or saved before its heightmaps were final. */
        public Sample read(int chunkX, int chunkZ) throws IOException {
            Path path = regions.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
            RandomAccessFile file = open.get(path);
            if (file == null) {
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return null;
                file = new RandomAccessFile(path.toFile(), "r"); open.put(path, file);
            }
            // Header entry: a 3-byte sector offset and a 1-byte sector count; sectors 0 and 1 are the header.
            file.seek(4L * ((chunkX & 31) + 32 * (chunkZ & 31)));
            int location = file.readInt();
            if ((location >>> 8) < 2 || (location & 255) == 0) return null;
            // Chunk record: a 4-byte length (counting the compression byte), the compression byte, then NBT.
            file.seek((location >>> 8) * 4096L);
            int length = file.readInt(), compression = file.readByte();
            if (length < 1 || length > (location & 255) * 4096) throw new IOException("Bad chunk length " + length);
            byte[] data = new byte[length - 1]; file.readFully(data);
            InputStream raw = new ByteArrayInputStream(data);
            InputStream in = switch (compression) { case 1 -> new GZIPInputStream(raw); case 2 -> new InflaterInputStream(raw); case 3 -> raw; default -> throw new IOException("Unsupported chunk compression " + compression); };
            try (DataInputStream nbt = new DataInputStream(new BufferedInputStream(in))) {
                if (nbt.readByte() != 10) throw new IOException("Chunk root is not a compound");
                nbt.readUTF();
                Map<?, ?> root = (Map<?, ?>) tag(nbt, 10);
                if (!(root.get("Heightmaps") instanceof Map<?, ?> heightmaps) || !(heightmaps.get("WORLD_SURFACE") instanceof long[] surface)
                        || !(heightmaps.get("OCEAN_FLOOR") instanceof long[] floor) || !(heightmaps.get("MOTION_BLOCKING") instanceof long[] blocking)) return null;
                // 1.18+: the world's sections each carry block_states, and an entry holds Y - minY + 1
                // in ceil(log2(height + 1)) bits, packed whole into longs from the low bits.
                int sections = 0;
                for (Object section : (List<?>) root.get("sections")) if (((Map<?, ?>) section).containsKey("block_states")) sections++;
                int minY = ((Number) root.get("yPos")).intValue() * 16, bits = 32 - Integer.numberOfLeadingZeros(sections * 16);
                int surfaceY = top(surface, bits, minY), floorY = top(floor, bits, minY);
                return new Sample(surfaceY, floorY, top(blocking, bits, minY) > floorY);
            } catch (RuntimeException corrupt) {
                throw new IOException("Unreadable chunk " + chunkX + ", " + chunkZ, corrupt);
            }
        }

        @Override
        public void close() throws IOException {
            for (RandomAccessFile file : open.values()) file.close();
            open.clear();
        }
    }

    private static int top(long[] packed, int bits, int minY) {
        int perLong = 64 / bits, index = 8 + 8 * 16;
        return (int) (packed[index / perLong] >>> (index % perLong * bits) & ((1L << bits) - 1)) + minY - 1;
    }

    /** One NBT payload of the given tag type; compounds become maps and lists become lists. */
    private static Object tag(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: { int element = in.readByte(), n = in.readInt(); List<Object> list = new ArrayList<>(); for (int i = 0; i < n; i++) list.add(tag(in, element)); return list; }
            case 10: { Map<String, Object> map = new HashMap<>(); for (int t; (t = in.readByte()) != 0; ) map.put(in.readUTF(), tag(in, t)); return map; }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Unknown NBT tag " + type);
        }
    }
}
