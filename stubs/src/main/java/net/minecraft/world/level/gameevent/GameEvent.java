// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.gameevent.GameEvent (host API); not RealScale code.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something that happened in the world that sculk sensors and other listeners within the radius can hear. */
public record GameEvent(int notificationRadius) {
    public static final Holder.Reference<GameEvent> ENTITY_PLACE = register("entity_place");

    /** Who caused the event and the block state it changed; either may be null. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
    }

    private static Holder.Reference<GameEvent> register(String name) {
        return new Holder.Reference<>(ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event")),
                ResourceLocation.withDefaultNamespace(name)), new GameEvent(16));
    }
}
