// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderFrameEvent (host API); not RealScale code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

/** Posted on the game bus before and after each rendered frame. */
public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent(DeltaTracker partialTick) {}

    public static class Pre extends RenderFrameEvent {
        public Pre(DeltaTracker partialTick) { super(partialTick); }
    }

    public static class Post extends RenderFrameEvent {
        public Post(DeltaTracker partialTick) { super(partialTick); }
    }
}
