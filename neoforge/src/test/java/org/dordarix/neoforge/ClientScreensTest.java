/*
 * Drives the mod's client screens inside the client world that ClientWorld builds. Each test calls
 * enter first, opens a screen, renders it to a PNG and presses buttons found by the start of their
 * label. It then checks the screen Minecraft shows afterwards. Buttons whose labels carry a value,
 * such as a toggle state or a chosen family, are reached by their fixed prefix. Tests that save
 * settings delete the config file in a finally block, so later tests start without a saved file.
 */
package org.dordarix.neoforge;

import static org.dordarix.neoforge.ClientWorld.button;
import static org.dordarix.neoforge.ClientWorld.enter;
import static org.dordarix.neoforge.ClientWorld.hasButton;
import static org.dordarix.neoforge.ClientWorld.printed;
import static org.dordarix.neoforge.ClientWorld.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapSettings;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The pause-menu entries and the screens they lead to. */
class ClientScreensTest {
    /**
     * A path relative to the working directory; both terrain-lab tests read and write it and
     * delete it in their finally blocks.
     */
    private static final Path TERRAIN_LAB = Path.of("config", "realscale-terrain-lab.json");

    /**
     * Returns the argument itself, not Minecraft's current screen, so a newly created screen can
     * be opened and inspected in one expression.
     */
    private static Screen open(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    /**
     * Returns Minecraft's current screen after the press, not the pressed one, so a navigating
     * button yields the new screen; button throws AssertionError when no label starts with the
     * given text.
     */
    private static Screen press(Screen screen, String label) {
        button(screen, label).onPress();
        return Minecraft.getInstance().screen;
    }

    /** The last render drew the background once a frame: its corner is what one background alone gives. */
    private static void assertOneBackground(Screen screen) {
        // Compares only the top-left pixel against ClientWorld.image, so render must have just
        // been called on this same screen for the check to mean anything.
        BufferedImage once = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        screen.renderBackground(new GuiGraphics(once), 0, 0, 0.0F);
        assertEquals(once.getRGB(0, 0), ClientWorld.image.getRGB(0, 0));
    }

    /**
     * Checks that the three mod buttons do not overlap, that the clipmap button flips both the
     * setting and its label and back again, that the studio button opens the hub, and that the mod
     * buttons are absent with no level.
     */
    @Test
    void pauseMenuOffersStudioClipmapAndClimateButtonsSideBySide() throws Exception {
        Minecraft mc = enter();
        PauseScreen pause = new PauseScreen(true);
        mc.setScreen(pause);
        render(pause, "pause-menu");
        List<Button> ours = List.of(button(pause, "RealScale Studio"), button(pause, "Geometry Clipmap: "), button(pause, "Geographic Climate Report"));
        // Rectangle overlap over every ordered pair: two buttons collide only when both their x
        // ranges and their y ranges intersect, and a != b skips each button against itself.
        // Example: a at x 10 with width 100 and b at x 110 share no x range, since 110 < 110
        // fails.
        for (Button a : ours) for (Button b : ours) {
            boolean overlap = a != b && a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
                    && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
            assertFalse(overlap, a.getMessage().getString() + " covers " + b.getMessage().getString());
        }
        Button clipmap = button(pause, "Geometry Clipmap: ");
        // The starting state is read rather than assumed, so the expected label and value follow
        // whatever state the setting already had.
        boolean before = GeometryClipmapSettings.isEnabled();
        try {
            clipmap.onPress();
            assertEquals(before ? "Geometry Clipmap: OFF" : "Geometry Clipmap: ON", clipmap.getMessage().getString());
            assertEquals(!before, GeometryClipmapSettings.isEnabled());
            clipmap.onPress();
            assertEquals(before, GeometryClipmapSettings.isEnabled());
        } finally {
            // Turns the setting off and removes its config file whether or not the assertions
            // passed, so later tests see the default.
            GeometryClipmapSettings.setEnabled(false);
            Files.deleteIfExists(Path.of("config", "realscale-geometry-clipmap.json"));
        }
        assertInstanceOf(RealScaleStudioScreen.class, press(pause, "RealScale Studio"));

        // Clearing the level and setting the pause screen again makes it initialise once more, and
        // this time the studio and climate buttons must not be added.
        mc.level = null;
        mc.setScreen(pause);
        assertFalse(hasButton(pause, "RealScale Studio") || hasButton(pause, "Geographic Climate Report"));
    }

    @Test
    void studioHubOpensEachToolAndGoesBack() throws Exception {
        Minecraft mc = enter();
        PauseScreen pause = new PauseScreen(true);
        RealScaleStudioScreen hub = new RealScaleStudioScreen(pause);
        mc.setScreen(hub);
        // contains compares whole drawn text entries for equality, so the tagline must be drawn as
        // one string.
        assertTrue(render(hub, "studio-hub").contains("One workspace for world profiles, climate and performance."));
        assertOneBackground(hub);
        assertTrue(press(hub, "Terrain Lab").getTitle().getString().startsWith("RealScale | 4 Terrain Types"));
        // The previous press replaced the current screen, so the hub is made current again before
        // each next button.
        mc.setScreen(hub);
        assertInstanceOf(RealScalePerformanceStudioScreen.class, press(hub, "Performance Studio"));
        mc.setScreen(hub);
        assertInstanceOf(GeographicClimateInspectorScreen.class, press(hub, "Geographic Climate Inspector"));
        mc.setScreen(hub);
        // Back must return the very pause screen given to the hub's constructor, checked by
        // identity.
        assertSame(pause, press(hub, "Back"));
    }

    @Test
    void terrainLabFromTheModListSavesTheChosenFamily() throws Exception {
        Minecraft mc = enter();
        ModContainer container = ModList.get().getModContainerById("realscale").orElseThrow();
        // Obtains the lab through the IConfigScreenFactory extension of the mod container with id
        // realscale, passing a null parent screen.
        Screen lab = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
        mc.setScreen(lab);
        assertTrue(render(lab, "terrain-lab").contains("RealScale | 4 Terrain Types / 3 Custom Families"));
        try {
            // Pressing the button whose label starts with landscape moves the editable family on;
            // the checks below expect alpine to be the family that gets saved.
            press(lab, "Editable Terrain Family: landscape");
            press(lab, "Save Changes");
            String saved = Files.readString(TERRAIN_LAB);
            // The chosen family's profile is copied to the top level, where RealScaleStructurePacks reads its keys too.
            assertTrue(saved.contains("\"preset\": \"alpine\"") && saved.contains("\"reliefPercent\": 110") && saved.contains("\"structureDensity\": 4"), saved);
            // A newly created lab reads the file just saved, so its family button now starts at
            // alpine.
            assertTrue(hasButton(open(RealScaleTerrainLabClient.createScreen(null)), "Editable Terrain Family: alpine"));
        } finally {
            Files.deleteIfExists(TERRAIN_LAB);
        }
    }

    @Test
    void terrainLabRefusesDeepGeologyWithoutBlendAndMigratesLegacyPresets() throws Exception {
        Minecraft mc = enter();
        Screen lab = open(RealScaleTerrainLabClient.createScreen(null));
        try {
            press(lab, "Natural | Landscape");
            while (!button(lab, "Secondary Landform Mix (%)").getMessage().getString().endsWith(": 0")) press(lab, "Secondary Landform Mix (%)");
            press(lab, "Lithostitched Deep Geology");
            // Deep geology needs a blend above zero: the save is refused and the tab keeps the player's edits.
            assertThrows(IllegalArgumentException.class, () -> press(lab, "Save Changes"));
            // The refused save wrote nothing, so no file exists yet.
            assertFalse(Files.exists(TERRAIN_LAB));
            // One press from 0 takes the mix to 1, which the saved blendPercent then shows.
            press(lab, "Secondary Landform Mix (%)");
            press(lab, "Save Changes");
            String saved = Files.readString(TERRAIN_LAB);
            assertTrue(saved.contains("\"blendPercent\": 1") && saved.contains("\"lithostitchedGeology\": true"), saved);

            // A preset name the lab does not offer as a family is expected to open on alpine.
            Files.writeString(TERRAIN_LAB, "{\"preset\": \"himalayan\", \"reliefPercent\": 120}");
            assertTrue(hasButton(open(RealScaleTerrainLabClient.createScreen(null)), "Editable Terrain Family: alpine"));
            // An alpine preset with reliefPercent 500 is expected to open on landscape, so that
            // relief value is not taken as written.
            Files.writeString(TERRAIN_LAB, "{\"preset\": \"alpine\", \"reliefPercent\": 500}");
            assertTrue(hasButton(open(RealScaleTerrainLabClient.createScreen(null)), "Editable Terrain Family: landscape"));
        } finally {
            Files.deleteIfExists(TERRAIN_LAB);
        }
    }

    @Test
    void performanceStudioShowsProfilersAndSavesTheFourPerformanceSettings() throws Exception {
        Minecraft mc = enter();
        Path config = Path.of("config", "realscale-performance.json");
        RealScalePerformanceStudioScreen studio = new RealScalePerformanceStudioScreen(null);
        mc.setScreen(studio);
        // One client tick runs before the render, so the studio renders after at least one tick.
        mc.runTick(true);
        List<String> text = render(studio, "performance-studio");
        assertOneBackground(studio);
        // Each string must equal a whole drawn text entry; List.contains does not match
        // substrings.
        for (String shown : List.of("Active profile", "balanced", "Minecraft-reported FPS", "FRAME INTERVAL TELEMETRY", "GPU TIMESTAMP SPAN",
                "off / unsupported", "CHUNK QUEUE & MEMORY", "Live queue available", "true / false / false")) assertTrue(text.contains(shown), shown);

        Screen settings = press(studio, "Performance Settings");
        // Cast to the library's config screen to count its structure: one category holding four
        // options.
        assertEquals(1, ((YACLScreen) settings).config.categories().size());
        assertEquals(4, ((YACLScreen) settings).config.categories().get(0).options().size());
        try {
            // Each press moves an option to its next value; the checks below expect the low_memory
            // profile and diagnostics on.
            press(settings, "Performance Profile: balanced");
            press(settings, "Live Performance Diagnostics: OFF");
            press(settings, "Save Changes");
            render(settings, "performance-settings");
            // The next start-up, as a fresh copy of the class, reads what was saved.
            Class<?> next = DensityRulesTest.fresh("RealScalePerformanceProfile");
            // Reflection is needed because the fresh class lives in another class loader; the
            // profile is compared through its toString.
            assertEquals(List.of("LOW_MEMORY", true, false), List.of(next.getMethod("activeProfile").invoke(null).toString(),
                    next.getMethod("diagnosticsEnabled").invoke(null), next.getMethod("worldgenDiagnosticsEnabled").invoke(null)));
            // Done must return to the studio that opened the settings, checked by identity.
            assertSame(studio, press(settings, "Done"));
            // A separately created performance screen also reads the saved low_memory profile.
            assertTrue(hasButton(open(RealScaleTerrainLabClient.createPerformanceScreen(null)), "Performance Profile: low_memory"));
        } finally {
            Files.deleteIfExists(config);
        }
    }

    @Test
    void climateInspectorReportsRefreshesAnnouncesAndExplainsOtherDimensions() throws Exception {
        Minecraft mc = enter();
        PauseScreen pause = new PauseScreen(true);
        mc.setScreen(pause);
        Screen inspector = press(pause, "Geographic Climate Report");
        assertInstanceOf(GeographicClimateInspectorScreen.class, inspector);
        List<String> text = render(inspector, "climate-inspector");
        assertTrue(text.containsAll(List.of("Calculated latitude", "0 / 70 / 0", "minecraft:overworld", "minecraft:plains")), text.toString());

        // The report floors coordinates: x 0.5 shows as 0 and z -250000.5 as -250001, as the check
        // after Refresh expects.
        mc.player.setPos(0.5, 80, -250_000.5);
        press(inspector, "Refresh");
        assertTrue(render(inspector, "climate-inspector-moved").contains("0 / 80 / -250001"));
        // Captures standard output; the announcement must arrive there as exactly eight lines that
        // begin with [CHAT].
        String chat = printed(false, () -> button(inspector, "Announce to Chat").onPress());
        assertEquals(8, chat.lines().filter(l -> l.startsWith("[CHAT] ")).count(), chat);
        assertTrue(chat.startsWith("[CHAT] [RealScale Geographic Report] ") && chat.contains("Position X/Y/Z: 0 / 80 / -250001"), chat);

        // enter builds a new Nether level and player, and setting the same inspector again makes
        // it initialise for that dimension.
        enter(Level.NETHER).setScreen(inspector);
        assertTrue(render(inspector, "climate-inspector-nether").contains("The 1:20 geographic latitude report applies to the Overworld only."));
        // Outside the Overworld, announcing prints nothing at all to standard output.
        assertEquals("", printed(false, () -> button(inspector, "Announce to Chat").onPress()));
    }
}
