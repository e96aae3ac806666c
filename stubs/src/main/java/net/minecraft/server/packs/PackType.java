// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackType (host API); not RealScale code.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
