/*
 * Mixin config plugin that lets the mixins of its config apply only when the loading mod list has
 * both the "distanthorizons" and "chunky" mod ids at the expected versions. Each call to
 * shouldApplyMixin re-reads the mod list for both ids, and every other plugin hook is empty or
 * returns null.
 */
package org.dordarix.neoforge.compat.dhchunky.mixin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the DH 3.3.3 + Chunky 1.4.23 listener guard only when that installed pair of mods is
 * present.
 */
public final class DhChunkyMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Makes sure the skip message prints only once, even though shouldApplyMixin is called per
     * mixin and target.
     */
    private static final AtomicBoolean realscale$reportedSkip = new AtomicBoolean();

    @Override
    public void onLoad(String mixinPackage) {
        // Nothing to initialize.
    }

    @Override
    public String getRefMapperConfig() {
        // Null means the config's own refmap setting is used.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Both mods must match. An absent mod has no version entry, so anyMatch is false.
        boolean supported = hasVersion("distanthorizons", "3.3.3")
                && hasVersion("chunky", "1.4.23");
        if (!supported && realscale$reportedSkip.compareAndSet(false, true)) {
            System.err.println("REALSCALE_DH_CHUNKY_GUARD_SKIPPED: embedded guard targets only "
                    + "Distant Horizons 3.3.3 + Chunky 1.4.23; RealScale continues normally");
        }
        return supported;
    }

    private static boolean hasVersion(String modId, String expectedPrefix) {
        LoadingModList loadingModList = FMLLoader.getLoadingModList();
        // Calling this before NeoForge has built its loading mod list throws, rather than silently
        // skipping the mixins.
        if (loadingModList == null) {
            throw new IllegalStateException("NeoForge LoadingModList is unavailable during DH-Chunky "
                    + "Mixin selection");
        }
        return loadingModList.getMods().stream()
                .filter(modInfo -> modId.equals(modInfo.getModId()))
                .map(ModInfo::getVersion)
                .map(Object::toString)
                .anyMatch(actual -> actual.equals(expectedPrefix)
                        || actual.startsWith(expectedPrefix + "-")
                        || actual.startsWith(expectedPrefix + "+")
                        || actual.startsWith(expectedPrefix + "."));
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no extra mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
    }
}
