/*
 * Estimates how much of a square area around a point is already saved in a local world by reading
 * only each region file's location header. It reads no chunk data. findLocalWorlds lists the
 * candidate world folders. scan turns a centre and radius into a chunk rectangle, counts target
 * chunks into a 48 by 48 grid, then counts the chunks whose header entries point inside their
 * file. The per-cell ratio is returned as a byte image inside a Snapshot.
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Region-header-only completeness scan for local chunk storage. */
public final class WorldAtlasRegionIndex {
    public static final int MAX_RADIUS_BLOCKS = 4096;
    public static final int MAP_CELLS = 48;

    public record Snapshot(int centerX, int centerZ, int radiusBlocks,
                           int minChunkX, int minChunkZ, int targetChunks,
                           int savedChunks, int regionFiles, byte[] coverage) {
        /**
         * Returns the saved fraction of one grid cell, scaled to 0..255 and read from the
         * row-major coverage array; cells with no target chunks read as 0.
         */
        public int cellCoverage(int gridX, int gridZ) {
            if (gridX < 0 || gridX >= MAP_CELLS || gridZ < 0 || gridZ >= MAP_CELLS) throw new IndexOutOfBoundsException();
            return coverage[gridZ * MAP_CELLS + gridX] & 0xFF;
        }
        public double percentSaved() {
            return targetChunks == 0 ? 0D : (savedChunks * 100D / targetChunks);
        }
    }

    private WorldAtlasRegionIndex() {}

    public static List<Path> findLocalWorlds(Path savesDirectory) throws IOException {
        // A missing or symlinked saves folder gives an empty list rather than an error. Only real
        // folders holding a regular level.dat count as worlds, sorted case-insensitively by name
        // and capped at 2000.
        if (!Files.isDirectory(savesDirectory, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> entries = Files.list(savesDirectory)) {
            return entries.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                            && Files.isRegularFile(p.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .limit(2000)
                    .toList();
        }
    }

    public static Snapshot scan(Path world, int centerX, int centerZ, int radiusBlocks) throws IOException {
        if (radiusBlocks < 128 || radiusBlocks > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("World Atlas radius must be 128..4096");
        if (!Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS) || !Files.isRegularFile(world.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a saved local Minecraft world");
        }
        // The span covers exactly 2 × radius blocks with an inclusive max. For centre 0 and radius
        // 128 that is blocks -128..127, which floor-divide to chunks -8..7, width 16. Long math
        // avoids overflow, and toIntExact throws if a chunk coordinate still falls outside int.
        long minBlockX = (long) centerX - radiusBlocks, minBlockZ = (long) centerZ - radiusBlocks;
        long maxBlockX = (long) centerX + radiusBlocks - 1L, maxBlockZ = (long) centerZ + radiusBlocks - 1L;
        int minX = Math.toIntExact(Math.floorDiv(minBlockX, 16L)), minZ = Math.toIntExact(Math.floorDiv(minBlockZ, 16L));
        int maxX = Math.toIntExact(Math.floorDiv(maxBlockX, 16L)), maxZ = Math.toIntExact(Math.floorDiv(maxBlockZ, 16L));
        int width = maxX - minX + 1, depth = maxZ - minZ + 1;
        if (width <= 0 || depth <= 0 || (long) width * depth > 4096L * 256L) throw new IllegalArgumentException("World Atlas scan is too large");

        int[] target = new int[MAP_CELLS * MAP_CELLS];
        int[] saved = new int[MAP_CELLS * MAP_CELLS];
        // Each chunk in the rectangle adds one to the target count of its grid cell, which later
        // divides the saved count.
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) target[index(x, z, minX, minZ, width, depth)]++;

        Path regions = world.resolve("region");
        int files = 0, savedChunks = 0;
        // Each region file holds 32 by 32 chunks, so the region range is the chunk range
        // floor-divided by 32. Missing or short files are skipped and not counted in regionFiles.
        for (int rz = Math.floorDiv(minZ, 32); rz <= Math.floorDiv(maxZ, 32); rz++) {
            for (int rx = Math.floorDiv(minX, 32); rx <= Math.floorDiv(maxX, 32); rx++) {
                Path path = regions.resolve("r." + rx + "." + rz + ".mca");
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                long length = Files.size(path);
                // 8192 bytes is the location table plus the timestamp table; a smaller file cannot
                // hold a chunk.
                if (length < 8192L) continue;
                byte[] header;
                try (InputStream input = Files.newInputStream(path)) { header = input.readNBytes(4096); }
                if (header.length != 4096) continue;
                files++;
                for (int z = 0; z < 32; z++) for (int x = 0; x < 32; x++) {
                    int cx = rx * 32 + x, cz = rz * 32 + z;
                    // Region files on the edge of the rectangle contain chunks outside it, and
                    // those must not be counted.
                    if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) continue;
                    // Each 4-byte entry is a 3-byte big-endian sector offset followed by a sector
                    // count. A chunk counts as saved only if it starts past the two header
                    // sectors, has at least one sector and ends within the file length.
                    int at = 4 * (x + z * 32);
                    int sector = ((header[at] & 255) << 16) | ((header[at + 1] & 255) << 8) | (header[at + 2] & 255);
                    int sectors = header[at + 3] & 255;
                    if (sector < 2 || sectors < 1 || (sector + sectors) * 4096L > length) continue;
                    saved[index(cx, cz, minX, minZ, width, depth)]++;
                    savedChunks++;
                }
            }
        }

        byte[] image = new byte[target.length];
        // Rounded ratio: 3 saved of 4 target gives (765 + 2) / 4 = 191.
        for (int i = 0; i < target.length; i++) image[i] = (byte) (target[i] == 0 ? 0 : (255 * saved[i] + target[i] / 2) / target[i]);
        return new Snapshot(centerX, centerZ, radiusBlocks, minX, minZ, width * depth, savedChunks, files, image);
    }

    private static int index(int x, int z, int minX, int minZ, int width, int depth) {
        // Scales the chunk's offset proportionally onto 48 columns and rows, and the clamp keeps
        // the last index in range. With width 16, columns land 3 apart (0, 3, ..., 45), so the
        // columns between them keep zero target.
        int col = (int) ((long) (x - minX) * MAP_CELLS / width);
        int row = (int) ((long) (z - minZ) * MAP_CELLS / depth);
        return Math.min(MAP_CELLS - 1, row) * MAP_CELLS + Math.min(MAP_CELLS - 1, col);
    }
}
