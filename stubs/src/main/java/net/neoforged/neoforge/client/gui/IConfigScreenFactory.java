// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.IConfigScreenFactory (host API); not RealScale code.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** A mod's config screen, opened by the mod list's Config button. */
@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
