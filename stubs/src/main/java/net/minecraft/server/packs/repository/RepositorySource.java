// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.RepositorySource (host API); not RealScale code.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs for a pack repository. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
