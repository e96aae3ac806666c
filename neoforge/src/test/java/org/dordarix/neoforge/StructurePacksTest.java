/*
 * Tests the structure data packs the mod offers to the data-pack repository. packs() has each
 * repository source load its packs and maps each pack id, minus PREFIX, to whether new worlds turn
 * it on. selection() builds the expected map over the eight ids. The first test reads the finders
 * the loader collected at start-up with the default config. The second writes the config file and
 * posts a fresh AddPackFindersEvent so the file is read again.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The structure packs the mod adds when the game builds its data-pack repository. */
class StructurePacksTest {
    /**
     * The config file that the second test writes and then deletes; LoadedMod clears the config
     * folder before start-up, so start-up sees defaults.
     */
    private static final Path CONFIG = Path.of("config", "realscale-terrain-lab.json");
    /**
     * Every pack id starts with this prefix; packs() keys its map by the part after it.
     */
    private static final String PREFIX = "mod/realscale:resourcepacks/realscale_structures_";

    /** Start-up takes the defaults: LoadedMod deletes the config files an earlier run left. */
    @BeforeAll
    static void load() {
        LoadedMod.ensureLoaded();
    }

    /** Each pack's id after the common prefix, and whether a new world turns it on. */
    private static Map<String, Boolean> packs(List<RepositorySource> finders) {
        Map<String, Boolean> packs = new TreeMap<>();
        for (RepositorySource finder : finders) {
            // A pack id that repeats across finders overwrites its earlier entry instead of adding
            // one.
            finder.loadPacks(pack -> packs.put(pack.getId().substring(PREFIX.length()), pack.getPackSource().shouldAddAutomatically()));
        }
        return packs;
    }

    private static Map<String, Boolean> selection(boolean o2, boolean o3, boolean o4, boolean o6, boolean d2, boolean d3,
                                                  boolean architecture, boolean urban) {
        // Eight ids: four overworld densities, two dimension densities, the architecture library
        // and the urban districts.
        return new TreeMap<>(Map.of("overworld_2", o2, "overworld_3", o3, "overworld_4", o4, "overworld_6", o6,
                "dimensions_2", d2, "dimensions_3", d3, "architecture_pilot", architecture, "urban_districts", urban));
    }

    @Test
    void startupAddsTheEightDataPacksWithTheDefaultsOn() {
        // By default only overworld_4, dimensions_2 and architecture_pilot are on, and the mod
        // adds no client resource packs.
        assertEquals(selection(false, false, true, false, true, false, true, false), packs(ModLoader.packFinders(PackType.SERVER_DATA)));
        assertTrue(ModLoader.packFinders(PackType.CLIENT_RESOURCES).isEmpty());
        List<Pack> found = new ArrayList<>();
        ModLoader.packFinders(PackType.SERVER_DATA).forEach(finder -> finder.loadPacks(found::add));
        Pack architecture = found.stream().filter(p -> p.getId().endsWith("architecture_pilot")).findFirst().orElseThrow();
        assertEquals("RealScale | Architecture Library (100 Structures)", architecture.getTitle().getString());
        // The architecture pack sits at the top of the pack order and can be turned off, since it
        // is not required.
        assertEquals(Pack.Position.TOP, architecture.getDefaultPosition());
        assertFalse(architecture.isRequired());
    }

    @Test
    void theConfigFileChoosesWhichPacksAreOn() throws IOException {
        // Records whether the folder had to be made, so finally removes only a folder this test
        // created.
        boolean madeFolder = !Files.isDirectory(CONFIG.getParent());
        Files.createDirectories(CONFIG.getParent());
        try {
            Files.writeString(CONFIG, "{\"structureDensity\":6,\"dimensionStructureDensity\":3,"
                    + "\"architectureStructuresEnabled\":false,\"urbanDistrictsEnabled\":true}");
            // structureDensity 6 turns on overworld_6, dimensionStructureDensity 3 turns on
            // dimensions_3, and the two flags switch architecture off and urban districts on.
            assertEquals(selection(false, false, false, true, false, true, false, true), postDataPackEvent());
            Files.writeString(CONFIG, "{\"structureDensity\":5}");
            // With only structureDensity 5 set, every pack is off, including dimensions_2 and
            // architecture_pilot, which the defaults turned on.
            assertEquals(selection(false, false, false, false, false, false, false, false), postDataPackEvent());
        } finally {
            Files.deleteIfExists(CONFIG);
            if (madeFolder) Files.deleteIfExists(CONFIG.getParent());
        }
    }

    private static Map<String, Boolean> postDataPackEvent() {
        List<RepositorySource> finders = new ArrayList<>();
        // The event hands each new finder to finders::add, so the list holds exactly what the
        // mod's listeners registered for this post.
        ModLoader.postOnModBuses(new AddPackFindersEvent(PackType.SERVER_DATA, finders::add, true));
        return packs(finders);
    }
}
