// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.NoiseSettings (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

/** The vertical range of a noise generator and its cell size. */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static NoiseSettings create(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }
}
