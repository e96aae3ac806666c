// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.LoadingModList (host API); not RealScale code.
package net.neoforged.fml.loading;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

import java.util.ArrayList;
import java.util.List;

/** The mods that discovery found, before any is constructed. */
public final class LoadingModList {
    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = mods;
    }

    /** Makes the list that {@link FMLLoader#getLoadingModList()} answers with. */
    public static LoadingModList of(List<ModInfo> mods) {
        FMLLoader.loadingModList = new LoadingModList(new ArrayList<>(mods));
        return FMLLoader.loadingModList;
    }

    public List<ModInfo> getMods() { return mods; }
}
