// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.events.GuiEventListener (host API); not RealScale code.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {
}
