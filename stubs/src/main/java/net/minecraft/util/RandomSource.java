// Stand-in for Minecraft 1.21.1's net.minecraft.util.RandomSource (host API); not RealScale code.
package net.minecraft.util;

import java.util.Random;

/** A seeded random source (a linear congruential generator, as java.util.Random). */
public interface RandomSource {
    static RandomSource create(long seed) {
        // Minecraft's seeded source can throw when two threads use it at once, but
        // java.util.Random here accepts concurrent calls.
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public void setSeed(long s) { random.setSeed(s); }
            @Override public int nextInt() { return random.nextInt(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public double nextGaussian() { return random.nextGaussian(); }
        };
    }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
}
