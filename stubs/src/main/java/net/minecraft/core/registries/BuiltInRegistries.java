// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries (host API); not RealScale code.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.BiomeSources;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The registries that code fills at start-up, in the order their RegisterEvents are posted. */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = create(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = create(Registries.BIOME_SOURCE);
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);

    static {
        // Vanilla entries, as the game's bootstrap registers them.
        BiomeSources.bootstrap(BIOME_SOURCE);
        // This only runs the static initializers of Blocks and Fluids. ITEM, ENTITY_TYPE, FEATURE
        // and DENSITY_FUNCTION_TYPE get no vanilla entries here, while the game's bootstrap fills
        // them.
        initialize(Blocks.class);
        initialize(Fluids.class);
    }

    private static void initialize(Class<?> type) {
        try {
            MethodHandles.lookup().ensureInitialized(type);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** Every built-in registry, for the loader's RegisterEvents. */
    public static List<Registry<?>> all() {
        return List.copyOf(ALL.values());
    }

    private BuiltInRegistries() {}
}
