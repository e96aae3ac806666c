// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLLoader (host API); not RealScale code.
package net.neoforged.fml.loading;

public final class FMLLoader {
    static LoadingModList loadingModList;

    /** The mods found on the class path, or null before discovery. */
    public static LoadingModList getLoadingModList() { return loadingModList; }

    private FMLLoader() {}
}
