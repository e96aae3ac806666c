/*
 * Loads a terrain elevation raster from a checksummed gzip file under config/realscale, or from
 * the built-in legacy tile when none of the three config files exists. It answers surface-height
 * and edge-influence queries over that raster. loadMeasured checks the SHA-256 sidecar and the
 * provenance JSON before the stream constructor hashes the bytes, parses the header, bounds every
 * elevation and requires the stream to end exactly.
 */
package org.dordarix.neoforge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class RealDemDataSource {
    private final int width;
    private final int height;
    private final int originX;
    private final int originZ;
    private final int seaY;
    private final double cellMeters;
    private final double offset;
    private final float[] elevations;
    /**
     * Non-null only for the legacy source; elevations is then null, and worldSolidYAt delegates to
     * this tile.
     */
    private final RealDemTile legacy;
    private static final Path EXTERNAL = Path.of("config", "realscale", "usgs_3dep.rgt.gz");
    private static final Path CHECKSUM = Path.of("config", "realscale", "usgs_3dep.sha256");
    private static final Path PROVENANCE = Path.of("config", "realscale", "usgs_3dep.json");
    private static final int EXTERNAL_MAX_BYTES = 10 * 1024 * 1024;

    /**
     * Fixed legacy layout of 16x16 samples 32 metres apart, anchored at the tile's origin, so
     * influence and maxX/maxZ cover a 480-metre square without a local elevation array.
     */
    private RealDemDataSource(RealDemTile legacyTile) {
        legacy = legacyTile;
        width = 16;
        height = 16;
        originX = legacyTile.originX();
        originZ = legacyTile.originZ();
        seaY = 63;
        cellMeters = 32.0;
        offset = 0.0;
        elevations = null;
    }

    private RealDemDataSource(InputStream compressed, String expectedSha, boolean external)
            throws IOException {
        legacy = null;
        // The whole compressed input is read into memory, so the hash covers exactly the bytes
        // that are then decompressed. Inputs over 10 MiB are rejected before hashing.
        byte[] data = compressed.readAllBytes();
        if (data.length > EXTERNAL_MAX_BYTES) {
            throw new IOException("DEM input exceeds size limit");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            if (!HexFormat.of().formatHex(hash).equals(expectedSha)) {
                throw new IOException("USGS source tile integrity failed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(data)))) {
            // The header is read in order: magic value, then width, height, originX, originZ and
            // seaY as ints, then cellMeters and offset as doubles. A stream that ends early throws
            // from the read.
            if (in.readInt() != 0x52475431) throw new IOException("Invalid RGT1 header");
            width = in.readInt();
            height = in.readInt();
            originX = in.readInt();
            originZ = in.readInt();
            seaY = in.readInt();
            cellMeters = in.readDouble();
            offset = in.readDouble();
            long n = (long) width * height;
            // External rasters need 65, 129, 257 or 513 samples per side, 16- or 32-metre cells,
            // sea level 63, zero offset and an origin that puts the centre sample at 0. For
            // example, width 65 at 16 m requires originX = -(32 * 16) = -512.
            if (external) {
                // Only square, odd-sized rasters centred on the origin with a zero offset are accepted.
                if (width != height || width < 65 || width > 513 || (width & 1) != 1
                        || (width != 65 && width != 129 && width != 257 && width != 513)
                        || (cellMeters != 16.0 && cellMeters != 32.0)
                        || originX != -(int) (width / 2 * cellMeters)
                        || originZ != -(int) (height / 2 * cellMeters)
                        || seaY != 63 || offset != 0.0) {
                    throw new IOException("Unsupported georeferenced USGS 3DEP DEM layout");
                }
            } else if (n != 256L || width != 16 || height != 16
                    || cellMeters != 32.0 || seaY != 63
                    || !Double.isFinite(offset)) {
                // Legacy tiles must match the built-in 16x16 layout.
                throw new IOException("Unexpected legacy DEM layout");
            }
            // Cap the raster at 513x513 before allocating, then keep every elevation
            // inside the Minecraft build height.
            if (n <= 0L || n > 263_169L) throw new IOException("Invalid DEM raster size");
            elevations = new float[(int) n];
            for (int i = 0; i < n; i++) {
                elevations[i] = in.readFloat();
                // Each sample's world height, seaY + offset + elevation, must be finite and stay
                // within [-64, 2031]. With zero offset, an elevation of 1968 reaches 2031, the
                // highest value accepted.
                double y = seaY + offset + elevations[i];
                if (!Float.isFinite(elevations[i]) || y < -64.0 || y > 2031.0) {
                    throw new IOException("DEM elevations exceed 1:1 Minecraft world bounds");
                }
            }
            // Two more float rasters of n values each are read only to confirm they are finite.
            // Then one byte per sample is skipped, so the whole payload is checked although only
            // elevations are kept.
            for (long i = 0; i < 2L * n; i++) {
                float auxiliary = in.readFloat();
                if (!Float.isFinite(auxiliary)) throw new IOException("Invalid auxiliary raster value");
            }
            for (long i = 0; i < n; i++) {
                in.readByte();
            }
            if (in.read() != -1) throw new IOException("Trailing DEM data");
        }
    }

    /**
     * Finds the first "key": "value" pair by regex. The value may not contain quotes or
     * backslashes, and a missing key throws IOException.
     */
    private static String jsonString(String raw, String key) throws IOException {
        Pattern pattern = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"([^\"\\\\]*)\"");
        Matcher match = pattern.matcher(raw);
        if (!match.find()) throw new IOException("Missing DEM provenance field: " + key);
        return match.group(1);
    }

    private static RealDemDataSource legacy() { return new RealDemDataSource(RealDemTile.load()); }

    public static RealDemDataSource loadMeasured() {
        // With none of the three files present, the legacy tile is used. If some but not all are
        // regular files, loading stops with an error instead of falling back.
        if (!Files.exists(EXTERNAL) && !Files.exists(CHECKSUM) && !Files.exists(PROVENANCE)) {
            return legacy();
        }
        if (!Files.isRegularFile(EXTERNAL) || !Files.isRegularFile(CHECKSUM)
                || !Files.isRegularFile(PROVENANCE)) {
            throw new IllegalStateException("USGS import requires data, SHA and provenance JSON");
        }
        try {
            if (Files.size(EXTERNAL) > EXTERNAL_MAX_BYTES) throw new IOException("USGS DEM too large");
            String sha = Files.readString(CHECKSUM, StandardCharsets.US_ASCII).trim();
            if (!sha.matches("[0-9a-f]{64}")) throw new IOException("USGS DEM SHA-256 sidecar invalid");
            String metadata = Files.readString(PROVENANCE, StandardCharsets.UTF_8);
            if (Files.size(PROVENANCE) > 16 * 1024) throw new IOException("USGS provenance is unexpectedly large");
            // The provenance JSON must repeat the sidecar hash, name a CRS starting with
            // EPSG:26910, give elevations in metres and carry a 64-digit lowercase hex source
            // hash.
            if (!sha.equals(jsonString(metadata, "rgt1_sha256"))
                    || !jsonString(metadata, "coordinate_reference_system").startsWith("EPSG:26910")
                    || !jsonString(metadata, "elevation_units").equals("metres")
                    || !jsonString(metadata, "source_sha256").matches("[0-9a-f]{64}")) {
                throw new IOException("USGS import metadata or checksum mismatch");
            }
            try (InputStream in = Files.newInputStream(EXTERNAL)) {
                return new RealDemDataSource(in, sha, true);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Invalid external 3DEP DEM; remove/correct the data before opening the world: "
                    + e.getMessage(), e);
        }
    }

    public double worldSolidYAt(double x, double z) {
        if (legacy != null) return legacy.worldSolidYAt(x, z);
        double u = (x - originX) / cellMeters;
        double v = (z - originZ) / cellMeters;
        // u and v are positions in cell units, and queries must lie within the corner samples.
        if (u < 0 || v < 0 || u > width - 1 || v > height - 1) {
            throw new IllegalArgumentException("Outside measured DEM coverage");
        }
        // Clamping to width - 2 lets a point on the far edge use the last cell with fraction 1.
        // For example, width 65 and u = 64 give column 63 and fractionX 1.0, so the result is the
        // last sample.
        int column = Math.min(width - 2, (int) Math.floor(u));
        int row = Math.min(height - 2, (int) Math.floor(v));
        double fractionX = u - column;
        double fractionZ = v - row;
        int index = row * width + column;
        return seaY + offset + (1.0 - fractionZ) * ((1.0 - fractionX) * elevations[index]
                + fractionX * elevations[index + 1])
                + fractionZ * ((1.0 - fractionX) * elevations[index + width]
                + fractionX * elevations[index + width + 1]);
    }

    public double influence(double x, double z, int transitionMeters) {
        double right = originX + (width - 1) * cellMeters;
        double bottom = originZ + (height - 1) * cellMeters;
        double edge = Math.min(Math.min(x - originX, right - x), Math.min(z - originZ, bottom - z));
        if (edge <= 0.0) return 0.0;
        double t = Math.min(1.0, edge / transitionMeters);
        // Smoothstep of the distance to the nearest edge over transitionMeters. An edge distance
        // of 50 with a transition of 100 gives t = 0.5 and influence 0.5; any distance at or
        // beyond the transition gives 1.
        return t * t * (3.0 - 2.0 * t);
    }

    public int width() { return width; }
    public int height() { return height; }
    public double cellMeters() { return cellMeters; }
    public int originX() { return originX; }
    public int originZ() { return originZ; }
    public int maxX() { return originX + (int) ((width - 1) * cellMeters); }
    public int maxZ() { return originZ + (int) ((height - 1) * cellMeters); }
}
