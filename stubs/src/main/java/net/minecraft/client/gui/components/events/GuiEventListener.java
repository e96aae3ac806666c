// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.events.GuiEventListener (host API); not RealScale code.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse input. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
}
