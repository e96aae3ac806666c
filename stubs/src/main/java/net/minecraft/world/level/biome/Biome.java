// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome (host API); not RealScale code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/**
 * A biome. The stand-in keeps its climate (precipitation, temperature, downfall); the rest of a
 * biome file (effects, spawners, carvers, features) is read past.
 */
public final class Biome {
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(b -> b.downfall)
    ).apply(i, Biome::new));
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;

    private Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    public float getBaseTemperature() { return temperature; }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private float temperature;
        private float downfall;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) { this.hasPrecipitation = hasPrecipitation; return this; }
        public BiomeBuilder temperature(float temperature) { this.temperature = temperature; return this; }
        public BiomeBuilder downfall(float downfall) { this.downfall = downfall; return this; }

        /**
         * Unset temperature or downfall build as 0 here, while Minecraft's builder throws
         * IllegalStateException when they or the effects, spawn or generation settings are
         * missing.
         */
        public Biome build() { return new Biome(hasPrecipitation, temperature, downfall); }
    }
}
