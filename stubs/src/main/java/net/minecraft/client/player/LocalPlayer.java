// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer (host API); not RealScale code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** This client's own player. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /** Chat lines go to the chat window, which logs them as "[CHAT] text"; action-bar lines only show above the hotbar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) System.out.println("[CHAT] " + message.getString());
    }
}
