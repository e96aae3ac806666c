// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.PauseScreen (host API); not RealScale code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The in-game menu; of its grid only "Back to Game" is stood in for. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal(showPauseMenu ? "Game Menu" : "Game Paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (showPauseMenu) addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
    }
}
