/*
 * Holds the shared helpers: JSON strings with ' for ", decoded after the mod is loaded and
 * evaluated at single points; DensityRulesTest imports them too. The tests check every realscale
 * density type against hand-computed values, most written as products of the input gains. These
 * include the DEM surface and its blending, memoization, cavern networks, mountain and archetype
 * terrain, and temperature shaping. Fixed site coordinates are used where a value depends on a
 * grid cell's site.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.world.level.levelgen.DensityFunction;
import org.junit.jupiter.api.Test;

/** Each realscale density type, decoded from hand-written JSON through the registry the mod fills. */
class DensityTypesTest {
    /**
     * Absolute tolerance for values that the code computes from the same doubles.
     */
    static final double E = 1e-9;

    /** JSON with ' for ", decoded as world data reads a density function (number or "type" object). */
    static DataResult<DensityFunction> decode(String json) {
        // Must run before parsing so the realscale: type ids resolve in the registry.
        LoadedMod.ensureLoaded();
        return DensityFunction.HOLDER_HELPER_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json.replace('\'', '"')));
    }

    /**
     * Fields are spliced in after the type, so they must not start with a comma.
     */
    static String obj(String type, String fields) {
        return "{'type':'realscale:" + type + "'," + fields + "}";
    }

    static DensityFunction df(String type, String fields) {
        return decode(obj(type, fields)).getOrThrow();
    }

    /**
     * Evaluates the function at one block through a single-point context, without any chunk.
     */
    static double at(DensityFunction f, int x, int y, int z) {
        return f.compute(new DensityFunction.SinglePointContext(x, y, z));
    }

    /** Gains: macro 1, meso 0.5, micro 0.2, relief 1, ridge sharpness 0.5, cliff 0.4, valley 0.5, ridge 0.6, anisotropy 1.5. */
    static String arche(String family, double base, double selector, String more) {
        return obj("terrain_archetype", "'base':" + base + ",'continents':0.5,'selector':" + selector + ",'family':'" + family
                + "','macro_gain':1,'meso_gain':0.5,'micro_gain':0.2,'relief_gain':1,'ridge_sharpness':0.5,'cliff_index':0.4,"
                + "'valley_index':0.5,'ridge_index':0.6,'anisotropy_gain':1.5,'dune_axis_radians':0,'dominant_wavelength_m':10000" + more);
    }

    // Node (8,5) of the placeholder tile (x 16, z -80): -12 + 130·smoothstep(8/15) + 6·sin(π/3) = 64.69 m.
    static final double NODE_8_5 = 63 + 64.69f;

    @Test
    void demDensity() {
        DensityFunction f = df("dem_density", "'base':-1,'blend_meters':32");
        // Density is (surface - y) / 128. At y 127 this is (63 + 64.69 - 127) / 128, about 0.0054.
        assertEquals((NODE_8_5 - 127) / 128, at(f, 16, 127, -80), 1e-7);
        // 16 m inside the west edge: influence 0.5; surface 63 + (-6.80 - 5.15) / 2 (nodes (0,5), (1,5)).
        assertEquals(0.5 * (-5.975 / 128) + 0.5 * -1, at(f, -224, 63, -80), 1e-7);
        // x 300 lies outside the tile and its blend band, so only the base -1 remains.
        assertEquals(-1, at(f, 300, 63, 0));
    }

    @Test
    void demDensitySeamless() {
        DensityFunction f = df("dem_density_seamless", "'base':-1,'blend_meters':256");
        assertEquals((NODE_8_5 - 127) / 128, at(f, 16, 127, -80), 1e-7);
        // x 496 is 256 blocks past x 240, the full blend_meters, so the base -1 is returned.
        assertEquals(-1, at(f, 240 + 256, 63, -80));
        // With no fade band, a column inside the measured rectangle takes the surface whole.
        assertEquals(1.0, RealDemSeamlessMath.cachedColumnSample(16, -80, 0).weight);
        assertEquals(1.0, RealDemSeamlessMath.cachedWeightOutside(16, -80, 0));
    }

    @Test
    void measuredHorizontalMemo() {
        DensityFunction f = df("measured_horizontal_memo", "'input':" + obj("strata", "'base':0,'warp':0,'strength':0.06,'period':24"));
        // y 6 is evaluated first and fixes the value for column (5, 7).
        assertEquals(0.06, at(f, 5, 6, 7), E);
        assertEquals(0.06, at(f, 5, 18, 7), E); // the column's first value, though strata gives -0.06 at y 18
        // A different x is a different column, so strata is evaluated afresh.
        assertEquals(-0.06, at(f, 6, 18, 7), E);
    }

    @Test
    void grandEndDensity() {
        DensityFunction f = df("grand_end_density", "'base':0.5,'island_noise':0.8,'ridge_noise':0.2");
        // At the origin, y 64 keeps the base, while y 200 gives -1.
        assertEquals(0.5, at(f, 0, 64, 0));
        assertEquals(-1, at(f, 0, 200, 0));
        // Lower layer: 0.53·1.7 - |200 - 204.6| / 65; the upper one is far below.
        double island = 0.901 - 4.6 / 65;
        assertEquals(island, at(f, 2000, 200, 0), E);
        // x 1450 is expected to give half the island value found at x 2000.
        assertEquals(island / 2, at(f, 1450, 200, 0), E);
        assertEquals(-1, at(f, 2000, 600, 0));
    }

    @Test
    void grandNetherCaverns() {
        DensityFunction f = df("grand_nether_caverns", "'base':1,'warp':0");
        GrandNetherCaveNetwork.Hall h = GrandNetherCaveNetwork.hall(0, 0, 0);
        // At the centre of hall (0, 0, 0) the caverns carve to -1.8; at y 100 in the same column
        // the base 1 is kept.
        assertEquals(-1.8, at(f, (int) h.x(), (int) h.y(), (int) h.z()), E);
        assertEquals(1, at(f, (int) h.x(), 100, (int) h.z()));
    }

    @Test
    void grandOverworldCaverns() {
        GrandOverworldCaveNetwork.Hall h = GrandOverworldCaveNetwork.hall(0, 0, 0);
        // The default gallery and gallery_v2 must agree at the hall centre and below the network
        // at y -50.
        for (String v2 : new String[] {"", ",'gallery_v2':true"}) {
            DensityFunction f = df("grand_overworld_caverns", "'base':1,'warp':0,'small_caves':0.5" + v2);
            assertEquals(-2.4, at(f, (int) h.x(), (int) h.y(), (int) h.z()), E);
            assertEquals(1, at(f, (int) h.x(), -50, (int) h.z()));
        }
    }

    @Test
    void rangeMinExact() {
        // Base 0.4 lies in [0, 1), so the result is cave (-0.2). Base 1 equals max_exclusive, so
        // it is kept as is.
        assertEquals(-0.2, at(df("range_min_exact", "'base':0.4,'cave':-0.2,'min_inclusive':0,'max_exclusive':1"), 0, 0, 0));
        assertEquals(1, at(df("range_min_exact", "'base':1,'cave':-0.2,'min_inclusive':0,'max_exclusive':1"), 0, 0, 0));
    }

    // Site of grid cell (0,-1): centre (1051, -1174), radius 689, chance 23 (basin at selector 0).
    // Site of cell (0,0): centre (947, 1121), chance 54 (plateau), plateau level 11.7375.
    static String relief(double base) {
        return obj("mountain_relief", "'base':" + base + ",'continents':0.5,'selector':0,'basin_depth':1.5,'plateau_rise':0.5");
    }

    @Test
    void mountainRelief() {
        // At the basin site the base 2 is lowered by basin_depth 1.5. At the plateau site the base
        // 12 ends up at the plateau level plus plateau_rise.
        assertEquals(2 - 1.5, at(decode(relief(2)).getOrThrow(), 1051, 90, -1174), E);
        assertEquals(11.7375 + 0.5, at(decode(relief(12)).getOrThrow(), 947, 90, 1121), E);
        // The plateau lifts a lower column to its level, past plateau_rise: the declared maximum covers it.
        DensityFunction lifted = decode(obj("mountain_relief", "'base':11,'continents':0.5,'selector':0,'basin_depth':1.5,'plateau_rise':0")).getOrThrow();
        assertEquals(11.7375, at(lifted, 947, 90, 1121), E);
        // maxValue must bound a lifted result, or range checks upstream could cut the plateau off.
        assertTrue(lifted.maxValue() >= 11.7375);
    }

    @Test
    void terrainArchetype() {
        // Each expected value is a family constant times the arche gains. For example, alpine adds
        // 0.22 · meso 0.5 to base 2.
        assertEquals(2 + 0.22 * 0.5, at(decode(arche("alpine", 2, 0, "")).getOrThrow(), 0, 90, 0), E);
        assertEquals(1 - (0.28 * 0.5 * 0.4 * 0.5 + 0.10 * 0.5), at(decode(arche("canyon", 1, 0.5, "")).getOrThrow(), 0, 90, 0), E);
        assertEquals(1 - 0.44 * 0.5, at(decode(arche("glacial", 1, 0, "")).getOrThrow(), 1024, 90, 0), E);
        assertEquals(1 + 0.55 * 0.84, at(decode(arche("volcanic", 1, 0, "")).getOrThrow(), 947, 90, 1121), E);
        assertEquals(1 + 0.36 * 0.6 + 0.5 * 0.08 * 1.1, at(decode(arche("karst", 1, 0.5, "")).getOrThrow(), 947, 90, 1121), E);
        assertEquals(1 + 0.10 * 1.5 * 0.28 * Math.sin(0.6), at(decode(arche("dune", 1, 0, "")).getOrThrow(), 0, 90, 0), E);
    }

    @Test
    void ridgeErosion() {
        DensityFunction f = df("ridge_erosion", "'base':0.5,'ridge_signal':0.2,'erosion_signal':0,'ridge_gain':0.3,'erosion_gain':0.2");
        // ridge_gain 0.3 and erosion_gain 0.2 scale the fixed factors shown.
        assertEquals(0.5 + 0.3 * 0.64 * 0.75 - 0.2 * 0.25, at(f, 0, 0, 0), E);
    }

    @Test
    void strata() {
        assertEquals(0.55, at(df("strata", "'base':0.5,'warp':0,'strength':0.05,'period':24"), 0, 6, 0), E);
        // With warp 1 the same +0.05 band that plain strata gives at y 6 is reached at y 2.
        assertEquals(0.55, at(df("strata", "'base':0.5,'warp':1,'strength':0.05,'period':24"), 0, 2, 0), E);
    }

    @Test
    void valleyTemperature() {
        // Height: a canyon floor along x + z = 0 (0.9), 1.0 at the four neighbours 64 blocks out.
        String height = obj("terrain_archetype", "'base':1,'continents':0.5,'selector':0,'family':'canyon','macro_gain':0,"
                + "'meso_gain':0,'micro_gain':0,'relief_gain':1,'ridge_sharpness':0,'cliff_index':0,'valley_index':1,'ridge_index':0,"
                + "'anisotropy_gain':1,'dune_axis_radians':0.7853981633974483,'dominant_wavelength_m':500");
        DensityFunction f = df("valley_temperature", "'base':0.3,'height_signal':" + height + ",'continents':0.5,'warmth':0.2,'radius':64");
        // The height value 0.1 maps into the edges 0.04..0.36 as t = 0.06 / 0.32 = 0.1875, and
        // then t²(3 - 2t) is applied.
        double valley = 0.1875 * 0.1875 * (3 - 2 * 0.1875); // smoothstep(0.04, 0.36, 0.1)
        assertEquals(0.3 + 0.2 * valley, at(f, 0, 64, 0), E);
        // At y 184 the warmth added is half of that at y 64.
        assertEquals(0.3 + 0.1 * valley, at(f, 0, 184, 0), E);
    }

    @Test
    void latitudeTemperature() {
        DensityFunction f = df("latitude_temperature", "'base':0.1,'equator_z':0,'pole_distance':500098,'strength':0.5");
        // At the equator strength adds 0.22; one pole_distance north it subtracts 0.68.
        assertEquals(0.1 + 0.5 * 0.22, at(f, 0, 64, 0), E);
        assertEquals(0.1 - 0.5 * 0.68, at(f, 0, 64, -500098), E);
        // The equator at z 1000, a pole 2000 blocks north of it.
        DensityFunction moved = df("latitude_temperature", "'base':0.1,'equator_z':1000,'pole_distance':2000,'strength':0.5");
        // Moving equator_z shifts both reference points by the same 1000 blocks.
        assertEquals(0.1 + 0.5 * 0.22, at(moved, 0, 64, 1000), E);
        assertEquals(0.1 - 0.5 * 0.68, at(moved, 0, 64, -1000), E);
    }

    @Test
    void basinTemperature() {
        // Height: the basin of site (1051, -1174), 1.5 deep at its centre; every rim point 400 out is over 0.28 higher.
        DensityFunction f = df("basin_temperature", "'base':0.1,'height_signal':" + relief(2) + ",'continents':0.5,'warmth':0.3,'radius':400");
        // At the basin centre, y 80 receives the full warmth 0.3 and y 64 receives half.
        assertEquals(0.4, at(f, 1051, 80, -1174), E);
        assertEquals(0.25, at(f, 1051, 64, -1174), E);
    }

    @Test
    void mountainBasinTemperature() {
        DensityFunction f = df("mountain_basin_temperature", "'base':0.1,'height_signal':2,'continents':0.5,'selector':0,'warmth':0.2");
        // At the basin site, y 200 gets the full 0.2 and y 140 half; the plateau site at (947,
        // 1121) gets none.
        assertEquals(0.3, at(f, 1051, 200, -1174), E);
        assertEquals(0.2, at(f, 1051, 140, -1174), E);
        assertEquals(0.1, at(f, 947, 200, 1121), E); // a plateau site
    }

    @Test
    void radialLatitudeTemperature() {
        DensityFunction f = df("radial_latitude_temperature", "'base':0,'center_x':0,'center_z':0,'pole_distance':1024,'strength':1");
        assertEquals(0.22, at(f, 0, 64, 0), E);
        // One pole_distance from the centre in any direction counts as a pole.
        assertEquals(-0.68, at(f, 1024, 64, 0), E);
        DensityFunction g = df("radial_latitude_temperature",
                "'base':0,'center_x':0,'center_z':0,'pole_distance':1024,'strength':1,'balanced':true,'altitude_cooling':0.4");
        // balanced adds 0.06, and altitude_cooling 0.4 contributes 0.4 · 0.75 at y 320.
        assertEquals(0.22 + 0.06 + 0.4 * 0.75, at(g, 0, 320, 0), E);
    }

    @Test
    void climateBudget() {
        // The change 0.2 - 0.8 = -0.6 is capped at max_cooling 0.3, giving 0.5. The change 1.5 -
        // 0.8 = +0.7 is capped at max_warming 0.1, giving 0.9.
        assertEquals(0.5, at(df("climate_budget", "'original':0.8,'adjusted':0.2,'max_cooling':0.3,'max_warming':0.1"), 0, 0, 0), E);
        assertEquals(0.9, at(df("climate_budget", "'original':0.8,'adjusted':1.5,'max_cooling':0.3,'max_warming':0.1"), 0, 0, 0), E);
    }

    @Test
    void fantasyEndIslands() {
        DensityFunction f = df("fantasy_end_islands", "'base':-1,'field':0.5,'detail':0,'strength':1");
        // At x 2000, y 92 and y 166 give 0.13 and 0.14. At x 1536 the value is 0.7 lower; at the
        // origin the base -1 is returned.
        assertEquals(0.13, at(f, 2000, 92, 0), E);
        assertEquals(0.14, at(f, 2000, 166, 0), E);
        assertEquals(0.13 - 0.7, at(f, 1536, 92, 0), E);
        assertEquals(-1, at(f, 0, 92, 0));
    }

    @Test
    void fantasyNetherCaverns() {
        DensityFunction f = df("fantasy_nether_caverns",
                "'base':0.3,'chamber_field':-0.6,'chamber_mask':0,'tunnel_field':0,'cliff_field':0.5,'strength':1");
        // y 83 gives -0.08, y 40 mixes in cliff_field 0.5, and y 20 keeps the base 0.3.
        assertEquals(-0.08, at(f, 0, 83, 0), E);
        assertEquals(-0.08 * 0.5 + 0.5 * 0.65, at(f, 0, 40, 0), E);
        assertEquals(0.3, at(f, 0, 20, 0));
    }

    @Test
    void fantasyEndArchipelago() {
        String fields = "'base':-1,'broad':0.5,'medium':0,'fine':0,'strength':1,'undercut':";
        // At x 2000, undercut 0.5 gives 0.34 and undercut 0 gives -0.075; the origin keeps the
        // base -1.
        assertEquals(0.34, at(df("fantasy_end_archipelago", fields + "0.5"), 2000, 89, 0), E);
        assertEquals(-0.075, at(df("fantasy_end_archipelago", fields + "0"), 2000, 89, 0), E);
        assertEquals(-1, at(df("fantasy_end_archipelago", fields + "0"), 0, 89, 0));
    }
}
