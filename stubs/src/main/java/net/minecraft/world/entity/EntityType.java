// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType (host API); not RealScale code.
package net.minecraft.world.entity;

public class EntityType<T> {
}
