package org.dordarix.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Loads the mod once per test run through the stand-in loader, as NeoForge would on a client. */
public final class LoadedMod {
    private static boolean loaded;

    public static synchronized void ensureLoaded() {
        if (loaded) return;
        ModLoader.load(Dist.CLIENT);
        ModLoader.startup();
        loaded = true;
    }

    private LoadedMod() {}
}
