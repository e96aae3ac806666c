package org.dordarix.neoforge;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One world's atlas: the background painter's 48 x 48 height view around 0, 0, with its state and
 * progress. Leaving the screen cancels the painting.
 */
public final class WorldAtlasMapScreen extends Screen {
    private static final int RADIUS = 768;
    private final Screen parent;
    private final Path world;

    public WorldAtlasMapScreen(Screen parent, Path world) {
        super(Component.translatable("realscale.atlas.title"));
        this.parent = parent;
        this.world = world;
        // Started once here, not in init, so a resize does not repaint a finished view.
        WorldAtlasBackgroundPainter.start(world, 0, 0, RADIUS);
    }

    @Override
    protected void init() {
        int bottom = height - 29;
        addRenderableWidget(Button.builder(Component.translatable("realscale.atlas.back"), b -> onClose()).bounds(9, bottom, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Pause"), b -> WorldAtlasBackgroundPainter.pause()).bounds(width / 2 - 94, bottom, 90, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Resume"), b -> WorldAtlasBackgroundPainter.resume()).bounds(width / 2 + 4, bottom, 90, 20).build());
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);
        WorldAtlasBackgroundPainter.View view = WorldAtlasBackgroundPainter.current();
        // A task cancelled by a Back a moment ago blocks the start until its worker stops: retry.
        if ((view == null || !view.matches(world, 0, 0, RADIUS) || view.state().equals("CANCELLED"))
                && WorldAtlasBackgroundPainter.start(world, 0, 0, RADIUS)) view = WorldAtlasBackgroundPainter.current();
        // Another world's task, or none, means this world's painting could not start.
        if (view == null || !view.matches(world, 0, 0, RADIUS)) {
            gfx.drawCenteredString(font, Component.literal(world.getFileName() + ": not started"), width / 2, 22, 0xFFFF9999);
            return;
        }
        gfx.drawCenteredString(font, Component.literal(String.format(Locale.ROOT, "%s | %s %.0f%% | %d chunks, %d errors | %d blocks around 0, 0",
                world.getFileName(), view.state(), view.percent(), view.available(), view.errors(), RADIUS)), width / 2, 22, 0xFFAAAAAA);
        // Whole-pixel cells as large as fit between the text and the buttons; unpainted cells stay dark.
        int cell = Math.max(1, Math.min((height - 72) / WorldAtlasBackgroundPainter.CELLS, (width - 20) / WorldAtlasBackgroundPainter.CELLS));
        int left = (width - cell * WorldAtlasBackgroundPainter.CELLS) / 2, top = 36;
        for (int z = 0; z < WorldAtlasBackgroundPainter.CELLS; z++)
            for (int x = 0; x < WorldAtlasBackgroundPainter.CELLS; x++)
                gfx.fill(left + x * cell, top + z * cell, left + (x + 1) * cell, top + (z + 1) * cell, view.color(x, z) == 0 ? 0xFF202020 : view.color(x, z));
    }

    @Override
    public void onClose() {
        WorldAtlasBackgroundPainter.cancel();
        Minecraft.getInstance().setScreen(parent);
    }
}
