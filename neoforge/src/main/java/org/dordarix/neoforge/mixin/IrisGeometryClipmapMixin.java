/*
 * Calls GeometryClipmapClient.prepareIrisFrameFog at the start of every
 * LevelRenderer.renderSectionLayer call, so it runs once per rendered layer rather than once per
 * frame. With require = 1, a missing target is a hard mixin failure instead of a silent skip.
 */
package org.dordarix.neoforge.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.dordarix.neoforge.client.clipmap.GeometryClipmapClient;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class IrisGeometryClipmapMixin {
    @Inject(
        method = "renderSectionLayer",
        at = @At("HEAD"),
        require = 1
    )
    private void realscale$prepareIrisFrameFog(
        RenderType renderType,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4f frustumMatrix,
        Matrix4f projectionMatrix,
        CallbackInfo callbackInfo
    ) {
        GeometryClipmapClient.prepareIrisFrameFog();
    }
}
