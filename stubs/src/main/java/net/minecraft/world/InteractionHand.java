// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionHand (host API); not RealScale code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
