// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackLocationInfo (host API); not RealScale code.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

import java.util.Optional;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPackInfo) {
}
