/*
 * Places world-generation features by id into small test levels and checks the blocks they set and
 * the blocks they leave alone. Levels come from a settings id and a biome source string. The
 * ground and cave helpers build the terrain each feature expects, and assertPlaces and
 * assertNothing compare a chunk-wide snapshot taken before and after placement. Most tests pair a
 * case that places under the realscale:test settings, sometimes inside a sky_ocean or
 * geo_wonders_opt_in wrapper source, with refusals under vanilla overworld settings, in other
 * biomes, in the nether or at other heights. A few tests call the layout, search and distribution
 * helpers directly.
 */
package org.dordarix.neoforge;

import static net.minecraft.world.level.block.Blocks.*;
import static org.dordarix.neoforge.Worlds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class FeaturesTest {
    /**
     * Settings for the positive cases; some loops compare against it with ==, so their arrays must
     * hold this very constant rather than an equal string.
     */
    private static final String RS = "realscale:test";

    /** Stone under a {@code top} layer at y-1 across the chunk at (minX, minZ); air from y up. */
    private static ServerLevel ground(ServerLevel level, int minX, int minZ, Block top, int y) {
        // Example: y 81 gives stone from 75 to 79 and the top block at 80; nothing is written from
        // y up.
        fill(level, minX, y - 6, minZ, minX + 15, y - 2, minZ + 15, STONE);
        fill(level, minX, y - 1, minZ, minX + 15, y - 1, minZ + 15, top);
        return level;
    }

    private static ServerLevel ground(String settings, String source, Block top, int y) {
        return ground(level(settings, source), 0, 0, top, y);
    }

    /** Stone from y 0 to 100 with a cave from y 20 to 22 across chunk (0, 0). */
    private static ServerLevel cave(ServerLevel level) {
        // The cave's floor is the stone at y 19 and its roof the stone at y 23.
        fill(level, 0, 0, 0, 15, 100, 15, STONE);
        fill(level, 0, 20, 0, 15, 22, 15, AIR);
        return level;
    }

    private static List<BlockState> chunk(Level level, BlockPos o) {
        // Masking with ~15 rounds down to the chunk corner, negative coordinates included: -5
        // becomes -16.
        int x = o.getX() & ~15, z = o.getZ() & ~15;
        // The box runs from 24 below to 34 above the origin, 59 layers of the whole 16 by 16
        // chunk, listed in a fixed order so that two snapshots compare index by index.
        return snapshot(level, x, o.getY() - 24, z, x + 15, o.getY() + 34, z + 15);
    }

    /** Places with random seeds 0.. until the feature reports a placement, which must set {@code made} in the chunk. */
    private static void assertPlaces(String id, ServerLevel level, BlockPos origin, Object made) {
        List<BlockState> before = chunk(level, origin);
        boolean placed = false;
        // Stops at the first seed that reports a placement; after 64 failures placed stays false
        // and the assertion fails.
        for (int seed = 0; seed < 64 && !placed; seed++) placed = place(id, level, origin, seed);
        List<BlockState> after = chunk(level, origin);
        // A block counts only if its state changed at that index and is now the expected block, so
        // blocks that were already there don't satisfy it.
        assertTrue(placed && IntStream.range(0, after.size()).anyMatch(i -> after.get(i) != before.get(i) && after.get(i).is((Block) made)), id);
    }

    private static void assertNothing(String id, ServerLevel level, BlockPos origin) {
        List<BlockState> before = chunk(level, origin);
        // Every one of the eight seeds must report no placement, and the chunk must come out
        // unchanged, so a feature that writes blocks while reporting false still fails.
        for (int seed = 0; seed < 8; seed++) assertFalse(place(id, level, origin, seed), id);
        assertEquals(before, chunk(level, origin), id);
    }

    private static Block at(Level level, int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).getBlock(); }

    @Test
    void riverChannelSinksRiverColumnsWithTheGradeOfTheSettingsPath() {
        // Grass top at y 80 over stone from 75.
        ServerLevel level = ground(RS, fixed("river"), GRASS_BLOCK, 81);
        assertTrue(place("river_channel", level, new BlockPos(3, 81, 3), 0));
        // In column (5, 9) the channel cuts 3 blocks down: the stone at 77 becomes gravel, 78 to
        // 80 become water and 81 stays air.
        assertEquals(List.of(GRAVEL, WATER, WATER, WATER, AIR), List.of(at(level, 5, 77, 9), at(level, 5, 78, 9),
                at(level, 5, 79, 9), at(level, 5, 80, 9), at(level, 5, 81, 9)));
        // The edge column has air beyond it, where water would spill: no bank holds it, so it keeps its ground.
        assertEquals(GRASS_BLOCK, at(level, 0, 80, 9));
        // In a frozen river the top water layer at y 80 is expected to be ice.
        ServerLevel frozen = ground(RS, fixed("frozen_river"), GRASS_BLOCK, 81);
        assertTrue(place("river_channel", frozen, new BlockPos(0, 81, 0), 0));
        assertEquals(ICE, at(frozen, 14, 80, 14));
        // Only lab_alpine_g3 among the lab_alpine variants lets the channel place; g0, the plain
        // variant and vanilla overworld settings do not.
        assertTrue(place("river_channel", ground("realscale:lab_alpine_g3", fixed("river"), GRASS_BLOCK, 81), BlockPos.ZERO, 0));
        for (String closed : new String[]{"realscale:lab_alpine_g0", "realscale:lab_alpine", "minecraft:overworld"}) {
            assertNothing("river_channel", ground(closed, fixed("river"), GRASS_BLOCK, 81), new BlockPos(0, 81, 0));
        }
        assertNothing("river_channel", ground(RS, fixed("plains"), GRASS_BLOCK, 81), new BlockPos(0, 81, 0));
        // A surface 12 blocks lower, with its top at y 68, gets nothing.
        assertNothing("river_channel", ground(RS, fixed("river"), GRASS_BLOCK, 69), new BlockPos(0, 69, 0));
    }

    @Test
    void vanillaHabitatsLayTimberAndBankReeds() {
        ServerLevel level = ground(RS, fixed("taiga"), GRASS_BLOCK, 65);
        assertTrue(place("fallen_timber", level, new BlockPos(4, 65, 4), 0));
        // The log run on the layer at y 65 is three to five blocks long.
        int logs = count(level, 0, 65, 0, 15, 65, 15, SPRUCE_LOG);
        BlockState first = level.getBlockState(new BlockPos(4, 65, 4));
        Direction.Axis axis = first.getValue(RotatedPillarBlock.AXIS);
        assertTrue(logs >= 3 && logs <= 5);
        // The block two steps along the log's own axis has the same state: (6, 65, 4) for X, (4,
        // 65, 6) for Z.
        assertEquals(first, level.getBlockState(new BlockPos(axis == Direction.Axis.X ? 6 : 4, 65, axis == Direction.Axis.Z ? 6 : 4)));
        // A second try at the far corner of the same chunk, next to the placed timber, is expected
        // to do nothing.
        assertNothing("fallen_timber", level, new BlockPos(14, 65, 14));
        ServerLevel bank = ground(RS, fixed("river"), GRASS_BLOCK, 65);
        // A water strip along x 6 in the top layer, so the banks are the grass columns x 5 and x
        // 7.
        fill(bank, 6, 64, 0, 6, 64, 15, WATER);
        assertTrue(place("riparian_reeds", bank, new BlockPos(6, 65, 6), 0));
        int plants = 0;
        // Of the columns x 4 to 8 on the layer at y 65, only x 5 and x 7 may hold sugar cane, fern
        // or short grass.
        for (int x = 4; x <= 8; x++) for (Block plant : new Block[]{SUGAR_CANE, FERN, SHORT_GRASS}) {
            int n = count(bank, x, 65, 0, x, 65, 15, plant);
            assertTrue(n == 0 || x == 5 || x == 7, "plants stand beside the water");
            plants += n;
        }
        // At most 4 plants in total, and at least one.
        assertTrue(plants > 0 && plants <= 4);
        assertNothing("riparian_reeds", ground("minecraft:overworld", fixed("river"), GRASS_BLOCK, 65), new BlockPos(5, 65, 6));
        assertNothing("fallen_timber", ground("minecraft:overworld", fixed("taiga"), GRASS_BLOCK, 65), new BlockPos(4, 65, 4));
    }

    @Test
    void groundMicrostructuresBuildAtTheOrigin() {
        // Each case gives the feature id, the ground top it needs and the block expected at the
        // origin; null accepts either an oak or a spruce log.
        Object[][] cases = {{"fallen_oak_log", GRASS_BLOCK, OAK_LOG}, {"fallen_spruce_log", PODZOL, SPRUCE_LOG},
                {"woodland_hummock", DIRT, ROOTED_DIRT}, {"upland_scree", STONE, COBBLESTONE}, {"coastal_driftwood", SAND, null}};
        BlockPos origin = new BlockPos(8, 65, 8);
        for (Object[] c : cases) {
            ServerLevel level = ground(RS, fixed("forest"), (Block) c[1], 65);
            // Seed 1 is fixed and must place for every case.
            assertTrue(place((String) c[0], level, origin, 1), (String) c[0]);
            Block made = at(level, 8, 65, 8);
            assertTrue(c[2] == null ? made == OAK_LOG || made == SPRUCE_LOG : made == c[2], c[0] + " " + made);
            assertNothing((String) c[0], ground("minecraft:overworld", fixed("forest"), (Block) c[1], 65), origin);
        }
        ServerLevel hummock = ground(RS, fixed("forest"), GRASS_BLOCK, 65);
        place("woodland_hummock", hummock, origin, 1);
        // Exactly one moss block in the 3 by 3 around the origin at y 65.
        assertEquals(1, count(hummock, 7, 65, 7, 9, 65, 9, MOSS_BLOCK));
        assertNothing("upland_scree", ground(RS, fixed("forest"), SAND, 65), origin);
        // A surface at y -63, at the very bottom of the world, gets no log.
        assertNothing("fallen_oak_log", ground(RS, fixed("forest"), GRASS_BLOCK, -63), new BlockPos(8, -63, 8));
    }

    @Test
    void skyIslandBuildsTheIslandsOfItsChunk() {
        SkyIslandLayout.Site site = SkyIslandLayout.at(0, 0);
        BlockPos centre = new BlockPos(site.x(), site.topY(), site.z());
        ServerLevel level = level(RS, wrap("sky_ocean", fixed("deep_ocean")));
        assertTrue(place("sky_blossom_island", level, centre, 0));
        // The centre column carries a marker: amethyst one above the top and a sea lantern two
        // above.
        assertEquals(List.of(AMETHYST_BLOCK, SEA_LANTERN), List.of(at(level, site.x(), site.topY() + 1, site.z()),
                at(level, site.x(), site.topY() + 2, site.z())));
        // From the top down: grass or moss, dirt at top - 2, stone or end stone at top - 8, and
        // air at top - 9, so the island is 9 blocks thick at its centre.
        assertTrue(List.of(GRASS_BLOCK, MOSS_BLOCK).contains(at(level, site.x(), site.topY(), site.z())));
        assertEquals(DIRT, at(level, site.x(), site.topY() - 2, site.z()));
        assertTrue(List.of(STONE, END_STONE).contains(at(level, site.x(), site.topY() - 8, site.z())));
        assertEquals(AIR, at(level, site.x(), site.topY() - 9, site.z()));
        // The chunk east of the centre builds only its own columns of the disc, and no marker.
        int nextChunk = (site.x() & ~15) + 16;
        ServerLevel east = level(RS, wrap("sky_ocean", fixed("deep_ocean")));
        // A placement is reported only when the disc reaches that chunk, i.e. when the gap from
        // the centre to the chunk's edge is within the radius; for x 21, 32 - 21 = 11 must be at
        // most the radius.
        assertEquals(nextChunk - site.x() <= site.radius(), place("sky_blossom_island", east, new BlockPos(nextChunk, 190, site.z()), 0));
        // The box is the centre's chunk, which this placement must leave without grass.
        assertEquals(0, count(east, nextChunk - 16, 160, site.z() - 15, nextChunk - 1, 215, site.z() + 15, GRASS_BLOCK));
        assertEquals(AIR, at(east, site.x(), site.topY() + 1, site.z()));
        // Without the sky_ocean wrapper the same biome gets no island.
        assertNothing("sky_blossom_island", level(RS, fixed("deep_ocean")), centre);
    }

    @Test
    void habitatPatchesDecorateCaveFloorsAndSkyOceanBeds() {
        for (Object[] c : new Object[][]{{"cave_moss_nooks", MOSS_CARPET}, {"cave_stalagmites", POINTED_DRIPSTONE}}) {
            ServerLevel cave = cave(level(RS, fixed("plains")));
            // The origin is in open air at y 30, and the placement has to find the floor at y 20
            // (air over the stone at 19).
            assertTrue(place((String) c[0], cave, new BlockPos(8, 30, 8), 0), "found the floor 10 below");
            int n = count(cave, 6, 20, 6, 10, 20, 10, (Block) c[1]);
            // All placed blocks lie in the 5 by 5 around (8, 20, 8), at most 21 of those 25 cells,
            // and the count over the whole chunk is the same, so none are placed elsewhere.
            assertTrue(n > 0 && n <= 21 && n == count(cave, 0, 0, 0, 15, 100, 15, (Block) c[1]));
            // An origin at y 60, inside solid stone, finds no floor.
            assertNothing((String) c[0], cave, new BlockPos(8, 60, 8));
            assertNothing((String) c[0], cave(level("minecraft:overworld", fixed("plains"))), new BlockPos(8, 30, 8));
        }
        for (Object[] c : new Object[][]{{"ocean_seagrass_patches", 41, SEAGRASS}, {"ocean_sediment_stones", 40, TUFF}}) {
            // Sand top at y 40 with water from 41 to 62.
            ServerLevel sea = ground(RS, wrap("sky_ocean", fixed("deep_ocean")), SAND, 41);
            fill(sea, 0, 41, 0, 15, 62, 15, WATER);
            assertTrue(place((String) c[0], sea, new BlockPos(8, 41, 8), 0));
            // Seagrass is expected on the sand at y 41 and sediment stones in the floor at y 40,
            // with andesite accepted in either.
            int y = (Integer) c[1];
            assertTrue(count(sea, 6, y, 6, 10, y, 10, (Block) c[2]) + count(sea, 6, y, 6, 10, y, 10, ANDESITE) > 0);
            ServerLevel plain = ground(RS, fixed("deep_ocean"), SAND, 41);
            fill(plain, 0, 41, 0, 15, 62, 15, WATER);
            assertNothing((String) c[0], plain, new BlockPos(8, 41, 8));
        }
        // Searching from 64 with a reach of 5, floors at 62 and 66 are both 2 away and the lower
        // one is taken.
        assertEquals(62, HabitatFloorSearch.nearest(64, 0, 100, 5, y -> y == 62 || y == 66), "lower wins ties");
        // With 63 as the lower bound, 62 is out of range, so 66 is found.
        assertEquals(66, HabitatFloorSearch.nearest(64, 63, 100, 5, y -> y == 62 || y == 66), "bounds");
        // A reach of 1 does not get to 62, which is 2 away.
        assertEquals(HabitatFloorSearch.NOT_FOUND, HabitatFloorSearch.nearest(64, 0, 100, 1, y -> y == 62));
        // A lower bound of 70 above an upper bound of 60 leaves no candidate, even when every y
        // matches.
        assertEquals(HabitatFloorSearch.NOT_FOUND, HabitatFloorSearch.nearest(64, 70, 60, 9, y -> true));
    }

    @Test
    void grandEcologyGrowsEachHabitatWhereItsPatchIsDense() {
        // Each case gives the habitat id, its ground top and a block it must place.
        Object[][] land = {{"temperate_rainforest", GRASS_BLOCK, SPRUCE_LOG}, {"savanna_canopy", GRASS_BLOCK, ACACIA_LOG},
                {"chaparral_scrub", GRASS_BLOCK, OAK_LOG}, {"grassland_mosaic", GRASS_BLOCK, SHORT_GRASS}, {"alpine_tundra", STONE, ANDESITE},
                {"floodplain_bank", GRASS_BLOCK, FERN}, {"tropical_rainforest", GRASS_BLOCK, JUNGLE_LOG},
                {"temperate_seasonal_forest", GRASS_BLOCK, OAK_LOG}, {"boreal_taiga_floor", GRASS_BLOCK, FERN},
                {"desert_outcrops", SAND, SANDSTONE}, {"arctic_tundra", SNOW_BLOCK, COBBLESTONE}};
        Object[][] aquatic = {{"freshwater_bed", SEAGRASS}, {"coastal_seagrass", SEAGRASS}, {"coral_reef_floor", SEA_PICKLE},
                {"estuary_shallows", SEAGRASS}};
        for (Object[] c : land) {
            String id = (String) c[0];
            ServerLevel level = ground(RS, fixed("plains"), (Block) c[1], 65);
            // A single water block in the top layer at (12, 64, 8), four blocks east of the
            // origin.
            fill(level, 12, 64, 8, 12, 64, 8, WATER);
            assertPlaces(id, level, new BlockPos(8, 65, 8), c[2]);
            ServerLevel closed = ground("minecraft:overworld", fixed("plains"), (Block) c[1], 65);
            fill(closed, 12, 64, 8, 12, 64, 8, WATER);
            assertNothing(id, closed, new BlockPos(8, 65, 8));
            // The three ids ending in forest must also leave at least one leaves block marked
            // persistent between y 70 and 100.
            if (id.endsWith("forest")) assertTrue(snapshot(level, 0, 70, 0, 15, 100, 15).stream().anyMatch(s -> s.getBlock() instanceof LeavesBlock
                    && s.getValue(LeavesBlock.PERSISTENT)), id);
        }
        for (Object[] c : aquatic) {
            for (String settings : new String[]{RS, "minecraft:overworld"}) {
                // Sand top at 57 with water from 58 to 62.
                ServerLevel level = ground(settings, fixed("ocean"), SAND, 58);
                fill(level, 0, 58, 0, 15, 62, 15, WATER);
                // RS is the same reference as the array entry, so == chooses the placing branch
                // only for it.
                if (settings == RS) assertPlaces((String) c[0], level, new BlockPos(8, 58, 8), c[1]);
                else assertNothing((String) c[0], level, new BlockPos(8, 58, 8));
            }
        }
        // At the chunk's east edge, on ground without the water block, the rainforest places
        // nothing.
        assertNothing("temperate_rainforest", ground(RS, fixed("plains"), GRASS_BLOCK, 65), new BlockPos(15, 65, 8));
        // A floor at 29 under 33 blocks of water is too deep for estuary shallows.
        ServerLevel deep = ground(RS, fixed("ocean"), SAND, 30);
        fill(deep, 0, 30, 0, 15, 62, 15, WATER);
        assertNothing("estuary_shallows", deep, new BlockPos(8, 30, 8));

        double low = 1, high = 0;
        // 64 samples along z 0, x from 0 to 4032, at y 80 with seed 7.
        for (int x = 0; x < 4096; x += 64) {
            double p = EcologyDistributionMath.placementProbability(EcologyDistributionMath.Habitat.GRASSLAND_MOSAIC, x, 80, 0, 7L);
            low = Math.min(low, p);
            high = Math.max(high, p);
        }
        // The probability must keep between 0.98 × 0.12 = 0.1176 and 0.98 and must swing by more
        // than 0.3 across the samples.
        assertTrue(low >= 0.98 * 0.12 && high <= 0.98 && high - low > 0.3, low + " " + high);
        // With 63 as the second argument, 47 passes and 46 fails for coastal seagrass, and 63
        // itself fails for estuary shallows.
        assertTrue(EcologyDistributionMath.aquaticDepthSuitable(EcologyDistributionMath.Habitat.COASTAL_SEAGRASS, 47, 63)
                && !EcologyDistributionMath.aquaticDepthSuitable(EcologyDistributionMath.Habitat.COASTAL_SEAGRASS, 46, 63)
                && !EcologyDistributionMath.aquaticDepthSuitable(EcologyDistributionMath.Habitat.ESTUARY_SHALLOWS, 63, 63));
        // At height 100 the alpine tundra factor is exactly 0.18.
        assertEquals(0.18, EcologyDistributionMath.altitudeFactor(EcologyDistributionMath.Habitat.ALPINE_TUNDRA, 100), 1e-9);
    }

    @Test
    void caveWonderPassagesCarveRockInWonderOverworlds() {
        // Each entry pairs a passage feature with the seed its site hash uses.
        for (String[] c : new String[][]{{"geo_cave_lava_tube", "9991855"}, {"geo_cave_karst_passage", "7522897"}}) {
            // The passage rule of the class comment: one 256-block cell in 31, centred within ±32 of its corner.
            long hash = 1;
            int gx = -1;
            while (Math.floorMod(hash, 31) != 0) hash = GeoWonderGeometry.mix(++gx * 0x9e3779b97f4a7c15L ^ Long.parseLong(c[1]));
            // floorMod(…, 65) gives 0 to 64, so the centre lies -32 to 32 blocks from the cell
            // corner gx × 256 on x and from 0 on z.
            int cx = gx * 256 + (int) Math.floorMod(hash >>> 13, 65) - 32, cz = (int) Math.floorMod(hash >>> 25, 65) - 32;
            // The centre y is from 38 to 84.
            int cy = 38 + (int) Math.floorMod(hash >>> 42, 47);
            BlockPos origin = new BlockPos(cx, cy, cz);
            ServerLevel level = level(RS, wrap("geo_wonders_opt_in", fixed("stony_peaks")));
            // Solid stone 20 blocks above and below the centre across its chunk, so the carving is
            // all that can make cave air.
            fill(level, cx & ~15, cy - 20, cz & ~15, (cx & ~15) + 15, cy + 20, (cz & ~15) + 15, STONE);
            assertTrue(place(c[0], level, origin, 0), c[0]);
            // More than 20 cave-air blocks within 5 layers of the centre.
            assertTrue(count(level, cx & ~15, cy - 5, cz & ~15, (cx & ~15) + 15, cy + 5, (cz & ~15) + 15, CAVE_AIR) > 20);
            ServerLevel plain = level(RS, fixed("stony_peaks"));
            fill(plain, cx & ~15, cy - 20, cz & ~15, (cx & ~15) + 15, cy + 20, (cz & ~15) + 15, STONE);
            assertNothing(c[0], plain, origin);
            // The lava tube is refused in a meadow and the karst passage in a desert.
            ServerLevel meadow = level(RS, wrap("geo_wonders_opt_in", fixed(c[0].contains("lava") ? "meadow" : "desert")));
            fill(meadow, cx & ~15, cy - 20, cz & ~15, (cx & ~15) + 15, cy + 20, (cz & ~15) + 15, STONE);
            assertNothing(c[0], meadow, origin);
            // The same settings and wrapped source in the nether give no passage.
            ServerLevel nether = level(generator(RS, source(wrap("geo_wonders_opt_in", fixed("stony_peaks")))), Level.NETHER, null);
            fill(nether, cx & ~15, cy - 20, cz & ~15, (cx & ~15) + 15, cy + 20, (cz & ~15) + 15, STONE);
            assertNothing(c[0], nether, origin);
        }
    }

    @Test
    void geoWonderRegionsPaintTheirSitesSurfaces() {
        // Each row gives the region suffix, the biome, the ground top, the ground y and a block
        // the region must paint; the row index is the kind passed to surfaceSite, so the order
        // matters.
        Object[][] kinds = {{"playa_basin", "desert", SAND, 70, CALCITE}, {"alluvial_fan", "desert", GRAVEL, 70, GRAVEL},
                {"cold_desert_pavement", "snowy_plains", STONE, 70, ANDESITE}, {"hoodoo_amphitheater", "badlands", TERRACOTTA, 70, RED_SANDSTONE},
                {"travertine_steps", "meadow", STONE, 70, CALCITE}, {"mangrove_estuary", "mangrove_swamp", MUD, 70, MANGROVE_ROOTS},
                {"cooled_lava_field", "stony_peaks", STONE, 70, BASALT}, {"glacial_moraine_ring", "snowy_slopes", STONE, 120, GRAVEL},
                {"delta_distributaries", "swamp", MUD, 70, CLAY}, {"karst_doline_rim", "stony_peaks", STONE, 70, CALCITE}};
        for (int kind = 0; kind < kinds.length; kind++) {
            String id = "geo_region_" + kinds[kind][0];
            GeoWonderGeometry.Site site = null;
            // Takes the first grid x at grid z 0 that holds a site of this kind.
            for (int gx = 0; site == null; gx++) site = GeoWonderGeometry.surfaceSite(gx, 0, kind);
            // Radius 56 to 91; the edge point (x + r, z) is inside and (x + r, z + 1) is not, so
            // the boundary itself counts.
            assertTrue(site.r >= 56 && site.r <= 91 && GeoWonderGeometry.contains(site, site.x + site.r, site.z)
                    && !GeoWonderGeometry.contains(site, site.x + site.r, site.z + 1));
            // For kinds 1 and 8 the origin flips to the west side when the site seed's low bit is
            // set.
            int sign = (kind == 1 || kind == 8) && (site.seed & 1L) != 0 ? -1 : 1;
            // Fraction of the radius east of the centre: 0.66 for the moraine ring, 0.58 for the
            // doline rim, else 0.5; with r 80 that is 40 blocks.
            double f = kind == 7 ? 0.66 : kind == 9 ? 0.58 : 0.5;
            BlockPos origin = new BlockPos(site.x + sign * (int) Math.round(site.r * f), (Integer) kinds[kind][3], site.z);
            int minX = origin.getX() & ~15, minZ = origin.getZ() & ~15;
            assertTrue(GeoWonderGeometry.intersects(site, minX, minZ));
            ServerLevel level = ground(level(RS, wrap("geo_wonders_opt_in", fixed((String) kinds[kind][1]))), minX, minZ,
                    (Block) kinds[kind][2], origin.getY());
            // On mud, every fourth x column gets a water strip in the top layer.
            if (kinds[kind][2] == MUD) for (int x = minX; x < minX + 16; x += 4) fill(level, x, origin.getY() - 1, minZ, x, origin.getY() - 1, minZ + 15, WATER);
            assertPlaces(id, level, origin, kinds[kind][4]);
            ServerLevel plain = ground(level(RS, fixed((String) kinds[kind][1])), minX, minZ, (Block) kinds[kind][2], origin.getY());
            assertNothing(id, plain, origin);
        }
        GeoWonderGeometry.Site cold = null;
        // Kind 2, the cold desert pavement, found the same way.
        for (int gx = 0; cold == null; gx++) cold = GeoWonderGeometry.surfaceSite(gx, 0, 2);
        BlockPos origin = new BlockPos(cold.x, 70, cold.z);
        // At its own centre but in stony peaks instead of snowy plains, the pavement paints
        // nothing.
        assertNothing("geo_region_cold_desert_pavement", ground(level(RS, wrap("geo_wonders_opt_in", fixed("stony_peaks"))),
                origin.getX() & ~15, origin.getZ() & ~15, STONE, 70), origin);
        // Chunk x 112 stays in grid 0, 128 starts grid 1 and -144 falls in grid -1.
        assertArrayEquals(new int[]{0, 1, -1}, new int[]{GeoWonderGeometry.gridAtChunk(112), GeoWonderGeometry.gridAtChunk(128),
                GeoWonderGeometry.gridAtChunk(-144)});
    }

    @Test
    void earthWondersFormAroundTheOrigin() {
        // Each row gives the wonder suffix, the biome, the ground top, the ground y and a block it
        // must place.
        Object[][] kinds = {{"hoodoo_spires", "desert", SANDSTONE, 70, RED_SANDSTONE}, {"travertine_terraces", "stony_peaks", STONE, 70, CALCITE},
                {"mangrove_tidal_roots", "mangrove_swamp", CLAY, 70, MANGROVE_ROOTS}, {"cooled_lava_field", "stony_peaks", BASALT, 70, SMOOTH_BASALT},
                {"lava_tube_lining", "stony_peaks", STONE, 40, SMOOTH_BASALT}, {"glacial_moraine", "snowy_slopes", GRAVEL, 120, PACKED_ICE},
                {"delta_sediment", "swamp", CLAY, 70, GRAVEL}, {"karst_sinkhole_rim", "stony_peaks", STONE, 70, TUFF}};
        for (Object[] c : kinds) {
            String id = "earth_" + c[0];
            int y = (Integer) c[3];
            BlockPos origin = new BlockPos(8, y, 8);
            String source = wrap("geo_wonders_opt_in", fixed((String) c[1]));
            ServerLevel level = ground(RS, source, (Block) c[2], y);
            // On clay, every third x column gets a water strip in the top layer.
            if (c[2] == CLAY) for (int x = 0; x < 16; x += 3) fill(level, x, y - 1, 0, x, y - 1, 15, WATER);
            // For the lava tube, a stone roof at y + 3 leaves three air layers over the floor.
            if (id.contains("lava_tube")) fill(level, 0, y + 3, 0, 15, y + 3, 15, STONE);
            assertPlaces(id, level, origin, c[4]);
            // Same ground and source in the nether, where nothing may form.
            ServerLevel nether = ground(level(generator(RS, source(source)), Level.NETHER, null), 0, 0, (Block) c[2], y);
            assertNothing(id, nether, origin);
        }
        // Hoodoos need the desert, and the moraine refuses ground at 100 instead of 120.
        assertNothing("earth_hoodoo_spires", ground(RS, wrap("geo_wonders_opt_in", fixed("snowy_plains")), SANDSTONE, 70), new BlockPos(8, 70, 8));
        assertNothing("earth_glacial_moraine", ground(RS, wrap("geo_wonders_opt_in", fixed("snowy_slopes")), GRAVEL, 100), new BlockPos(8, 100, 8));
    }

    @Test
    void earthAccentsSetOneBlockOnTheirFloor() {
        // Each row gives the accent suffix, the biome, the ground top and the one block it sets at
        // the origin.
        Object[][] kinds = {{"cold_desert", "snowy_plains", GRAVEL, COBBLESTONE}, {"rocky_plateau", "plains", STONE, ANDESITE},
                {"salt_playa", "desert", SAND, CALCITE}, {"cloud_forest", "plains", GRASS_BLOCK, MOSS_BLOCK},
                {"alluvial_fan", "plains", GRAVEL, GRAVEL}, {"volcanic_highland", "plains", STONE, BASALT},
                {"badlands", "badlands", TERRACOTTA, TERRACOTTA}, {"yardang", "desert", SANDSTONE, SANDSTONE},
                {"karst", "plains", STONE, CALCITE}, {"glacial", "snowy_plains", STONE, COBBLESTONE},
                {"wetland", "swamp", CLAY, MOSS_BLOCK}, {"ash_field", "plains", STONE, TUFF}};
        BlockPos origin = new BlockPos(8, 65, 8);
        for (Object[] c : kinds) {
            String id = "earth_" + c[0];
            ServerLevel level = ground(RS, fixed((String) c[1]), (Block) c[2], 65);
            assertTrue(place(id, level, origin, 0), id);
            assertEquals(c[3], at(level, 8, 65, 8), id);
            // The count is taken on y 65, above the ground top, so only placed blocks count, even
            // where the accent matches the ground.
            assertEquals(1, count(level, 0, 65, 0, 15, 65, 15, (Block) c[3]), "no patch without the wonders source");
            assertNothing(id, ground("minecraft:overworld", fixed((String) c[1]), (Block) c[2], 65), origin);
        }
        ServerLevel wonders = ground(RS, wrap("geo_wonders_opt_in", fixed("desert")), SAND, 65);
        assertTrue(place("earth_salt_playa", wonders, origin, 0));
        // With the wonders wrapper the salt playa fills more than 20 of the 49 cells around the
        // origin with calcite or white terracotta.
        assertTrue(count(wonders, 5, 65, 5, 11, 65, 11, CALCITE) + count(wonders, 5, 65, 5, 11, 65, 11, WHITE_TERRACOTTA) > 20);
        // Glacial refuses plains, cloud forest refuses snowy plains and wetland refuses mud
        // ground.
        assertNothing("earth_glacial", ground(RS, fixed("plains"), STONE, 65), origin);
        assertNothing("earth_cloud_forest", ground(RS, fixed("snowy_plains"), GRASS_BLOCK, 65), origin);
        assertNothing("earth_wetland", ground(RS, fixed("swamp"), MUD, 65), origin);
    }

    @Test
    void caveAndMarineHabitatsDecoratePocketsAndSeabeds() {
        // Each cave habitat id and a block it must place.
        Object[][] caves = {{"cave_fungal_grottos", BROWN_MUSHROOM}, {"cave_calcite_shelves", CALCITE}, {"cave_volcanic_basalt", BASALT},
                {"cave_glacial_rock", PACKED_ICE}, {"cave_spring_moss", MOSS_CARPET}, {"cave_glow_lichen", GLOW_LICHEN}, {"cave_fossil_matrix", BONE_BLOCK}};
        for (Object[] c : caves) {
            String id = (String) c[0];
            ServerLevel cave = cave(level(RS, fixed("plains")));
            // Every fourth x column of the cave floor at y 19 turns to water.
            for (int x = 0; x < 16; x += 4) fill(cave, x, 19, 0, x, 19, 15, WATER);
            // The origin at y 40 is in solid stone 18 blocks above the cave's roof.
            assertPlaces(id, cave, new BlockPos(9, 40, 9), c[1]);
            assertNothing(id, cave(level(generator(RS, source(fixed("plains"))), Level.NETHER, null)), new BlockPos(9, 40, 9));
            assertNothing(id, cave(level("minecraft:overworld", fixed("plains"))), new BlockPos(9, 40, 9));
        }
        for (Object[] c : new Object[][]{{"cold_water_reef", GRAVEL, TUFF}, {"kelp_meadow", SAND, KELP},
                {"warm_reef_garden", SAND, SEA_PICKLE}}) {
            // Floor top at 40 with water from 41 to 62.
            ServerLevel sea = ground(RS, fixed("ocean"), (Block) c[1], 41);
            fill(sea, 0, 41, 0, 15, 62, 15, WATER);
            assertPlaces((String) c[0], sea, new BlockPos(8, 41, 8), c[2]);
            for (String settings : new String[]{"minecraft:overworld", RS}) {
                // The refusals: a floor at 55 under 8 blocks of water with RS settings, and the
                // placing depth under vanilla overworld settings.
                int floor = settings == RS ? 55 : 41;
                ServerLevel closed = ground(settings, fixed("ocean"), (Block) c[1], floor);
                fill(closed, 0, floor, 0, 15, 62, 15, WATER);
                assertNothing((String) c[0], closed, new BlockPos(8, floor, 8));
            }
        }
        // An open surface with no cave gets no glow lichen.
        ServerLevel open = ground(RS, fixed("plains"), STONE, 65);
        assertNothing("cave_glow_lichen", open, new BlockPos(8, 65, 8));
    }
}
