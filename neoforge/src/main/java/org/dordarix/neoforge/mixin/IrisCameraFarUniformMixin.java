/*
 * Rewrites the far distance Iris reports to shaders by passing the return value of
 * CameraUniforms.getRenderDistanceInBlocks through GeometryClipmapClient.irisFarDistanceBlocks.
 * The target is named by string with require = 0, so nothing applies when that class is absent.
 */
package org.dordarix.neoforge.mixin;

import java.util.Locale;

import org.dordarix.neoforge.client.clipmap.GeometryClipmapClient;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CameraUniforms", remap = false)
public abstract class IrisCameraFarUniformMixin {
    /**
     * Static for the game's lifetime; these cap smoke logging at three hit lines and one extension
     * line.
     */
    private static int realscale$smokeCalls;
    private static boolean realscale$extensionReported;

    @Inject(
        method = "getRenderDistanceInBlocks",
        at = @At("RETURN"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private static void realscale$extendShaderFar(CallbackInfoReturnable<Integer> cir) {
        int original = cir.getReturnValueI();
        int far = GeometryClipmapClient.irisFarDistanceBlocks(original);
        // Logging runs only when the realscale.experimental.geometryclipmap.smokeCamera system
        // property is true.
        if (Boolean.getBoolean("realscale.experimental.geometryclipmap.smokeCamera")) {
            if (realscale$smokeCalls < 3) {
                System.out.printf(
                    Locale.ROOT,
                    "[RealScale Iris Clipmap] IRIS_CAMERA_FAR_MIXIN_HIT original=%d returned=%d%n",
                    original,
                    far
                );
                realscale$smokeCalls++;
            }
            if (far > original && !realscale$extensionReported) {
                realscale$extensionReported = true;
                System.out.printf(
                    Locale.ROOT,
                    "[RealScale Iris Clipmap] IRIS_CAMERA_FAR_EXTENDED original=%d extended=%d%n",
                    original,
                    far
                );
            }
        }
        // The return value is replaced only when the clipmap actually changes it.
        if (far != original) {
            cir.setReturnValue(far);
        }
    }
}
