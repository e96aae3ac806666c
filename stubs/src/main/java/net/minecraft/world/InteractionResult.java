// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionResult (host API); not RealScale code.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
