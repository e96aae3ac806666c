// Stand-in for NeoForge 21.1's net.neoforged.fml.event.IModBusEvent (host API); not RealScale code.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus. */
public interface IModBusEvent {}
