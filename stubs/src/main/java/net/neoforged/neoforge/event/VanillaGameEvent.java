// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.VanillaGameEvent (host API); not RealScale code.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a server level emits a vanilla game event. */
public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Holder<GameEvent> vanillaEvent;
    private final GameEvent.Context context;

    public VanillaGameEvent(Level level, Holder<GameEvent> vanillaEvent, Vec3 position, GameEvent.Context context) {
        this.vanillaEvent = vanillaEvent;
        this.context = context;
    }

    public Holder<GameEvent> getVanillaEvent() { return vanillaEvent; }

    public Entity getCause() { return context.sourceEntity(); }
}
