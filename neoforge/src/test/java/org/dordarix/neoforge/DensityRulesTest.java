/*
 * Exercises the rules behind the realscale density types by decoding hand-written JSON through the
 * helpers statically imported from DensityTypesTest and checking each point value. It covers codec
 * errors, cases that return the base unchanged, and how natural_automate picks and blends terrain
 * families by climate and region. It also checks the external USGS 3DEP raster import, which reads
 * files under config/realscale, and the diagnostics setting that switches on both profilers. Those
 * last two tests write files to the working directory and reload mod classes through a fresh class
 * loader, so static settings are read again. Each cleans up in a finally block.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.DensityTypesTest.E;
import static org.dordarix.neoforge.DensityTypesTest.arche;
import static org.dordarix.neoforge.DensityTypesTest.at;
import static org.dordarix.neoforge.DensityTypesTest.decode;
import static org.dordarix.neoforge.DensityTypesTest.df;
import static org.dordarix.neoforge.DensityTypesTest.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;
import net.minecraft.world.level.levelgen.DensityFunction;
import org.junit.jupiter.api.Test;

/** The branches the density types rest on: codec ranges, early exits, natural_automate, the 3DEP import, the profilers. */
class DensityRulesTest {
    /**
     * Returns the codec's error message for JSON that must fail to decode; if decoding succeeds,
     * orElseThrow throws and the test fails.
     */
    static String error(String json) {
        return decode(json).error().orElseThrow().message();
    }

    @Test
    void codecRefusesOutOfRangeAndMissingFields() {
        // Strength 0.5 is out of range and period is missing, so each case fails with the named
        // field or key in the message.
        assertTrue(error(obj("strata", "'base':0,'warp':0,'strength':0.5,'period':24")).contains("strength: Value 0.5 outside of range"));
        assertTrue(error(obj("strata", "'base':0,'warp':0,'strength':0.05")).contains("No key period"));
        assertTrue(error(obj("dem_density", "'base':0,'blend_meters':16")).contains("blend_meters: Value 16 outside of range"));
        assertTrue(error(obj("radial_latitude_temperature", "'base':0,'center_x':0,'center_z':0,'pole_distance':100,'strength':1"))
                .contains("pole_distance"));
        // A second relief_gain of 1.5 is appended, then the standard "'relief_gain':1," is
        // removed; the appended one ends the object, so it does not match and only the
        // out-of-range 1.5 remains.
        assertTrue(error(arche("dune", 1, 0, ",'relief_gain':1.5").replace("'relief_gain':1,", "")).contains("relief_gain"));
    }

    @Test
    void earlyExitsKeepTheBase() {
        // Base 0.6 comes back unchanged, while terrainArchetype shows alpine lifting base 2 at the
        // same point.
        assertEquals(0.6, at(decode(arche("alpine", 0.6, 0, "")).getOrThrow(), 0, 90, 0));
        // With continents at -0.2 instead of 0.5, canyon returns the base 1.
        assertEquals(1, at(decode(arche("canyon", 1, 0.5, "").replace("'continents':0.5", "'continents':-0.2")).getOrThrow(), 0, 90, 0));
        assertEquals(0.5, at(decode(DensityTypesTest.relief(0.5)).getOrThrow(), 1051, 90, -1174));
        // The same decoded caverns return the base, whatever its sign, at y 441 and y 200, which
        // lie outside the carved halls.
        assertEquals(1, at(df("grand_nether_caverns", "'base':1,'warp':0"), 128, 441, 128));
        assertEquals(-2, at(df("grand_nether_caverns", "'base':-2,'warp':0"), 128, 200, 128));
        assertEquals(0.3, at(df("fantasy_nether_caverns",
                "'base':0.3,'chamber_field':-0.6,'chamber_mask':0,'tunnel_field':0,'cliff_field':0,'strength':1"), 0, 247, 0));
        assertEquals(0.5, at(df("valley_temperature", "'base':0.5,'height_signal':0,'continents':0.5,'warmth':0.2,'radius':64"), 0, 256, 0));
        assertEquals(0.5, at(df("basin_temperature", "'base':0.5,'height_signal':0,'continents':-0.05,'warmth':0.2,'radius':64"), 0, 80, 0));
    }

    /**
     * Evaluates natural_automate with base 2 and selector 0.2 at y 90; env is spliced into the
     * object, so it is empty or starts with a comma.
     */
    static double natural(String env, int x, int z) {
        return at(decode(arche("natural_automate", 2, 0.2, env)).getOrThrow(), x, 90, z);
    }

    /**
     * Evaluates a single family with the same base, selector and height, as the reference that
     * natural_automate must reproduce.
     */
    static double family(String family, int x, int z) {
        return at(decode(arche(family, 2, 0.2, "")).getOrThrow(), x, 90, z);
    }

    static String env(double region, double temperature, double humidity) {
        return ",'environment':{'region_selector':" + region + ",'temperature':" + temperature + ",'humidity':" + humidity + "}";
    }

    @Test
    void naturalAutomateChoosesFamilyByClimateAndRegion() {
        // At the volcanic/karst site centre (947, 1121) every family reshapes the base.
        assertEquals(family("glacial", 947, 1121), natural(env(0, -1, 0), 947, 1121), E);
        assertEquals(family("dune", 947, 1121), natural(env(0, 0.8, -0.5), 947, 1121), E);
        assertEquals(family("karst", 947, 1121), natural(env(0, 0.3, 0.5), 947, 1121), E);
        assertEquals(family("alpine", 947, 1121), natural(env(-1, 0, 0), 947, 1121), E);
        assertEquals(family("canyon", 947, 1121), natural(env(0, 0, 0), 947, 1121), E);
        assertEquals(family("volcanic", 947, 1121), natural(env(1, 0, 0), 947, 1121), E);
        // Without "environment", the region signal is the selector (0.2: canyon; 0.5: volcanic) and the climate 0.
        assertEquals(family("canyon", 947, 1121), natural("", 947, 1121), E);
        assertEquals(family("volcanic", 947, 1121),
                at(decode(arche("natural_automate", 2, 0.5, "")).getOrThrow(), 947, 90, 1121), E);
    }

    @Test
    void naturalAutomateIsContinuousAcrossBandEdges() {
        // The two families must differ by more than 0.01 at this site, or the midpoint check below
        // would prove nothing.
        double glacial = family("glacial", 947, 1121), canyon = family("canyon", 947, 1121);
        assertTrue(Math.abs(glacial - canyon) > 0.01);
        assertEquals(glacial, natural(env(0, -0.5, 0), 947, 1121), E);
        // Temperature -0.45 is halfway between -0.5 (pure glacial) and -0.4 (pure canyon), so a
        // linear blend gives the mean of the two families.
        assertEquals((glacial + canyon) / 2, natural(env(0, -0.45, 0), 947, 1121), 1e-6);
        assertEquals(canyon, natural(env(0, -0.4, 0), 947, 1121), E);
        // A step of 1e-7 across the region band edge at 0.333, and across temperature 0.55 at
        // humidity -0.5, must not jump by more than 1e-5.
        assertEquals(natural(env(0.333, 0, 0), 947, 1121), natural(env(0.333 + 1e-7, 0, 0), 947, 1121), 1e-5);
        assertEquals(natural(env(0, 0.55 - 1e-7, -0.5), 947, 1121), natural(env(0, 0.55 + 1e-7, -0.5), 947, 1121), 1e-5);
    }

    /**
     * Resolved against the working directory, which is where the mod reads its import from.
     */
    static final Path DIR = Path.of("config", "realscale");

    /** An RGT1 raster of the external layout: width x width cells of 16 m centred on 0,0, all at one elevation. */
    static byte[] rgt1(int width, float elevation) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(0x52475431);
            for (int v : new int[] {width, width, -(width / 2) * 16, -(width / 2) * 16, 63}) out.writeInt(v);
            out.writeDouble(16);
            out.writeDouble(0);
            for (int i = 0; i < width * width; i++) out.writeFloat(elevation);
            // Closing the stream in the try-with-resources finishes the gzip trailer, which must
            // happen before toByteArray is read.
            out.write(new byte[width * width * 9]);
        }
        return bytes.toByteArray();
    }

    static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Writes all three import files: the data, its SHA-256 hex with a newline, and JSON provenance
     * naming the CRS. The ' characters are swapped for " so the JSON is valid.
     */
    static void write(byte[] data, String crs) throws Exception {
        Files.write(DIR.resolve("usgs_3dep.rgt.gz"), data);
        Files.writeString(DIR.resolve("usgs_3dep.sha256"), sha(data) + "\n");
        Files.writeString(DIR.resolve("usgs_3dep.json"), ("{'rgt1_sha256':'" + sha(data) + "','coordinate_reference_system':'" + crs
                + "','elevation_units':'metres','source_sha256':'" + "ab".repeat(32) + "'}").replace('\'', '"'));
    }

    static void refused(String message) {
        // loadMeasured must throw IllegalStateException, and its message must contain the given
        // text.
        assertTrue(assertThrows(IllegalStateException.class, RealDemDataSource::loadMeasured).getMessage().contains(message));
    }

    /** A class of the mod loaded afresh, so its settings are read again from the working directory. */
    static Class<?> fresh(String name) throws Exception {
        // Finds the compiled class file, then strips its package path to get the root URL of the
        // test's class output.
        URL classes = DensityRulesTest.class.getClassLoader().getResource("org/dordarix/neoforge/" + name + ".class");
        URL root = URI.create(classes.toString().replace("org/dordarix/neoforge/" + name + ".class", "")).toURL();
        // The host stand-ins and libraries are shared with the test's loader.
        return Class.forName("org.dordarix.neoforge." + name, true, new URLClassLoader(new URL[] {root}, DensityRulesTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Classes outside org.dordarix. are delegated to the parent. The mod's own classes
                // are defined again by this loader from the root, even though the parent also has
                // them, so their static initializers rerun.
                if (!n.startsWith("org.dordarix.")) return super.loadClass(n, resolve);
                Class<?> c = findLoadedClass(n);
                return c != null ? c : findClass(n);
            }
        });
    }

    @Test
    void usgs3depImport() throws Exception {
        Files.createDirectories(DIR);
        try {
            // With no import files present, the loader falls back to the bundled tile, whose width
            // is 16.
            assertEquals(16, RealDemDataSource.loadMeasured().width()); // none: the bundled tile
            Files.write(DIR.resolve("usgs_3dep.rgt.gz"), rgt1(65, 37));
            // The data file alone is refused, because the SHA and JSON files are still missing.
            refused("USGS import requires data, SHA and provenance JSON");
            write(rgt1(65, 37), "EPSG:26910 NAD83 / UTM zone 10N");
            RealDemDataSource dem = RealDemDataSource.loadMeasured();
            assertEquals(65, dem.width());
            // Width 65 gives origin -(65/2)·16 = -512. Elevation 37 is expected to yield a solid
            // surface at y 100.
            assertEquals(-512, dem.originX());
            assertEquals(100, dem.worldSolidYAt(0, 0));
            // dem_density_seamless samples the import: its surface at 0, 0 is y 100.
            MapCodec<?> seamless = (MapCodec<?>) fresh("RealDemSeamlessDensity").getField("MAP_CODEC").get(null);
            String json = obj("dem_density_seamless", "'base':-1,'blend_meters':256").replace('\'', '"');
            // The surface at y 100, sampled at y 36, is expected to give (100 - 36) / 128 = 0.5.
            // The codec comes from a freshly loaded class, so it reads the import just written.
            assertEquals((100 - 36) / 128.0, at((DensityFunction) seamless.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow(), 0, 36, 0), E);
            write(rgt1(65, 37), "EPSG:4326");
            // Each later write changes one thing (CRS, even width, elevation 3000), and each is
            // refused with its own message.
            refused("Invalid external 3DEP DEM; remove/correct the data before opening the world: USGS import metadata");
            write(rgt1(64, 37), "EPSG:26910");
            refused("Unsupported georeferenced USGS 3DEP DEM layout");
            write(rgt1(65, 3000), "EPSG:26910");
            refused("exceed 1:1 Minecraft world bounds");
            write(rgt1(65, 37), "EPSG:26910");
            // The SHA and JSON still describe elevation 37, but the data now holds 38, so the hash
            // no longer matches.
            Files.write(DIR.resolve("usgs_3dep.rgt.gz"), rgt1(65, 38));
            refused("USGS source tile integrity failed");
        } finally {
            // Only the three files are removed; the directory stays, and later loads see no import
            // and fall back to the bundled tile.
            for (String f : new String[] {"usgs_3dep.rgt.gz", "usgs_3dep.sha256", "usgs_3dep.json"}) Files.deleteIfExists(DIR.resolve(f));
        }
    }

    /**
     * Reads the private static ENABLED flag, which was fixed when the class was initialized.
     */
    static boolean enabled(Class<?> profiler) throws Exception {
        var field = profiler.getDeclaredField("ENABLED");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    void worldgenDiagnosticsSettingEnablesBothProfilers() throws Exception {
        Path config = Path.of("config", "realscale-performance.json");
        // Without the config file, fresh copies of both profilers start disabled.
        assertFalse(enabled(fresh("WorldgenProfiler")));
        assertFalse(enabled(fresh("DensityPerfSampler")));
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"worldgenDiagnostics\": true}");
        // System.err is saved so the finally block can restore it after the profilers' output is
        // captured.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Class<?> worldgen = fresh("WorldgenProfiler"), density = fresh("DensityPerfSampler");
            assertTrue(enabled(worldgen) && enabled(density));
            Class<?> section = Class.forName(worldgen.getName() + "$Section", true, worldgen.getClassLoader());
            Method finish = worldgen.getDeclaredMethod("finish", section, long.class);
            Class<?> stage = Class.forName(density.getName() + "$Stage", true, density.getClassLoader());
            Method begin = density.getDeclaredMethod("begin", stage), end = density.getDeclaredMethod("finish", stage, long.class);
            finish.setAccessible(true);
            begin.setAccessible(true);
            end.setAccessible(true);
            System.setErr(new PrintStream(printed, true));
            // 4096 timings of the first Section constant must produce a printed report line that
            // names RIVER with calls=4096.
            for (int i = 0; i < 4096; i++) finish.invoke(null, section.getEnumConstants()[0], System.nanoTime());
            for (int i = 0; i < 4096 * 1024; i++) {
                // begin returns 0 for calls that are not sampled, and finish is called only for
                // the others. 4096·1024 calls at stride 1024 give samples=4096 in the report.
                long started = (long) begin.invoke(null, stage.getEnumConstants()[0]);
                if (started != 0) end.invoke(null, stage.getEnumConstants()[0], started);
            }
        } finally {
            System.setErr(err);
            // The config file is deleted even on failure, so later fresh loads start disabled
            // again.
            Files.delete(config);
        }
        assertTrue(printed.toString().contains("[RealScale worldgen profile] RIVER calls=4096 "));
        assertTrue(printed.toString().contains("[RealScale density profile] OVERWORLD_CAVE samples=4096 stride=1024 "));
    }
}
