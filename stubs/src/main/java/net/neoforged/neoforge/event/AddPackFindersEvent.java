// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.AddPackFindersEvent (host API); not RealScale code.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLLoader;

import java.net.URL;
import java.util.Optional;
import java.util.function.Consumer;

/** Posted on the mod bus while a pack repository is built, so mods can add pack finders. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources, boolean trusted) {
        this.packType = packType;
        this.sources = sources;
    }

    public void addRepositorySource(RepositorySource source) { sources.accept(source); }

    public PackType getPackType() { return packType; }

    /** Adds the pack in the folder {@code packLocation.getPath()} of the mod's resources; it needs a pack.mcmeta. */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay, PackSource packSource,
                               boolean alwaysActive, Pack.Position packPosition) {
        if (getPackType() != packType) return;
        String version = FMLLoader.getLoadingModList().getMods().stream().filter(m -> m.getModId().equals(packLocation.getNamespace()))
                .map(m -> m.getVersion().toString()).findFirst().orElseThrow();
        PackLocationInfo info = new PackLocationInfo("mod/" + packLocation, packNameDisplay, packSource,
                Optional.of(new KnownPack("neoforge", "mod/" + packLocation, version)));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Pack pack = Pack.readMetaAndCreate(info, location -> elements -> {
            URL url = loader.getResource(packLocation.getPath() + "/" + String.join("/", elements));
            return url == null ? null : url::openStream;
        }, packType, new PackSelectionConfig(alwaysActive, packPosition, false));
        // NeoForge hands a null pack on to the repository, which then fails; this fails here.
        if (pack == null) throw new IllegalStateException("No pack at " + packLocation + " (missing pack.mcmeta)");
        addRepositorySource(onLoad -> onLoad.accept(pack));
    }
}
