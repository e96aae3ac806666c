// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biomes (host API); not RealScale code.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of vanilla biomes. */
public final class Biomes {
    /**
     * Only these thirteen keys exist in this stub, while Minecraft's Biomes declares a key for
     * every vanilla biome.
     */
    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> DESERT = register("desert");
    public static final ResourceKey<Biome> MEADOW = register("meadow");
    public static final ResourceKey<Biome> STONY_PEAKS = register("stony_peaks");
    public static final ResourceKey<Biome> SNOWY_SLOPES = register("snowy_slopes");
    public static final ResourceKey<Biome> RIVER = register("river");
    public static final ResourceKey<Biome> FROZEN_RIVER = register("frozen_river");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean");
    public static final ResourceKey<Biome> LUSH_CAVES = register("lush_caves");
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = register("dripstone_caves");
    public static final ResourceKey<Biome> DEEP_DARK = register("deep_dark");

    private Biomes() {}

    private static ResourceKey<Biome> register(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }
}
