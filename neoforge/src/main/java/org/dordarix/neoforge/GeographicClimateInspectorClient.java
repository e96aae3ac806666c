/*
 * Adds a "Geographic Climate Report" button to the pause menu whenever a client world is loaded,
 * and the button opens GeographicClimateInspectorScreen with the pause screen as its parent, so
 * Back returns there. That screen calls readGeographicProfile, which yields a latitude profile
 * only in the Overworld and null elsewhere. The profile converts a block Z into latitude through
 * GeographicClimateMath and supplies the fixed scale and reference text shown in the report.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class GeographicClimateInspectorClient {
    private GeographicClimateInspectorClient() {}

    @SubscribeEvent
    public static void onPauseMenuInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof PauseScreen pause) {
            // Without a loaded level there is no position to report, so no button is added.
            if (Minecraft.getInstance().level == null) {
                return;
            }
            int buttonWidth = 196;
            // Centres the 196 px button horizontally: a 400 px wide pause screen gives (400 - 196)
            // / 2 = 102.
            int x = (pause.width - buttonWidth) / 2;
            // One row above the Studio buttons at height - 28, so neither covers the other. Kept at
            // least 4 px from the top on very short windows: a height of 40 gives y = 4, not -12.
            int y = Math.max(4, pause.height - 52);
            event.addListener(Button.builder(Component.literal("Geographic Climate Report"),
                    button -> Minecraft.getInstance().setScreen(new GeographicClimateInspectorScreen(pause)))
                    .bounds(x, y, buttonWidth, 20)
                    .build());
            return;
        }
    }

    /**
     * Null means no level or a dimension other than the Overworld; the screen shows its "Overworld
     * only" message in that case.
     */
    static GeographicLatitudeProfile readGeographicProfile(Minecraft minecraft) {
        if (minecraft.level == null || !minecraft.level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        return new GeographicLatitudeProfile();
    }

    public record GeographicLatitudeProfile() {
        public double latitudeAt(int z) {
            return GeographicClimateMath.geodeticLatitudeDeg(z);
        }

        public String scaleLabel() {
            return "1:20";
        }

        public String coordinateReference() {
            // Locale.ROOT with %,d groups the digits with commas whatever the player's locale is.
            return "Equator Z: 0 | Equator-to-pole: " + String.format(Locale.ROOT, "%,d",
                    GeoMath.CLIMATE_POLE_DISTANCE_BLOCKS) + " blocks (WGS84 meridional approximation)";
        }
    }
}
