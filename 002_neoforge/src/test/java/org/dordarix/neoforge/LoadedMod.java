package org.dordarix.neoforge;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.util.ArrayList;
import java.util.List;

/** Loads the mod once per test run through the stand-in loader, as NeoForge would on a client. */
public final class LoadedMod {
    /** The pack finders the mod added at start-up, for the client's resource packs and the server's data packs. */
    public static final List<RepositorySource> RESOURCE_PACK_FINDERS = new ArrayList<>();
    public static final List<RepositorySource> DATA_PACK_FINDERS = new ArrayList<>();
    private static boolean loaded;

    public static synchronized void ensureLoaded() {
        if (loaded) return;
        ModLoader.load(Dist.CLIENT);
        ModLoader.startup(new RegisterPayloadHandlersEvent(),
                new AddPackFindersEvent(PackType.CLIENT_RESOURCES, RESOURCE_PACK_FINDERS::add, true),
                new AddPackFindersEvent(PackType.SERVER_DATA, DATA_PACK_FINDERS::add, true),
                new EntityRenderersEvent.RegisterRenderers());
        loaded = true;
    }

    private LoadedMod() {}
}
