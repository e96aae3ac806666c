/*
 * Wires the Real Scale mod into NeoForge at load time by attaching listeners to two buses and
 * registering its world-generation types. The constructor receives the mod event bus and hands it
 * to vehicle registration. It then adds mod-bus listeners for structure packs and for
 * registerWorldgen, and puts the spawn-position and command handlers on the game bus
 * NeoForge.EVENT_BUS. registerWorldgen adds 20 density function codecs, 4 biome source codecs and
 * 70 feature instances under the realscale namespace. Each group is added only when the
 * RegisterEvent for its own registry arrives. The id strings are the names that data-driven
 * worldgen uses to refer to these types.
 */
package org.dordarix.neoforge;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.dordarix.neoforge.compat.dhchunky.DhChunkyGuardCommands;

/** NeoForge entrypoint for Real Scale. */
@Mod("realscale")
public final class RealScaleMod {
    /**
     * FML calls this constructor once and passes in the mod event bus. Every listener has to be
     * attached here, before the mod-bus registration events are posted; a listener added after
     * those events have fired would never see them.
     */
    public RealScaleMod(IEventBus bus) {
        // The hovercraft entity type is registered from this call. The client renderer later calls
        // RealScaleVehicles.HOVERCRAFT.get(), so that entry must exist by the time renderers are
        // registered.
        RealScaleVehicles.register(bus);
        // A static method reference on the mod bus. The event type it listens for is inferred from
        // the parameter type of RealScaleStructurePacks.register, so changing that signature
        // silently changes which event triggers it.
        bus.addListener(RealScaleStructurePacks::register);
        // Bound to this instance. RegisterEvent is posted once per registry, so registerWorldgen
        // runs many times. It must add entries only through the key-filtered event.register calls.
        bus.addListener(this::registerWorldgen);
        // Spawn-position creation and command registration are game events, and game events are
        // posted on NeoForge.EVENT_BUS rather than on the mod bus passed into this constructor.
        // These two listeners are therefore attached to the global bus.
        NeoForge.EVENT_BUS.addListener(
                RealScaleSpawnPosition::onCreateSpawnPosition);
        // Registered on the same game bus as the spawn handler. The event type is again inferred
        // from the handler's parameter.
        NeoForge.EVENT_BUS.addListener(DhChunkyGuardCommands::registerCommands);
    }

    /**
     * Makes three kinds of calls, one for each registry key it cares about: density function
     * types, biome sources and features. Each event.register call runs its lambda only when the
     * current RegisterEvent is for that key. For example, when the event for the block registry is
     * posted, none of the three groups adds anything. When the event for Registries.FEATURE is
     * posted, only the feature group runs.
     */
    private void registerWorldgen(RegisterEvent event) {
        // Each density function type entry maps an id to the MapCodec that decodes that density
        // function from JSON. Worldgen data then selects a codec by writing the id as its type,
        // for example realscale:dem_density. Renaming an id here breaks every data file that uses
        // the old name.
        event.register(Registries.DENSITY_FUNCTION_TYPE, helper -> {
            // All ids use the realscale namespace, which matches the mod id given in @Mod and in
            // the client subscriber. Within one registry, each path must be unique, because
            // registering the same key twice fails.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "dem_density"),
                    RealDemDensity.MAP_CODEC);
            // A separate type from dem_density, with its own codec. Data files choose between the
            // two by id.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "dem_density_seamless"),
                    RealDemSeamlessDensity.MAP_CODEC);
            // Registered in the same registry as the terrain codecs, so any density function tree
            // in the data can reference it by this id.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "measured_horizontal_memo"),
                    MeasuredHorizontalMemoDensity.MAP_CODEC);
            // The grand_ entries cover the End and the two cavern generators. Like every entry
            // here, each is only a codec; the density function itself is built when data is
            // decoded.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "grand_end_density"),
                    GrandEndDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "grand_nether_caverns"),
                    GrandNetherCaverns.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "grand_overworld_caverns"),
                    GrandOverworldCaverns.MAP_CODEC);
            // The id and the class name differ here. JSON must use range_min_exact, not a name
            // derived from RangeMinDensity.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "range_min_exact"),
                    RangeMinDensity.MAP_CODEC);
            // Registration order has no effect on lookup. Entries are found by id, so this block
            // can be reordered without changing the resulting worldgen.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "mountain_relief"),
                    MountainReliefDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "terrain_archetype"),
                    TerrainArchetypeDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "ridge_erosion"),
                    RidgeErosionDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "strata"),
                    StrataDensity.MAP_CODEC);
            // The temperature entries are registered as density function types like the terrain
            // entries. They are therefore fed through the same density function machinery rather
            // than any separate climate registry.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "valley_temperature"),
                    ValleyTemperatureDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "latitude_temperature"),
                    LatitudeTemperatureDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "basin_temperature"),
                    BasinTemperatureDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "mountain_basin_temperature"),
                    MountainBasinTemperatureDensity.MAP_CODEC);
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "radial_latitude_temperature"),
                    RadialLatitudeTemperatureDensity.MAP_CODEC);
            // Like every other entry, this adds only a codec. It does not attach anything to a
            // dimension by itself.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "climate_budget"),
                    ClimateBudgetDensity.MAP_CODEC);
            // The fantasy_ entries are distinct ids from the grand_ End and Nether entries above.
            // Both sets stay available, and data decides which one a dimension uses.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "fantasy_end_islands"),
                    FantasyEndIslandsDensity.MAP_CODEC);
            // Shares the cavern theme of grand_nether_caverns but is a different class with its
            // own codec and id.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "fantasy_nether_caverns"),
                    FantasyNetherCavernsDensity.MAP_CODEC);
            // Last density function type. The closing brace below ends the single lambda that
            // registers all 20.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath(
                            "realscale", "fantasy_end_archipelago"),
                    FantasyEndArchipelagoDensity.MAP_CODEC);
        });
        // Biome sources are added with four separate event.register calls on the same key instead
        // of one lambda. Each call is filtered by Registries.BIOME_SOURCE, so all four run during
        // the one biome-source RegisterEvent and together add four codecs. Merging them into one
        // lambda would register the same set.
        event.register(Registries.BIOME_SOURCE, helper ->
                helper.register(
                        ResourceLocation.fromNamespaceAndPath("realscale",
                                "geo_wonders_opt_in"),
                        GeoWondersBiomeSource.CODEC));
        // A dimension's biome_source JSON picks this codec by the id realscale:natural_ecotones.
        event.register(Registries.BIOME_SOURCE, helper ->
                helper.register(
                        ResourceLocation.fromNamespaceAndPath("realscale",
                                "natural_ecotones"),
                        NaturalEcotoneBiomeSource.CODEC));
        // Added during the same biome-source event as the calls above and below it.
        event.register(Registries.BIOME_SOURCE, helper ->
                helper.register(
                        ResourceLocation.fromNamespaceAndPath("realscale",
                                "sky_ocean"),
                        SkyOceanBiomeSource.CODEC));
        // Final biome source codec. Registering it only makes the type decodable; a dimension must
        // name it to use it.
        event.register(Registries.BIOME_SOURCE, helper ->
                helper.register(
                        ResourceLocation.fromNamespaceAndPath("realscale",
                                "cave_depth_habitats"),
                        CaveDepthBiomeSource.CODEC));
        // Feature entries register live Feature instances, not codecs. Several classes are
        // instantiated more than once with different enum Kind values. Each instance is its own
        // registry entry under its own id, so one class can back many ids. Configured features in
        // data refer to these ids to choose the placement logic.
        event.register(Registries.FEATURE, helper -> {
            // RiverChannelFeature and SkyIslandFeature take no Kind argument, so there is one
            // entry each.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "river_channel"), new RiverChannelFeature());
            // The Habitat or Kind argument is fixed for the life of the instance. For example,
            // fallen_oak_log and fallen_spruce_log below are both GroundMicrostructureFeature,
            // told apart only by OAK_LOG versus SPRUCE_LOG.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "fallen_timber"), new VanillaHabitatFeature(VanillaHabitatFeature.Habitat.FALLEN_TIMBER));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "riparian_reeds"), new VanillaHabitatFeature(VanillaHabitatFeature.Habitat.RIPARIAN_REEDS));
            // Five GroundMicrostructureFeature instances are registered in a row, one per Kind
            // value used.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "fallen_oak_log"), new GroundMicrostructureFeature(GroundMicrostructureFeature.Kind.OAK_LOG));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "fallen_spruce_log"), new GroundMicrostructureFeature(GroundMicrostructureFeature.Kind.SPRUCE_LOG));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "woodland_hummock"), new GroundMicrostructureFeature(GroundMicrostructureFeature.Kind.FOREST_HUMMOCK));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "upland_scree"), new GroundMicrostructureFeature(GroundMicrostructureFeature.Kind.UPLAND_SCREE));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "coastal_driftwood"), new GroundMicrostructureFeature(GroundMicrostructureFeature.Kind.COASTAL_DRIFTWOOD));
            // A single SkyIslandFeature entry with no Kind parameter.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "sky_blossom_island"), new SkyIslandFeature());
            // Four HabitatPatchFeature entries follow: two cave kinds and two ocean kinds.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_moss_nooks"), new HabitatPatchFeature(HabitatPatchFeature.Kind.CAVE_MOSS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_stalagmites"), new HabitatPatchFeature(HabitatPatchFeature.Kind.CAVE_DRIPSTONE));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "ocean_seagrass_patches"), new HabitatPatchFeature(HabitatPatchFeature.Kind.OCEAN_SEAGRASS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "ocean_sediment_stones"), new HabitatPatchFeature(HabitatPatchFeature.Kind.OCEAN_STONE));
            // The GrandEcologyFeature kinds are split between this run and a later run starting at
            // desert_outcrops. Both runs go into the same registry in the same event.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "temperate_rainforest"), new GrandEcologyFeature(GrandEcologyFeature.Kind.TEMPERATE_RAINFOREST));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "savanna_canopy"), new GrandEcologyFeature(GrandEcologyFeature.Kind.SAVANNA_CANOPY));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "chaparral_scrub"), new GrandEcologyFeature(GrandEcologyFeature.Kind.CHAPARRAL_SCRUB));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "grassland_mosaic"), new GrandEcologyFeature(GrandEcologyFeature.Kind.GRASSLAND_MOSAIC));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "alpine_tundra"), new GrandEcologyFeature(GrandEcologyFeature.Kind.ALPINE_TUNDRA));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "floodplain_bank"), new GrandEcologyFeature(GrandEcologyFeature.Kind.FLOODPLAIN_BANK));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "tropical_rainforest"), new GrandEcologyFeature(GrandEcologyFeature.Kind.TROPICAL_RAINFOREST));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "temperate_seasonal_forest"), new GrandEcologyFeature(GrandEcologyFeature.Kind.TEMPERATE_SEASONAL_FOREST));
            // The id boreal_taiga_floor differs from the Kind name BOREAL_TAIGA. Data files must
            // use the id.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "boreal_taiga_floor"), new GrandEcologyFeature(GrandEcologyFeature.Kind.BOREAL_TAIGA));
            // Two CaveWonderNetworkFeature entries, one per cave kind.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_cave_lava_tube"), new CaveWonderNetworkFeature(CaveWonderNetworkFeature.Kind.LAVA_TUBE));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_cave_karst_passage"), new CaveWonderNetworkFeature(CaveWonderNetworkFeature.Kind.KARST_PASSAGE));
            // The geo_region_ ids and the earth_ ids below cover some of the same landform names,
            // such as playa, alluvial fan and cooled lava field. They are different classes and
            // different ids, so neither replaces the other.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_playa_basin"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.PLAYA_BASIN));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_alluvial_fan"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.ALLUVIAL_FAN));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_cold_desert_pavement"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.COLD_DESERT_PAVEMENT));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_hoodoo_amphitheater"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.HOODOO_AMPHITHEATER));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_travertine_steps"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.TRAVERTINE_STEPS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_mangrove_estuary"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.MANGROVE_ESTUARY));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_cooled_lava_field"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.COOLED_LAVA_FIELD));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_glacial_moraine_ring"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.GLACIAL_MORAINE_RING));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_delta_distributaries"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.DELTA_DISTRIBUTARIES));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "geo_region_karst_doline_rim"), new GeoWonderRegionFeature(GeoWonderRegionFeature.Kind.KARST_DOLINE_RIM));
            // Eight EarthWonderFeature entries, each fixed to one Kind by its constructor
            // argument.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_hoodoo_spires"), new EarthWonderFeature(EarthWonderFeature.Kind.HOODOO_SPIRES));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_travertine_terraces"), new EarthWonderFeature(EarthWonderFeature.Kind.TRAVERTINE_TERRACES));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_mangrove_tidal_roots"), new EarthWonderFeature(EarthWonderFeature.Kind.MANGROVE_TIDAL_ROOTS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_cooled_lava_field"), new EarthWonderFeature(EarthWonderFeature.Kind.COOLED_LAVA_FIELD));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_lava_tube_lining"), new EarthWonderFeature(EarthWonderFeature.Kind.LAVA_TUBE_LINING));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_glacial_moraine"), new EarthWonderFeature(EarthWonderFeature.Kind.GLACIAL_MORAINE));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_delta_sediment"), new EarthWonderFeature(EarthWonderFeature.Kind.DELTA_SEDIMENT));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_karst_sinkhole_rim"), new EarthWonderFeature(EarthWonderFeature.Kind.KARST_SINKHOLE_RIM));
            // Twelve EarthSystemsAccentFeature entries follow, using the earth_ prefix like the
            // EarthWonderFeature entries but a different class.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_cold_desert"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.COLD_DESERT));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_rocky_plateau"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.ROCKY_PLATEAU));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_salt_playa"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.SALT_PLAYA));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_cloud_forest"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.CLOUD_FOREST));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_alluvial_fan"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.ALLUVIAL_FAN));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_volcanic_highland"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.VOLCANIC_HIGHLAND));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_badlands"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.BADLANDS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_yardang"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.YARDANG));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_karst"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.KARST));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_glacial"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.GLACIAL));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_wetland"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.WETLAND));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "earth_ash_field"), new EarthSystemsAccentFeature(EarthSystemsAccentFeature.Kind.ASH_FIELD));
            // GrandEcologyFeature again, with kinds not used in the earlier run. Each new instance
            // gets a new id, so registering the class a second time here causes no conflict.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "desert_outcrops"), new GrandEcologyFeature(GrandEcologyFeature.Kind.DESERT_OUTCROPS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "arctic_tundra"), new GrandEcologyFeature(GrandEcologyFeature.Kind.ARCTIC_TUNDRA));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "freshwater_bed"), new GrandEcologyFeature(GrandEcologyFeature.Kind.FRESHWATER_BED));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "coastal_seagrass"), new GrandEcologyFeature(GrandEcologyFeature.Kind.COASTAL_SEAGRASS));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "coral_reef_floor"), new GrandEcologyFeature(GrandEcologyFeature.Kind.CORAL_REEF_FLOOR));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "estuary_shallows"), new GrandEcologyFeature(GrandEcologyFeature.Kind.ESTUARY_SHALLOWS));
            // Ten CaveMarineHabitatFeature entries mixing cave and marine kinds. Their ids do not
            // always match the Kind names, for example cave_glow_lichen uses CAVE_GLOW.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_fungal_grottos"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_FUNGAL));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_calcite_shelves"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_CALCITE));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_volcanic_basalt"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_VOLCANIC));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_glacial_rock"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_GLACIAL));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_spring_moss"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_SPRING));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cold_water_reef"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.COLD_WATER_REEF));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "kelp_meadow"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.KELP_MEADOW));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "warm_reef_garden"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.WARM_REEF_GARDEN));
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_glow_lichen"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_GLOW));
            // Last of the 70 feature entries.
            helper.register(ResourceLocation.fromNamespaceAndPath("realscale",
                    "cave_fossil_matrix"), new CaveMarineHabitatFeature(CaveMarineHabitatFeature.Kind.CAVE_FOSSIL));
        });
    }
}
