// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.RandomState (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** Stand-in: built from a router and a sampler; 1.21.1 derives both from settings and noise registries. */
public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router, Climate.Sampler sampler) {
        this.router = router;
        this.sampler = sampler;
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
