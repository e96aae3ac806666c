// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLEnvironment (host API); not RealScale code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this game runs as; the loader sets it before any mod class is constructed. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
