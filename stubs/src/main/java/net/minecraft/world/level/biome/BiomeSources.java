// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.BiomeSources (host API); not RealScale code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** The vanilla biome source types the stand-in provides. */
public final class BiomeSources {
    private BiomeSources() {}

    public static MapCodec<? extends BiomeSource> bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
        Registry.register(registry, ResourceLocation.withDefaultNamespace("fixed"), FixedBiomeSource.CODEC);
        return Registry.register(registry, ResourceLocation.withDefaultNamespace("checkerboard"), CheckerboardColumnBiomeSource.CODEC);
    }
}
