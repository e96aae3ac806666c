// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer (host API); not RealScale code.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/** Draws the level; here only the target of a mixin. */
public class LevelRenderer {
    private SectionRenderDispatcher sectionRenderDispatcher;

    /** A level's sections get a render dispatcher; none without a level. */
    public void setLevel(ClientLevel level) {
        sectionRenderDispatcher = level == null ? null : new SectionRenderDispatcher();
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }
}
