// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.BlockModelShaper (host API); not RealScale code.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** The baked block models by state. */
public class BlockModelShaper {
    /** Stand-in: no models are baked here, so no state has a particle sprite. */
    public TextureAtlasSprite getParticleIcon(BlockState state) { return null; }
}
