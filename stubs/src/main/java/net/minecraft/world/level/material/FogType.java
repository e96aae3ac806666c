// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.FogType (host API); not RealScale code.
package net.minecraft.world.level.material;

/** The fluid (or snow) the camera is in. */
public enum FogType {
    NONE
}
