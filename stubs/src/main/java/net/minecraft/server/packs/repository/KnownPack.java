// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.KnownPack (host API); not RealScale code.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
