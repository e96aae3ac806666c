/*
 * Builds wrapped biome sources from JSON strings and samples them at quart coordinates, one test
 * per wrapper type: GeoWonders pass-through, natural ecotones, sky ocean and cave-depth habitats.
 * Each source is made by passing a wrapper type and an inner source JSON, often a vanilla
 * checkerboard or a fixed biome, to the helpers imported from Worlds, then queried through at.
 * Alongside the sources the tests pin the math helpers they rest on (EcotoneMath, SkyIslandLayout,
 * CaveBiomeRegionMath) with fixed inputs. The last test decodes against a registry holding only
 * vanilla biomes and checks that the failure names a missing mod biome.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.Worlds.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

class BiomeSourcesTest {
    /**
     * Arguments are quarts (4 blocks each), so a block Y of 64 is qy 16; the climate sampler is
     * passed as null.
     */
    private static String at(BiomeSource source, int qx, int qy, int qz) { return id(source.getNoiseBiome(qx, qy, qz, null)); }

    /**
     * In the vanilla checkerboard a tile is 2^(scale + 2) quarts wide, and tile (tx, tz) takes
     * biome number (tx + tz) mod count, so scale 0 gives 4-quart tiles, scale 1 gives 8 and scale
     * 2 gives 16.
     */
    private static String checkerboard(int scale, String... biomes) {
        return "{\"type\":\"minecraft:checkerboard\",\"scale\":" + scale + ",\"biomes\":[\""
                + String.join("\",\"", biomes) + "\"]}";
    }

    @Test
    void geoWondersPassesItsSourceThrough() {
        // With 4-quart tiles, qx 0 lies in tile 0 (desert) and qx 4 in tile 1 (plains); a
        // possible-biome count of 2 shows the wrapper adds no biomes of its own.
        BiomeSource source = source(wrap("geo_wonders_opt_in", checkerboard(0, "minecraft:desert", "minecraft:plains")));
        assertInstanceOf(GeoWondersBiomeSource.class, source);
        assertEquals("minecraft:desert", at(source, 0, 16, 0));
        assertEquals("minecraft:plains", at(source, 4, 16, 0));
        assertEquals(2, source.possibleBiomes().size());
    }

    @Test
    void naturalEcotonesReplaceBordersAboveTheBand() {
        // Tiles of 16 quarts: plains at tile x 0, forest at tile x 1.
        BiomeSource source = source(wrap("natural_ecotones", checkerboard(2, "minecraft:plains", "minecraft:forest")));
        // The border lies between qx 15 and qx 16, so both of these are one quart from it.
        assertEquals("realscale:woodland_meadow", at(source, 15, 16, 7));
        assertEquals("realscale:woodland_meadow", at(source, 16, 16, 7), "both sides of the border");
        assertEquals("realscale:woodland_meadow", at(source, 12, 16, 7), "4 quarts = half the 32-block band");
        // qx 11 is 5 quarts (20 blocks) from the border, one quart past the cells that change.
        assertEquals("minecraft:plains", at(source, 11, 16, 7));
        assertEquals("minecraft:plains", at(source, 7, 16, 7), "inside the tile");
        // qy 11 is block Y 44, below the height at which borders are replaced.
        assertEquals("minecraft:plains", at(source, 15, 11, 7), "below block y 48");
        // This checkerboard cannot yield terracotta_scrub, so the possible set must list ecotone
        // outputs beyond those the inputs reach.
        assertTrue(source.possibleBiomes().contains(biome("realscale:terracotta_scrub")));
    }

    @Test
    void ecotoneRulesExcludeWaterAndModdedBiomesAndTakeTheClosestHit() {
        BiomeSource river = source(wrap("natural_ecotones", checkerboard(2, "minecraft:plains", "minecraft:river")));
        // The plains side next to a river takes the river-margin biome, while the river cell
        // itself stays unchanged.
        assertEquals("realscale:floodplain_margin", at(river, 15, 16, 7));
        assertEquals("minecraft:river", at(river, 16, 16, 7), "water is never replaced");
        BiomeSource ocean = source(wrap("natural_ecotones", checkerboard(2, "minecraft:beach", "minecraft:ocean")));
        assertEquals("minecraft:beach", at(ocean, 15, 16, 7), "no rule pairs beach with ocean");
        BiomeSource modded = source(wrap("natural_ecotones", checkerboard(2, "minecraft:plains", "realscale:heathland")));
        assertEquals("minecraft:plains", at(modded, 15, 16, 7));
        assertEquals("realscale:heathland", at(modded, 16, 16, 7));
        // Tiles of 8 quarts cycling desert, plains, forest: plains at qx 8..15, qz 0..7.
        BiomeSource three = source(wrap("natural_ecotones", checkerboard(1, "minecraft:desert", "minecraft:plains", "minecraft:forest")));
        // Scale 1 gives 8-quart tiles; qx 14, qz 2 is in tile (1, 0), plains. Forest starts at qx
        // 16, 2 quarts away; desert, in tile (1, -1), starts at qz -1, 3 quarts away, so the
        // nearer forest wins.
        assertEquals("realscale:woodland_meadow", at(three, 14, 16, 2), "+x forest at 2 beats -z desert at 3");
        // At qx 13, qz 1 the distances swap: forest 3 quarts away, desert 2, so desert wins.
        assertEquals("realscale:dry_grass_dunes", at(three, 13, 16, 1), "-z desert at 2 beats +x forest at 3");
        // At qx 14, qz 1 both are 2 quarts away, and the +x ray is checked first.
        assertEquals("realscale:woodland_meadow", at(three, 14, 16, 1), "a tie keeps the earlier ray (+x)");
        assertTrue(EcotoneMath.withinRadialBand(1, 0, 4, 32) && !EcotoneMath.withinRadialBand(1, 0, 5, 32));
        assertFalse(EcotoneMath.withinRadialBand(1, 1, 3, 32) || EcotoneMath.withinRadialBand(1, 0, 1, 8));
        assertEquals(288, EcotoneMath.quartDistanceSquared(-1, 1, 3));
    }

    @Test
    void skyOceanPlacesBlossomIslesOverRemoteDeepOcean() {
        BiomeSource sky = source(wrap("sky_ocean", wrap("natural_ecotones", fixed("deep_ocean"))));
        SkyIslandLayout.Site site = SkyIslandLayout.at(0, 0);
        // Site positions are blocks; shifting by 2 turns them into quarts for at.
        int qx = site.x() >> 2, qz = site.z() >> 2;
        assertEquals("realscale:sky_blossom_isles", at(sky, qx, site.topY() >> 2, qz));
        // qy 25 is block Y 100, under the island volume.
        assertEquals("minecraft:deep_ocean", at(sky, qx, 25, qz), "below the island volume");
        // Ten quarts is 40 blocks to the side of the site.
        assertEquals("minecraft:deep_ocean", at(sky, qx + 10, site.topY() >> 2, qz), "beside the disc");
        SkyIslandLayout.Site east = SkyIslandLayout.satellite(site, 1);
        assertEquals("realscale:sky_blossom_isles", at(sky, east.x() >> 2, east.topY() >> 2, east.z() >> 2), "tier 3 keeps satellites");
        BiomeSource land = source(wrap("sky_ocean", fixed("ocean")));
        assertEquals("minecraft:ocean", at(land, qx, site.topY() >> 2, qz), "shallow ocean is not eligible");
        // Only a GeoWonders source directly inside the sky wrapper counts; here the inner source
        // is the ecotone wrapper.
        assertFalse(((SkyOceanBiomeSource) sky).containsGeoWonders());
        assertTrue(((SkyOceanBiomeSource) source(wrap("sky_ocean", wrap("geo_wonders_opt_in", fixed("plains"))))).containsGeoWonders());
    }

    @Test
    void oceanTiersFollowTheFirstRingThatLeavesTheOcean() {
        SkyIslandLayout.Site base = new SkyIslandLayout.Site(0, 0, 190, 12);
        int[][] radiusToTier = {{200, 0}, {300, 1}, {500, 2}, {700, 3}};
        for (int[] c : radiusToTier) {
            // The third predicate marks ocean inside a disc of the given radius; widening it from
            // 200 to 700 raises the tier from 0 to 3.
            assertEquals(c[1], SkyIslandLayout.oceanTier(base, (x, z) -> true, (x, z) -> x * x + z * z < c[0] * c[0]), "ocean radius " + c[0]);
        }
        assertEquals(0, SkyIslandLayout.oceanTier(base, (x, z) -> false, (x, z) -> true), "the base must be deep");
        assertArrayEquals(new int[]{0, 1, 3, 5}, new int[]{SkyIslandLayout.countForTier(0), SkyIslandLayout.countForTier(1),
                SkyIslandLayout.countForTier(2), SkyIslandLayout.countForTier(3)});
        assertTrue(SkyIslandLayout.insideBiome(base, 12, 177, 0) && !SkyIslandLayout.insideBiome(base, 12, 176, 0)
                && !SkyIslandLayout.insideBiome(base, 9, 199, 9));
    }

    @Test
    void caveDepthSwapsQualifyingUndergroundCells() {
        BiomeSource lush = source(wrap("cave_depth_habitats", fixed("lush_caves")));
        int qx = 0;
        while (CaveBiomeRegionMath.select(qx, 0, 0, "lush_caves") != CaveBiomeRegionMath.Region.DEEP_FUNGAL) qx += 12;
        assertEquals("realscale:deep_fungal_caverns", at(lush, qx, 0, 0));
        // qx + 11, qy 7 and qz 11 reach the far corner of the same 12 x 8 x 12-quart cell.
        assertEquals("realscale:deep_fungal_caverns", at(lush, qx + 11, 7, 11), "the whole 12x8x12-quart cell");
        // qy 17 is block Y 68, above the swap range.
        assertEquals("minecraft:lush_caves", at(lush, qx, 17, 0), "above block y 64");
        assertEquals("minecraft:deep_dark", at(source(wrap("cave_depth_habitats", fixed("deep_dark"))), qx, 0, 0));
        int cells = 0, plains = 0;
        // Over 400 cells along x, the range assertions below require lush caves to swap in roughly
        // 18 to 32 percent of cells, and plains in 5 to 17 percent.
        for (int cx = 0; cx < 400; cx++) {
            cells += CaveBiomeRegionMath.select(cx * 12, 0, 0, "lush_caves") != CaveBiomeRegionMath.Region.NONE ? 1 : 0;
            plains += CaveBiomeRegionMath.select(cx * 12, 0, 0, "plains") != CaveBiomeRegionMath.Region.NONE ? 1 : 0;
            for (String excluded : new String[]{"deep_dark", "warm_ocean", "frozen_river", "mushroom_fields", ""}) {
                assertEquals(CaveBiomeRegionMath.Region.NONE, CaveBiomeRegionMath.select(cx * 12, 0, 0, excluded));
            }
            // qy 7 is block Y 28, and qy -16 on the next line is block Y -64.
            assertEquals(CaveBiomeRegionMath.Region.NONE, CaveBiomeRegionMath.select(cx * 12, 7, 0, "plains"), "y 28 > 24");
            assertEquals(CaveBiomeRegionMath.Region.NONE, CaveBiomeRegionMath.select(cx * 12, -16, 0, "lush_caves"), "y -64 < -60");
            CaveBiomeRegionMath.Region frozen = CaveBiomeRegionMath.select(cx * 12, 0, 0, "snowy_taiga");
            // A snowy biome yields either no swap or the glacial region.
            assertTrue(frozen == CaveBiomeRegionMath.Region.NONE || frozen == CaveBiomeRegionMath.Region.GLACIAL);
        }
        assertTrue(cells > 70 && cells < 130 && plains > 20 && plains < 70, cells + " " + plains);
    }

    @Test
    void missingBiomeDataIsAnErrorNamingTheBiome() {
        // Copies only the minecraft-namespace biomes, so every realscale biome is missing from the
        // registry used for decoding.
        MappedRegistry<Biome> vanilla = new MappedRegistry<>(Registries.BIOME);
        REGISTRIES.registryOrThrow(Registries.BIOME).entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals("minecraft"))
                .forEach(e -> vanilla.register(e.getKey(), e.getValue()));
        RegistryOps<com.google.gson.JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(List.of(vanilla)));
        String[][] cases = {{"natural_ecotones", "realscale:cherry_oak_woodland"}, {"sky_ocean", "realscale:sky_blossom_isles"},
                {"cave_depth_habitats", "realscale:damp_limestone_caverns"}};
        for (String[] c : cases) {
            // Each wrapper fails to decode with an IllegalStateException whose message names a
            // realscale biome that wrapper needs.
            Exception e = assertThrows(IllegalStateException.class,
                    () -> BiomeSource.CODEC.parse(ops, JsonParser.parseString(wrap(c[0], fixed("plains")))));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
