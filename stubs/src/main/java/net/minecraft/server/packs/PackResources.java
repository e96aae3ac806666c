// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackResources (host API); not RealScale code.
package net.minecraft.server.packs;

import net.minecraft.server.packs.resources.IoSupplier;

import java.io.InputStream;

/** The files of one pack. */
public interface PackResources {
    /** A file at the pack's root, such as pack.mcmeta, or null if the pack has none. */
    IoSupplier<InputStream> getRootResource(String... elements);
}
