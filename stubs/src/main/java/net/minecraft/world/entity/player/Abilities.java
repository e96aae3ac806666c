// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Abilities (host API); not RealScale code.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative building: placing things does not use up the stack. */
    public boolean instabuild;
}
