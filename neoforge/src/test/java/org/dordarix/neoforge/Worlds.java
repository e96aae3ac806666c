/*
 * Builds the worlds the tests run in. One registry set is loaded at class initialisation, and
 * biome sources are decoded from hand-written dimension JSON through registry-aware ops. A noise
 * generator uses fixed stone-and-water settings, and small server levels are built over it.
 * Helpers fill, read and count blocks in inclusive boxes, and place the mod's features by decoding
 * them from JSON. Both source and place call LoadedMod.ensureLoaded before decoding.
 */
package org.dordarix.neoforge;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.util.KeyDispatchDataCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Test worlds: the loaded biome data, sources decoded from dimension JSON, and small levels. */
final class Worlds {
    static final RegistryAccess.Frozen REGISTRIES = RegistryDataLoader.load();
    /**
     * Registry-aware ops let the codecs resolve ids such as biome names against REGISTRIES while
     * parsing.
     */
    static final RegistryOps<JsonElement> OPS = RegistryOps.create(JsonOps.INSTANCE, REGISTRIES);

    private Worlds() {}

    /**
     * fixed("plains") gives {"type":"minecraft:fixed","biome":"minecraft:plains"}. wrap puts such
     * a source under a realscale type as its source field, so wraps can nest.
     */
    static String fixed(String biome) { return "{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:" + biome + "\"}"; }

    static String wrap(String type, String inner) { return "{\"type\":\"realscale:" + type + "\",\"source\":" + inner + "}"; }

    /** The biome source of a hand-written overworld dimension file. */
    static BiomeSource source(String biomeSource) {
        LoadedMod.ensureLoaded();
        // The source is set inside a full dimension document and read back out of
        // generator.biome_source, so the decoded JSON is exactly the fragment given. Malformed
        // JSON or an unknown type throws from parseString or getOrThrow.
        String dimension = "{\"type\":\"minecraft:overworld\",\"generator\":{\"type\":\"minecraft:noise\","
                + "\"settings\":\"realscale:test\",\"biome_source\":" + biomeSource + "}}";
        JsonElement json = JsonParser.parseString(dimension).getAsJsonObject().getAsJsonObject("generator").get("biome_source");
        return BiomeSource.CODEC.parse(OPS, json).getOrThrow();
    }

    static Holder<Biome> biome(String id) {
        // Throws for an id that is not in the loaded biome registry.
        return REGISTRIES.registryOrThrow(Registries.BIOME).getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id)));
    }

    /**
     * Throws for a holder without a registry key.
     */
    static String id(Holder<Biome> biome) { return biome.unwrapKey().orElseThrow().location().toString(); }

    /** A density function of block position, for terrain shapes. */
    record Shape(ToDoubleFunction<DensityFunction.FunctionContext> f) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) { return f.applyAsDouble(c); }
        /**
         * The bounds are infinite, so nothing that reads the range can assume the shape's output
         * is limited.
         */
        public double minValue() { return Double.NEGATIVE_INFINITY; }
        public double maxValue() { return Double.POSITIVE_INFINITY; }
        /**
         * Shapes cannot be encoded; anything that serialises a router holding one fails here.
         */
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException(); }
    }

    static RandomState randomState(DensityFunction finalDensity) {
        // Every router slot except the twelfth, finalDensity, holds this constant zero, so
        // finalDensity is the only function that varies.
        DensityFunction z = new Shape(c -> 0);
        return new RandomState(new NoiseRouter(z, z, z, z, z, z, z, z, z, z, z, finalDensity, z, z, z), null);
    }

    /** A noise generator over stone and water, sea level 63, y -64..319, with these keyed settings. */
    static NoiseBasedChunkGenerator generator(String settings, BiomeSource source) {
        // A minimum y of -64 with a height of 384 gives a top block of -64 + 384 - 1 = 319.
        NoiseGeneratorSettings value = new NoiseGeneratorSettings(NoiseSettings.create(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), null, 63);
        // The settings key is built from the caller's string, so code that looks the settings up
        // by key sees exactly the id passed, for example realscale:test.
        return new NoiseBasedChunkGenerator(source, new Holder.Reference<>(
                ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.parse(settings)), value));
    }

    static ServerLevel level(String settings, String biomeSource) {
        // Passes no RandomState. Tests that need terrain from a density function use the
        // three-argument form with randomState.
        return level(generator(settings, source(biomeSource)), Level.OVERWORLD, null);
    }

    static ServerLevel level(NoiseBasedChunkGenerator generator, ResourceKey<Level> dimension, RandomState randomState) {
        // Every level gets the same seed, 12345, and a callback that ignores its arguments.
        return new ServerLevel(REGISTRIES, (pos, angle) -> {}, dimension, generator, randomState, 12345L);
    }

    static void fill(Level level, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        // Both bounds are inclusive on every axis, so 0,0,0 to 1,1,1 sets 8 blocks.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
        }
    }

    /** The states in a box, for comparing before and after a placement. */
    static List<BlockState> snapshot(Level level, int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockState> states = new ArrayList<>();
        // x is the outer loop, then y, with z innermost, so two snapshots of the same box line up
        // state by state.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            states.add(level.getBlockState(new BlockPos(x, y, z)));
        }
        return states;
    }

    static int count(Level level, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        // Matches by block rather than by full state, so any state of the block counts.
        return (int) snapshot(level, x0, y0, z0, x1, y1, z1).stream().filter(s -> s.is(block)).count();
    }

    /** Places the registered feature {@code realscale:<id>} as a configured feature from data would. */
    static boolean place(String id, ServerLevel level, BlockPos origin, long seed) {
        LoadedMod.ensureLoaded();
        // The config is an empty object, so the feature's config must decode with every field
        // defaulted, or getOrThrow throws.
        ConfiguredFeature<?, ?> configured = ConfiguredFeature.DIRECT_CODEC.parse(OPS,
                JsonParser.parseString("{\"type\":\"realscale:" + id + "\",\"config\":{}}")).getOrThrow();
        // Spread the seeds: the first values of nearby LCG seeds are nearly equal.
        return configured.place(level, level.getChunkSource().getGenerator(), RandomSource.create(seed * 0x9E3779B97F4A7C15L), origin);
    }
}
