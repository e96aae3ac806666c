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

    /** The sun's angle in radians: 0 at noon (day time 6000), turning evenly through the day. */
    @Override
    public float getSunAngle(float partialTick) {
        return (float) (Math.floorMod(dayTime + 18000L, 24000L) / 24000.0 * Math.PI * 2.0);
    }
}
