/*
 * Drives a frame-counted state machine on the end phase of each render tick. stage picks which
 * screen must be showing, and frames counts consecutive frames where it is showing. After 12 such
 * frames, the next screen is built with the captured title as its parent and passed to m_91152_.
 * All state sits in static fields shared across ticks, so the sequence advances only once per
 * client process.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Opt-in client smoke test for packaged Forge jars. When REALSCALE_FORGE_CI_SMOKE=client is set,
 * this walks the title, Studio, Terrain Lab, Performance Studio, and Climate screens and then
 * exits. No screen is opened unless that explicit CI environment variable exists.
 */
@Mod.EventBusSubscriber(modid = "realscale", value = Dist.CLIENT)
public final class ForgeClientSmoke {
    /**
     * Starts at 0, which waits for a TitleScreen; each completed step adds one, and after the
     * fifth step it rests at 5.
     */
    private static int stage;
    private static int frames;
    private static Screen title;
    private static Screen expected;

    private ForgeClientSmoke() {
    }

    @SubscribeEvent
    public static void verify(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !"client".equals(System.getenv("REALSCALE_FORGE_CI_SMOKE"))) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (stage == 0) {
            if (!(minecraft.f_91080_ instanceof TitleScreen) || minecraft.m_91265_() != null) {
                return;
            }
            // Captured once and reused as the parent of every later screen.
            title = minecraft.f_91080_;
        } else if (minecraft.f_91080_ != expected || minecraft.m_91265_() != null) {
            frames = 0;
            return;
        }

        frames++;
        if (frames < 12) {
            return;
        }

        frames = 0;
        // stage++ switches on the old value, so stage 0 opens the Studio and stage 4 prints the
        // marker and calls m_91395_; by then stage is 5, so the check below skips m_91152_.
        switch (stage++) {
            case 0 -> expected = new RealScaleStudioScreen(title);
            case 1 -> expected = RealScaleTerrainLabClient.createScreen(title);
            case 2 -> expected = new RealScalePerformanceStudioScreen(title);
            case 3 -> expected = new GeographicClimateInspectorScreen(title);
            case 4 -> {
                System.out.println("FORGE_CLIENT_UI_SMOKE_OK studio terrain_lab performance climate");
                minecraft.m_91395_();
            }
            default -> {
            }
        }
        if (stage <= 4) {
            minecraft.m_91152_(expected);
        }
    }
}
