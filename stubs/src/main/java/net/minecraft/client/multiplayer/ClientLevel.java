// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel (host API); not RealScale code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/** The client's copy of a dimension, in block storage; biomes as the server's biome source placed them. */
public class ClientLevel extends Level {
    private final BiomeSource biomeSource;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minY, int height, BiomeSource biomeSource) {
        super(dimension, registryAccess, true, minY, height);
        this.biomeSource = biomeSource;
    }

    @Override
    public int getSeaLevel() { return 63; }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biomeSource.getNoiseBiome(quartX, quartY, quartZ, null);
    }

    /** Full sky light reaches the position. */
    public boolean canSeeSky(BlockPos pos) { return getRawBrightness(pos, 0) >= 15; }

    /** The client holds the chunks within its render distance of the player. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        int range = minecraft.options.getEffectiveRenderDistance();
        return player != null && player.level() == this && Math.abs(chunkX - Math.floorDiv((int) Math.floor(player.getX()), 16)) <= range
                && Math.abs(chunkZ - Math.floorDiv((int) Math.floor(player.getZ()), 16)) <= range;
    }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /** The sun's angle in radians, from the day time (0 at noon), on the overworld's day curve. */
    public float getSunAngle(float partialTick) {
        double day = (dayTime / 24000.0 - 0.25) - Math.floor(dayTime / 24000.0 - 0.25);
        return (float) (day * 2.0 + (0.5 - Math.cos(day * Math.PI) / 2.0)) / 3.0F * (float) (Math.PI * 2.0);
    }

    public float getRainLevel(float partialTick) { return rainLevel; }

    public void setRainLevel(float rainLevel) { this.rainLevel = rainLevel; }

    public float getThunderLevel(float partialTick) { return thunderLevel * getRainLevel(partialTick); }

    public void setThunderLevel(float thunderLevel) { this.thunderLevel = thunderLevel; }
}
