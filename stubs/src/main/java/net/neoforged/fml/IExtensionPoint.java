// Stand-in for NeoForge 21.1's net.neoforged.fml.IExtensionPoint (host API); not RealScale code.
package net.neoforged.fml;

/** Marks what a mod may offer other code through its container. */
public interface IExtensionPoint {}
