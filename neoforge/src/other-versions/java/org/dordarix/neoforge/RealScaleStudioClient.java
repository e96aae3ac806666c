/*
 * Hooks a listener into Fabric's after-init screen event. For class_433 and class_442 screens
 * only, the listener appends a centred "RealScale Studio" button near the bottom that opens
 * RealScaleStudioScreen, passing the current screen as parent. Each call to register adds another
 * listener.
 */
package org.dordarix.neoforge;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;

/** Adds a RealScale Studio button to the pause and title screens. */
public final class RealScaleStudioClient {
    /**
     * Set after the smoke marker is printed, so the marker appears at most once per process.
     */
    private static boolean smokeReported;

    private RealScaleStudioClient() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
            if (!(screen instanceof class_433) && !(screen instanceof class_442)) {
                return;
            }
            final int width = 196;
            // Subtracting the 196-pixel width and halving centres the button; on an 854-pixel
            // screen, x = 329.
            final int x = (screen.field_22789 - width) / 2;
            // The button sits 28 pixels above the bottom, but never above y = 4 on very short
            // screens.
            final int y = Math.max(4, screen.field_22790 - 28);
            Screens.getButtons(screen).add(class_4185.method_46430(
                    class_2561.method_43470("RealScale Studio"),
                    button -> class_310.method_1551().method_1507(new RealScaleStudioScreen(screen))
            ).method_46434(x, y, width, 20).method_46431());
            // Prints only on a class_442 screen and only when the system property
            // realscale.fabric.ci.clientSmoke is "true"; the marker goes to stderr.
            if (!smokeReported && screen instanceof class_442
                    && Boolean.getBoolean("realscale.fabric.ci.clientSmoke")) {
                smokeReported = true;
                System.err.println("FABRIC_CLIENT_UI_SMOKE_OK");
            }
        });
    }
}
