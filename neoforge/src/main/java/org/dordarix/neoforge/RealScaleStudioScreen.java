/*
 * Acts as a hub screen with three stacked buttons that open the terrain lab, the performance
 * studio and the climate inspector, plus a Back button. Each tool screen receives this hub as its
 * parent, and onClose returns to the screen that opened the hub. Rendering draws only a title, a
 * subtitle and a footer note over the base screen.
 */
package org.dordarix.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RealScaleStudioScreen extends Screen {
    /**
     * This is the screen that onClose restores.
     */
    private final Screen parent;

    public RealScaleStudioScreen(Screen parent) {
        super(Component.literal("RealScale Studio"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int center = this.width / 2;
        int buttonWidth = 240;
        int x = center - buttonWidth / 2;
        // The button stack starts 62 px above the vertical centre but no higher than y = 48, which
        // keeps it below the header lines at 20 and 36. Tool rows are 30 px apart and Back sits 42
        // px below the last one; a height of 240 places the buttons at 58, 88, 118 and Back at
        // 160.
        int y = Math.max(48, this.height / 2 - 62);
        this.addRenderableWidget(Button.builder(Component.literal("Terrain Lab — Natural Automate"),
                button -> Minecraft.getInstance().setScreen(RealScaleTerrainLabClient.createScreen(this))).bounds(x, y, buttonWidth, 22).build());
        this.addRenderableWidget(Button.builder(Component.literal("Performance Studio"),
                button -> Minecraft.getInstance().setScreen(new RealScalePerformanceStudioScreen(this))).bounds(x, y + 30, buttonWidth, 22).build());
        this.addRenderableWidget(Button.builder(Component.literal("Geographic Climate Inspector"),
                button -> Minecraft.getInstance().setScreen(new GeographicClimateInspectorScreen(this))).bounds(x, y + 60, buttonWidth, 22).build());
        // Back is narrower (120 px) and centred on its own.
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose()).bounds(center - 60, y + 102, 120, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background first, once a frame.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        graphics.drawCenteredString(this.font, Component.literal("One workspace for world profiles, climate and performance."), this.width / 2, 36, 0xFFB9C8D4);
        // The footer sits 80 px below the centre but at least 18 px above the bottom; for a height
        // of 240 that gives min(222, 200) = 200.
        graphics.drawCenteredString(this.font, Component.literal("Natural Automate is the recommended experimental terrain mode."), this.width / 2, Math.min(this.height - 18, this.height / 2 + 80), 0xFF9EABB5);
    }

    /**
     * The Back button calls this method too, so both paths return to the parent.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }
}
