/*
 * Builds the client-only configuration screens for the next world's terrain and for performance
 * settings, and stores each as a pretty-printed JSON file under the config folder. The Terrain Lab
 * file holds one Draft: a map with one FamilySettings profile per editable family, a flat copy of
 * the chosen family's values, and the shared structure and latitude settings. Reading falls back
 * to defaults on any problem, maps legacy preset ids and fills missing profiles. The family tabs
 * then edit those profile objects in place. On save the chosen family is copied onto the flat
 * fields, the whole draft is checked, and the file is replaced through a temporary file. The
 * performance screen is a separate, simpler read-edit-write over its own file.
 */
package org.dordarix.neoforge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.CyclingListControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-side Terrain Lab and Performance Settings configuration screens on NeoForge. */
@Mod(value = "realscale", dist = Dist.CLIENT)
public final class RealScaleTerrainLabClient {
    /**
     * A relative path, so it resolves against the process working directory; save writes its
     * temporary file next to it.
     */
    private static final Path CONFIG = Path.of("config", "realscale-terrain-lab.json");
    /**
     * One pretty-printing Gson instance, shared by both screens for reading and writing their
     * files.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public RealScaleTerrainLabClient(ModContainer container) {
        // Hooks the mod's config button to the Terrain Lab screen; the mod argument is unused and
        // parent is passed on to generateScreen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> createScreen(parent));
    }

    /**
     * Fixes the set and order of profiles: Draft.defaults and initializeProfiles walk it in this
     * order, so a fresh profiles map holds landscape, alpine, canyon in that order, and the
     * selector offers the same three ids.
     */
    private static final String[] EDITABLE_FAMILIES = {"landscape", "alpine", "canyon"};

    /** Per-family tuning tab; each tab stores a complete profile. */
    private static final class FamilySettings {
        /**
         * Fields that defaults(family) does not set keep these values, so inland stays true and
         * the three opt-in switches stay false for every family, and elevation stays 0 except for
         * alpine's 10.
         */
        int blendPercent = 25, reliefPercent = 100, elevation = 0, caves = 50, riverGrade = 6;
        int ridgePercent = 0, erosionPercent = 0, strataPercent = 0, climatePercent = 65;
        int valleyPercent = 0, basinPercent = 0;
        boolean inland = true;
        boolean lithostitchedBlend = false;
        boolean lithostitchedGeology = false;
        boolean fantasyDimensions = false;

        /**
         * Returns a new object on each call, so callers may change it freely; every profile built
         * here passes valid().
         */
        static FamilySettings defaults(String family) {
            final FamilySettings f = new FamilySettings();
            switch (family) {
                case "landscape" -> {
                    f.blendPercent = 25; f.reliefPercent = 100; f.ridgePercent = 6;
                    f.erosionPercent = 5; f.strataPercent = 4; f.caves = 50; f.riverGrade = 6;
                    f.climatePercent = 60; f.valleyPercent = 15; f.basinPercent = 10;
                }
                case "alpine" -> {
                    f.blendPercent = 30; f.reliefPercent = 110; f.elevation = 10; f.ridgePercent = 18;
                    f.erosionPercent = 8; f.strataPercent = 8; f.caves = 55; f.riverGrade = 3;
                    f.climatePercent = 70; f.valleyPercent = 25; f.basinPercent = 10;
                }
                case "canyon" -> {
                    f.blendPercent = 30; f.reliefPercent = 105; f.ridgePercent = 6;
                    f.erosionPercent = 18; f.strataPercent = 12; f.caves = 45; f.riverGrade = 6;
                    f.climatePercent = 35; f.valleyPercent = 35; f.basinPercent = 30;
                }
                // Only the three editable ids are accepted; legacy ids have to be mapped by
                // migrateLegacyDraft before they reach this.
                default -> throw new IllegalArgumentException("Not an editable family: " + family);
            }
            return f;
        }

        /**
         * Captures a Draft's flat per-family fields as a profile; initializeProfiles uses it to
         * keep the values of a file that has no profiles map yet. Preset, latitude and structure
         * settings are not part of a profile.
         */
        static FamilySettings fromDraft(final Draft d) {
            final FamilySettings f = new FamilySettings();
            f.blendPercent = d.blendPercent; f.reliefPercent = d.reliefPercent; f.elevation = d.elevation;
            f.caves = d.caves; f.riverGrade = d.riverGrade; f.ridgePercent = d.ridgePercent;
            f.erosionPercent = d.erosionPercent; f.strataPercent = d.strataPercent;
            f.climatePercent = d.climatePercent; f.valleyPercent = d.valleyPercent;
            f.basinPercent = d.basinPercent; f.inland = d.inland;
            f.lithostitchedBlend = d.lithostitchedBlend; f.lithostitchedGeology = d.lithostitchedGeology;
            f.fantasyDimensions = d.fantasyDimensions;
            return f;
        }

        /**
         * The reverse of fromDraft: overwrites the same fifteen flat fields on the Draft and
         * leaves preset, latitude and structure settings alone.
         */
        void copyTo(final Draft d) {
            d.blendPercent = blendPercent; d.reliefPercent = reliefPercent; d.elevation = elevation;
            d.caves = caves; d.riverGrade = riverGrade; d.ridgePercent = ridgePercent;
            d.erosionPercent = erosionPercent; d.strataPercent = strataPercent;
            d.climatePercent = climatePercent; d.valleyPercent = valleyPercent;
            d.basinPercent = basinPercent; d.inland = inland;
            d.lithostitchedBlend = lithostitchedBlend; d.lithostitchedGeology = lithostitchedGeology;
            d.fantasyDimensions = fantasyDimensions;
        }

        /**
         * Uses the same bounds as the sliders in familyCategory, plus one rule across fields: deep
         * geology needs a blend above zero. Geology on with blend 0 therefore fails even though
         * each value alone is in range. River grade must be exactly 0, 3, 6 or 9, so a value of 5
         * fails.
         */
        boolean valid() {
            return blendPercent >= 0 && blendPercent <= 50 && (!lithostitchedGeology || blendPercent > 0)
                    && ridgePercent >= 0 && ridgePercent <= 40 && erosionPercent >= 0 && erosionPercent <= 30
                    && strataPercent >= 0 && strataPercent <= 20 && climatePercent >= 0 && climatePercent <= 100
                    && valleyPercent >= 0 && valleyPercent <= 100 && basinPercent >= 0 && basinPercent <= 100
                    && reliefPercent >= 80 && reliefPercent <= 125 && elevation >= -48 && elevation <= 48
                    && caves >= 20 && caves <= 80 && (riverGrade == 0 || riverGrade == 3 || riverGrade == 6 || riverGrade == 9);
        }
    }

    /**
     * Serves as both the JSON shape of the Terrain Lab file and the screen's working state. The
     * flat per-family fields match the chosen profile only right after defaults() or save() copies
     * it over; while the screen is open, the tabs edit the profiles map instead.
     */
    private static class Draft {
        String preset = "landscape";
        int blendPercent = 25;
        boolean lithostitchedBlend = false, lithostitchedGeology = false;
        int ridgePercent = 0, erosionPercent = 0, strataPercent = 0, climatePercent = 65;
        int valleyPercent = 0;
        String latitudeMode = "fixed_1_20";
        int latitudeStrength = 70, basinPercent = 0;
        int reliefPercent = 100, elevation = 0;
        int caves = 50, riverGrade = 6;
        boolean inland = true, fantasyDimensions = false;
        int structureDensity = 4;
        int dimensionStructureDensity = 2;
        /**
         * Wrapper types so that a null in the file can be seen; migrateLegacyDraft replaces null
         * with the defaults shown here, and valid rejects null.
         */
        Boolean architectureStructuresEnabled = Boolean.TRUE;
        Boolean urbanDistrictsEnabled = Boolean.FALSE;
        /**
         * Keyed by family id. Each family tab is bound to the object stored here, so while a
         * screen is open, entries must be changed in place and never replaced.
         */
        Map<String, FamilySettings> profiles = new LinkedHashMap<>();

        /**
         * Builds all three default profiles, then copies landscape, the default preset, onto the
         * flat fields, so the flat initializers above are overwritten; ridgePercent 0, for
         * example, becomes 6.
         */
        static Draft defaults() {
            final Draft d = new Draft();
            for (final String family : EDITABLE_FAMILIES) {
                d.profiles.put(family, FamilySettings.defaults(family));
            }
            d.profiles.get(d.preset).copyTo(d);
            return d;
        }

        /**
         * Falls back to a full set of defaults for a missing file, bytes that are not valid UTF-8,
         * malformed JSON or any failed check. It discards the whole file rather than repairing
         * single fields.
         */
        static Draft read() {
            if (!Files.exists(CONFIG)) {
                return defaults();
            }
            try {
                final Draft data = JSON.fromJson(Files.readString(CONFIG, StandardCharsets.UTF_8), Draft.class);
                // Gson returns null for an empty document, so this branch covers an empty file.
                if (data == null) {
                    return defaults();
                }
                // Must run before the validity check, because it rewrites legacy preset ids and
                // fills the latitude mode and the null switches, which valid would otherwise
                // reject.
                migrateLegacyDraft(data);
                if (!valid(data)) {
                    return defaults();
                }
                // Reached only with a valid preset; it ensures that the lookup in save and the tab
                // bindings in createScreen find an entry for every family.
                data.initializeProfiles();
                return data;
            } catch (final IOException | JsonSyntaxException ex) {
                return defaults();
            }
        }

        private static void migrateLegacyDraft(final Draft d) {
            // Always overwritten, whatever the file held, since fixed_1_20 is the only mode valid
            // accepts.
            d.latitudeMode = "fixed_1_20";
            if (d.architectureStructuresEnabled == null) {
                d.architectureStructuresEnabled = Boolean.TRUE;
            }
            if (d.urbanDistrictsEnabled == null) {
                d.urbanDistrictsEnabled = Boolean.FALSE;
            }
            // A null preset is left as it is; valid then rejects it, and read returns defaults.
            if (d.preset == null) {
                return;
            }
            switch (d.preset) {
                // Map legacy preset ids onto the editable families.
                case "realism_max", "georeal_ultimate", "ultimate" -> d.preset = "landscape";
                case "himalayan", "realistic_mountains" -> d.preset = "alpine";
                case "grand_canyon", "continental" -> d.preset = "canyon";
                // Ids that are neither legacy nor editable stay unchanged and later make valid
                // fail.
                default -> {
                }
            }
        }

        /**
         * Fills gaps in the profiles map without touching valid entries. If the file had no
         * profiles at all, the chosen family is seeded from the flat fields and the other two from
         * defaults: an older file with preset alpine and ridgePercent 30 yields an alpine profile
         * with 30 and default landscape and canyon profiles. If some profiles existed, each
         * missing or invalid one gets its family defaults instead.
         */
        void initializeProfiles() {
            if (profiles == null) {
                profiles = new LinkedHashMap<>();
            }
            // Taken before the loop, so entries added during the loop do not change which source
            // the later families use.
            final boolean hasPreviouslySavedProfiles = !profiles.isEmpty();
            for (final String family : EDITABLE_FAMILIES) {
                final FamilySettings entry = profiles.get(family);
                if (entry == null || !entry.valid()) {
                    profiles.put(family, !hasPreviouslySavedProfiles && family.equals(preset)
                            ? FamilySettings.fromDraft(this) : FamilySettings.defaults(family));
                }
            }
        }

        /**
         * Range checks match FamilySettings.valid, plus the shared fields. Structure densities are
         * checked by RealScaleStructurePacks. Any preset other than the three families, or none, fails.
         */
        private static boolean valid(final Draft d) {
            // Delegates the two structure densities to RealScaleStructurePacks. The null check on
            // preset has to come before the switch, because a switch on a null String throws.
            return RealScaleStructurePacks.validOverworld(d.structureDensity)
                    && RealScaleStructurePacks.validDimensions(d.dimensionStructureDensity)
                    && d.preset != null && switch (d.preset) {
                        case "landscape", "alpine", "canyon" ->
                                d.blendPercent >= 0 && d.blendPercent <= 50
                                        && (!d.lithostitchedGeology || d.blendPercent > 0)
                                        && d.ridgePercent >= 0 && d.ridgePercent <= 40
                                        && d.erosionPercent >= 0 && d.erosionPercent <= 30
                                        && d.strataPercent >= 0 && d.strataPercent <= 20
                                        && d.climatePercent >= 0 && d.climatePercent <= 100
                                        && d.valleyPercent >= 0 && d.valleyPercent <= 100
                                        && "fixed_1_20".equals(d.latitudeMode)
                                        && d.latitudeStrength >= 0 && d.latitudeStrength <= 100
                                        && d.architectureStructuresEnabled != null
                                        && d.urbanDistrictsEnabled != null
                                        && d.basinPercent >= 0 && d.basinPercent <= 100
                                        && d.reliefPercent >= 80 && d.reliefPercent <= 125
                                        && d.elevation >= -48 && d.elevation <= 48
                                        && d.caves >= 20 && d.caves <= 80
                                        && (d.riverGrade == 0 || d.riverGrade == 3
                                        || d.riverGrade == 6 || d.riverGrade == 9);
                        // This case includes legacy ids, so valid must be called only after
                        // migrateLegacyDraft.
                        default -> false;
                    };
        }

        void save() {
            // An invalid family is refused, not reset to its defaults, so the player's edits stay in
            // the profile its tab is bound to.
            for (final String family : EDITABLE_FAMILIES) {
                // Missing entries pass this check and are filled by initializeProfiles below; only
                // entries that are present but invalid stop the save.
                final FamilySettings entry = profiles == null ? null : profiles.get(family);
                if (entry != null && !entry.valid()) {
                    throw new IllegalArgumentException("Terrain Lab draft is invalid");
                }
            }
            // Also covers a null profiles map. Every present entry is valid by now, so this only
            // adds missing families and never replaces an object a tab is bound to.
            initializeProfiles();
            // Exports only the chosen family: its profile overwrites the flat top-level fields,
            // while the other profiles are still written inside the map.
            profiles.get(preset).copyTo(this);
            // Also checks the shared fields and the preset. All checks finish before any file is
            // touched, so a refused save leaves the old file as it was.
            if (!valid(this)) {
                throw new IllegalArgumentException("Terrain Lab draft is invalid");
            }
            // Yields realscale-terrain-lab.json.tmp in the same directory, so the move below stays
            // on one file system.
            final Path temp = CONFIG.resolveSibling(CONFIG.getFileName().toString() + ".tmp");
            try {
                // Creates the config directory if it is absent. Writing to the temporary file
                // first and then moving it means that, where atomic moves are supported, the
                // target holds either the old content or the whole new content.
                Files.createDirectories(CONFIG.getParent());
                Files.writeString(temp, JSON.toJson(this), StandardCharsets.UTF_8);
                try {
                    Files.move(temp, CONFIG, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (final AtomicMoveNotSupportedException ex) {
                    // Fallback when the file system cannot move atomically: it still replaces the
                    // target, but without the all-or-nothing guarantee.
                    Files.move(temp, CONFIG, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (final IOException ex) {
                throw new IllegalStateException("Cannot save next-world Terrain Lab draft", ex);
            } finally {
                // Removes a temporary file left by a failed write or move; after a successful move
                // it no longer exists and this does nothing. A failure to delete is ignored so
                // that it does not replace the save's own result or exception.
                try { Files.deleteIfExists(temp); } catch (final IOException ignored) {}
            }
        }
    }

    /**
     * Wraps plain text as an option description; every option on both screens uses it for its help
     * text.
     */
    private static OptionDescription description(final String text) {
        return OptionDescription.of(Component.literal(text));
    }

    /**
     * Builds one family tab whose options read and write the given profile object directly, so
     * edits stay in memory per family and reach the file only through Draft.save. Each slider
     * range and the river-grade list match FamilySettings.valid. The one combination these
     * controls can produce that valid refuses is deep geology on with a mix of 0, which makes save
     * throw. The first binding argument is YACL's default value, and it is the same for all three
     * tabs rather than the family's value from FamilySettings.defaults.
     */
    private static ConfigCategory familyCategory(final String label, final FamilySettings f) {
        return ConfigCategory.createBuilder().name(Component.literal(label)).option(Option.<Integer>createBuilder()
                        .name(Component.literal("Secondary Landform Mix (%)"))
                        .description(description("0-50%. Change this family's blend without altering the other two families."))
                        .binding(25, () -> f.blendPercent, v -> f.blendPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 50).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Terrain Relief (%)"))
                        .description(description("80-125%; scales NEW world's landform relief, never the existing world."))
                        .binding(100, () -> f.reliefPercent, v -> f.reliefPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(80, 125).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Elevation Offset"))
                        .description(description("-48..48; adds land elevation offset; ocean sea level stays Y=63."))
                        .binding(0, () -> f.elevation, v -> f.elevation = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(-48, 48).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Ridge Enhancement"))
                        .description(description("0-40; gently intensifies secondary mountain ridge patterns."))
                        .binding(0, () -> f.ridgePercent, v -> f.ridgePercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 40).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Erosion Incision"))
                        .description(description("0-30; limited terrain incision, NOT full hydraulic erosion."))
                        .binding(0, () -> f.erosionPercent, v -> f.erosionPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 30).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Geologic Strata"))
                        .description(description("0-20; adjusts underground solidity layers; does not swap stone blocks."))
                        .binding(0, () -> f.strataPercent, v -> f.strataPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 20).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Cave Activity"))
                        .description(description("20-80. Underground caves may become more open; banks stay guarded."))
                        .binding(50, () -> f.caves, v -> f.caves = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(20, 80).step(1)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("River Grade"))
                        .description(description("0 off / 3 conservative / 6 standard / 9 flexible. Rivers still need protected banks."))
                        .binding(6, () -> f.riverGrade, v -> f.riverGrade = v)
                        .controller(o -> CyclingListControllerBuilder.create(o).values(0, 3, 6, 9)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Altitude-Aware Biomes"))
                        .description(description("0-100; temp drop at high elevation; climate mix is world-specific."))
                        .binding(65, () -> f.climatePercent, v -> f.climatePercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(5)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Valley Warming (Optional)"))
                        .description(description("0-100; bounded relative valley temperature adjustment."))
                        .binding(0, () -> f.valleyPercent, v -> f.valleyPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(5)).build())
                .option(Option.<Integer>createBuilder().name(Component.literal("Enclosed Basin Warming (Optional)"))
                        .description(description("0-100; locally warms enclosed basins only where topography qualifies."))
                        .binding(0, () -> f.basinPercent, v -> f.basinPercent = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(5)).build())
                .option(Option.<Boolean>createBuilder().name(Component.literal("Prefer Inland Spawn"))
                        .description(description("Avoid placing the NEW world's first spawn near ocean/coast where possible."))
                        .binding(true, () -> f.inland, v -> f.inland = v).controller(BooleanControllerBuilder::create).build())
                .option(Option.<Boolean>createBuilder().name(Component.literal("Lithostitched Adaptive Blend (Opt-in)"))
                        .description(description("OFF by default. Small spatial changes to the two height families."))
                        .binding(false, () -> f.lithostitchedBlend, v -> f.lithostitchedBlend = v)
                        .controller(BooleanControllerBuilder::create).build())
                .option(Option.<Boolean>createBuilder().name(Component.literal("Lithostitched Deep Geology (Experimental)"))
                        .description(description("Requires landform mix > 0; uses bounded Perlin, shift and layer functions. Tested only on new Lab worlds."))
                        .binding(false, () -> f.lithostitchedGeology, v -> f.lithostitchedGeology = v)
                        .controller(BooleanControllerBuilder::create).build())
                .option(Option.<Boolean>createBuilder().name(Component.literal("Fantasy Nether & End (Experimental)"))
                        .description(description("Optional extended Nether/End generation. Never changes existing worlds."))
                        .binding(false, () -> f.fantasyDimensions, v -> f.fantasyDimensions = v)
                        .controller(BooleanControllerBuilder::create).build())
                .build();
    }

    /**
     * Builds the Terrain Lab screen around one Draft that every tab shares. The selector changes
     * only d.preset, so switching family keeps the other tabs' edits, and nothing is written until
     * YACL calls d.save.
     */
    static Screen createScreen(final Screen parent) {
        final Draft d = Draft.read();
        // Guarantees a non-null profile for each family, which the three familyCategory calls
        // below need; when read has already filled them all, this call changes nothing.
        d.initializeProfiles();
        // Limited to the three family ids, which save uses to look up the profile to export.
        final ConfigCategory selector = ConfigCategory.createBuilder().name(Component.literal("Choose World Type"))
                .option(Option.<String>createBuilder().name(Component.literal("Editable Terrain Family"))
                        .description(description("Natural blends Realism MAX + GeoReal; Alpine blends Himalayan + Realistic Mountains; Canyon blends Grand Canyon + Continental. Edit each family in its OWN tab. Save exports only the chosen family. To apply it, exit Minecraft and run the matching RealScale-Config-Exporter.pyz with the mod JAR and saved YACL JSON; enable its ZIP when creating a NEW world. Fourth type, USGS Big Sur v2, is measured/read-only: choose it directly under Create New World > World Type. Legacy world IDs remain compatible."))
                        .binding("landscape", () -> d.preset, value -> d.preset = value)
                        .controller(option -> CyclingListControllerBuilder.create(option)
                                .values("landscape", "alpine", "canyon")).build()).build();

        // The structure and latitude options bind to the Draft itself rather than to a profile, so
        // all families share them; the two Boolean getters read null as false.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.literal("RealScale | 4 Terrain Types / 3 Custom Families"))
                .category(selector)
                .category(familyCategory("Natural | Landscape", d.profiles.get("landscape")))
                .category(familyCategory("Alpine | Mountains", d.profiles.get("alpine")))
                .category(familyCategory("Canyon | Plateaus", d.profiles.get("canyon")))
                .category(ConfigCategory.createBuilder().name(Component.literal("Built-in Vanilla Structures"))
                        .option(Option.<Integer>createBuilder().name(Component.literal("Overworld Structures (next world)"))
                                .description(description("Vanilla=0, Light=2x, Active=3x, Grand=4x (default), Epic=6x. All density packs are included in the RealScale JAR. Save and restart before creating a new world; existing saves keep their own datapack selections."))
                                .binding(4, () -> d.structureDensity, value -> d.structureDensity = value)
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(0, 2, 3, 4, 6)).build())
                        .option(Option.<Integer>createBuilder().name(Component.literal("Nether + End Structures (next world)"))
                                .description(description("Vanilla=0, Grand=2x (default), Epic=3x. Save and restart before creating a new world."))
                                .binding(2, () -> d.dimensionStructureDensity, value -> d.dimensionStructureDensity = value)
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values(0, 2, 3)).build())
                        .option(Option.<Boolean>createBuilder().name(Component.literal("Enable Architecture Library (100 Structures)"))
                                .description(description("ON by default for NEW worlds. Selects the built-in 100-structure pack automatically in Create World. Turn off to keep the pack available but not selected. Save and fully restart Minecraft before creating a new world; existing saves keep their own datapack choices."))
                                .binding(Boolean.TRUE, () -> Boolean.TRUE.equals(d.architectureStructuresEnabled),
                                        value -> d.architectureStructuresEnabled = value)
                                .controller(BooleanControllerBuilder::create).build())
                        .option(Option.<Boolean>createBuilder().name(Component.literal("Enable Modern Cities (Experimental)"))
                                .description(description("OFF by default. Selects a separate high-rise city-district datapack for newly created worlds after saving and restarting. A city candidate occurs in compatible flat-land biomes only; no existing saves or the 100-building library are changed."))
                                .binding(Boolean.FALSE, () -> Boolean.TRUE.equals(d.urbanDistrictsEnabled),
                                        value -> d.urbanDistrictsEnabled = value)
                                .controller(BooleanControllerBuilder::create).build())
                    .build())
                .category(ConfigCategory.createBuilder().name(Component.literal("Shared Climate & Latitude / Export"))
                        .option(Option.<Integer>createBuilder().name(Component.literal("Fixed 1:20 Latitude Temperature Strength"))
                                .description(description("One fixed WGS84 meridional model: equator Z=0 and approximately 500,098 blocks from equator to either pole. 1:20 applies ONLY to climate latitude; terrain coordinates and X/Z sampling remain 1 block = 1 metre. Set strength to 0 to disable the latitude contribution."))
                                .binding(70, () -> d.latitudeStrength, value -> d.latitudeStrength = value)
                                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(5)).build())
                        .build())
                .save(d::save)
                .build().generateScreen(parent);
    }

    /**
     * Written in place by the save lambda below, without the temporary-file step that Draft.save
     * uses.
     */
    private static final Path PERFORMANCE_CONFIG = Path.of("config", "realscale-performance.json");

    /** The four keys RealScalePerformanceProfile reads from PERFORMANCE_CONFIG at start-up; also the file's JSON shape. */
    private static final class PerformanceDraft {
        String profile = "balanced";
        /**
         * All three are false unless the file sets them.
         */
        boolean diagnostics, predictiveUpload, worldgenDiagnostics;
    }

    /**
     * Performance Settings: edits the file RealScalePerformanceProfile reads once per start, so
     * changes apply after a restart. A missing or unreadable file shows the defaults.
     */
    static Screen createPerformanceScreen(final Screen parent) {
        // A file holding only a JSON null also leaves read null and falls back to defaults, as a
        // missing, unreadable or malformed file does.
        PerformanceDraft read = null;
        try {
            if (Files.exists(PERFORMANCE_CONFIG)) read = JSON.fromJson(Files.readString(PERFORMANCE_CONFIG, StandardCharsets.UTF_8), PerformanceDraft.class);
        } catch (final IOException | JsonSyntaxException ex) {
            read = null;
        }
        // A new PerformanceDraft starts at balanced with every diagnostic switch off.
        final PerformanceDraft p = read == null ? new PerformanceDraft() : read;
        // Aliases such as "low-memory" are shown as the profile they select.
        p.profile = RealScalePerformanceProfile.parseProfile(p.profile).name().toLowerCase(Locale.ROOT);
        // Every option edits p directly, and the save lambda serializes p as it is, with no range
        // or combination check.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.literal("RealScale Performance Settings"))
                .category(ConfigCategory.createBuilder().name(Component.literal("Performance (applies after restart)"))
                        .option(Option.<String>createBuilder().name(Component.literal("Performance Profile"))
                                .description(description("Balanced (default), Low Memory (quarter-size worldgen caches), Smooth Render (paced chunk uploads and DH cave LOD culling) or both."))
                                .binding("balanced", () -> p.profile, value -> p.profile = value)
                                .controller(option -> CyclingListControllerBuilder.create(option)
                                        .values("balanced", "low_memory", "smooth_render", "low_memory_smooth_render")).build())
                        .option(Option.<Boolean>createBuilder().name(Component.literal("Live Performance Diagnostics"))
                                .description(description("Frame, GPU timestamp and chunk queue profilers for the Performance Studio; reports go to the log."))
                                .binding(false, () -> p.diagnostics, value -> p.diagnostics = value)
                                .controller(BooleanControllerBuilder::create).build())
                        .option(Option.<Boolean>createBuilder().name(Component.literal("Predictive Upload Pacing"))
                                .description(description("Stops a frame's chunk uploads before the next would overrun its budget. Needs a Smooth Render profile."))
                                .binding(false, () -> p.predictiveUpload, value -> p.predictiveUpload = value)
                                .controller(BooleanControllerBuilder::create).build())
                        .option(Option.<Boolean>createBuilder().name(Component.literal("Worldgen Diagnostics"))
                                .description(description("Worldgen timing reports in the log."))
                                .binding(false, () -> p.worldgenDiagnostics, value -> p.worldgenDiagnostics = value)
                                .controller(BooleanControllerBuilder::create).build())
                        .build())
                .save(() -> {
                    // Creates the config directory first so that the first save works; an I/O
                    // failure is rethrown unchecked with its cause.
                    try {
                        Files.createDirectories(PERFORMANCE_CONFIG.getParent());
                        Files.writeString(PERFORMANCE_CONFIG, JSON.toJson(p), StandardCharsets.UTF_8);
                    } catch (final IOException ex) {
                        throw new IllegalStateException("Cannot save performance settings", ex);
                    }
                })
                .build().generateScreen(parent);
    }
}
