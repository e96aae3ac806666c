/*
 * Reads a bundled gzip elevation grid, checks it against a fixed SHA-256 digest and a strict 16 by
 * 16 layout, and returns terrain heights for world coordinates. load opens the resource and passes
 * it to the constructor, which throws if any check fails, so no tile is built from a bad stream.
 * worldSolidYAt interpolates between samples, and influence gives a weight that fades to zero at
 * the grid border.
 */
package org.dordarix.neoforge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

public final class RealDemTile {
    private final int width, height, originX, originZ, seaY;
    private final double cellMeters, offset;
    private final float[] elevations;
    private static final String RESOURCE = "/data/realscale/dem/USGS_BigSur_Real_16x16_32m.rgt.gz";
    private static final String SHA256 = "3a1f1f4d7e6b11486a702ab2cc2a42b973ba040aef360492d34b5c9c4009cd4b";

    public RealDemTile(InputStream compressed) throws IOException {
        byte[] data = compressed.readAllBytes();
        try {
            // Hashes the compressed bytes, so an altered resource fails before decompression.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            if (!HexFormat.of().formatHex(hash).equals(SHA256)) throw new IOException("USGS source tile integrity failed");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != 0x52475431) throw new IOException("Invalid RGT1 header");
            width = in.readInt();
            height = in.readInt();
            originX = in.readInt();
            originZ = in.readInt();
            seaY = in.readInt();
            cellMeters = in.readDouble();
            offset = in.readDouble();
            long n = (long) width * height;
            // Width and height of 16 already force n to 256; any other cell size or sea level is
            // rejected.
            if (n != 256 || width != 16 || height != 16 || cellMeters != 32.0 || seaY != 63 || !Double.isFinite(offset)) {
                throw new IOException("Unexpected DEM layout");
            }
            elevations = new float[(int) n];
            for (int i = 0; i < n; i++) {
                elevations[i] = in.readFloat();
                // This is the same height sum that worldSolidYAt returns, and it must stay between
                // -64 and 2031.
                double y = seaY + offset + elevations[i];
                if (!Float.isFinite(elevations[i]) || y < -64 || y > 2031) {
                    throw new IOException("DEM elevations exceed 1:1 Minecraft world bounds");
                }
            }
            // These values are read only to reach the end of the stream and are then discarded.
            for (int i = 0; i < 2 * n; i++) in.readFloat();
            for (int i = 0; i < n; i++) in.readByte();
            if (in.read() != -1) throw new IOException("Trailing DEM data");
        }
    }

    public static RealDemTile load() {
        try (InputStream in = RealDemTile.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IOException("Missing bundled DEM: " + RESOURCE);
            return new RealDemTile(in);
        } catch (IOException e) {
            // A missing resource and a failed check both surface as the same unchecked exception.
            throw new IllegalStateException("USGS DEM could not load: " + e.getMessage(), e);
        }
    }

    /**
     * For x equal to originX plus 48, u is 1.5, so i is 1 and a is 0.5, which averages columns 1
     * and 2 equally.
     */
    public double worldSolidYAt(double x, double z) {
        double u = (x - originX) / cellMeters;
        double v = (z - originZ) / cellMeters;
        if (u < 0 || v < 0 || u > width - 1 || v > height - 1) {
            throw new IllegalArgumentException("Outside measured DEM coverage");
        }
        // Clamping keeps k+1 inside the grid: a u of 15 gives i of 14 and a of 1, which returns
        // the last column exactly.
        int i = Math.min(width - 2, (int) Math.floor(u));
        int j = Math.min(height - 2, (int) Math.floor(v));
        double a = u - i;
        double b = v - j;
        int k = j * width + i;
        return seaY + offset
            + (1 - b) * ((1 - a) * elevations[k] + a * elevations[k + 1])
            + b * ((1 - a) * elevations[k + width] + a * elevations[k + width + 1]);
    }

    /**
     * The distance to the nearest edge is divided by transitionMeters, clamped to 1, and passed
     * through the smoothstep 3t²−2t³. Halfway through the transition gives 0.5, and a point on or
     * beyond the border gives 0.
     */
    public double influence(double x, double z, int transitionMeters) {
        double right = originX + (width - 1) * cellMeters;
        double bottom = originZ + (height - 1) * cellMeters;
        double edge = Math.min(Math.min(x - originX, right - x), Math.min(z - originZ, bottom - z));
        if (edge <= 0) return 0;
        double t = Math.min(1.0, edge / transitionMeters);
        return t * t * (3 - 2 * t);
    }

    public int originX() {
        return originX;
    }

    public int originZ() {
        return originZ;
    }

    /**
     * For 16 cells of 32 meters this is originX plus 480, the position of the last sample.
     */
    public int maxX() {
        return originX + (int) ((width - 1) * cellMeters);
    }

    public int maxZ() {
        return originZ + (int) ((height - 1) * cellMeters);
    }
}
