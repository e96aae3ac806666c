/*
 * Lists local saved worlds as buttons, one page at a time, and opens the atlas map screen for the
 * world clicked. The world list is read again each time init runs, including after page changes,
 * since those rebuild the widgets.
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WorldAtlasWorldListScreen extends Screen {
    private final Screen parent;
    private List<Path> worlds = List.of();
    private String error;
    private int page;

    public WorldAtlasWorldListScreen(Screen parent) {
        super(Component.translatable("realscale.atlas.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        try {
            worlds = WorldAtlasRegionIndex.findLocalWorlds(Minecraft.getInstance().gameDirectory.toPath().resolve("saves"));
            error = null;
        } catch (IOException ex) {
            worlds = List.of(); error = ex.getMessage();
        }
        // Rows are 24 pixels apart, clamped to 1..8 per page. The page is then clamped to the last
        // existing one: 10 worlds at 4 per page allow pages 0..2. This also covers a resize or a
        // list that shrank.
        int perPage = Math.max(1, Math.min(8, (height - 114) / 24));
        page = Math.max(0, Math.min(page, Math.max(0, (worlds.size() - 1) / perPage)));
        int start = page * perPage;
        int buttonWidth = Math.max(130, Math.min(290, width - 28));
        for (int i = 0; i < perPage && start + i < worlds.size(); i++) {
            Path world = worlds.get(start + i);
            String folder = world.getFileName().toString();
            // The folder name is cut to fit the button minus padding. The map screen gets this
            // screen as its parent, so closing it returns here.
            addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(folder, buttonWidth - 18)),
                    b -> Minecraft.getInstance().setScreen(new WorldAtlasMapScreen(this, world)))
                    .bounds((width - buttonWidth) / 2, 41 + i * 24, buttonWidth, 20).build());
        }
        int bottom = height - 29;
        addRenderableWidget(Button.builder(Component.translatable("realscale.atlas.back"), b -> onClose()).bounds(9, bottom, 90, 20).build());
        // Paging changes the page and calls rebuildWidgets, which runs init again and re-clamps
        // the page.
        Button previous = Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); }).bounds(width / 2 - 48, bottom, 42, 20).build();
        previous.active = page > 0; addRenderableWidget(previous);
        Button next = Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); }).bounds(width / 2 + 6, bottom, 42, 20).build();
        next.active = start + perPage < worlds.size(); addRenderableWidget(next);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(font, title, width / 2, 17, 0xFFFFFFFF);
        // When the list is empty, a read error is shown in place of the empty message.
        if (worlds.isEmpty()) {
            Component msg = error == null ? Component.translatable("realscale.atlas.empty") : Component.literal(error);
            gfx.drawCenteredString(font, msg, width / 2, height / 2, 0xFFFF9999);
        }
        if (!worlds.isEmpty()) gfx.drawString(font, Component.literal(worlds.size() + " saves"), 10, 17, 0xFFAAAAAA);
    }

    /**
     * Returns to the screen that opened the list rather than closing to the game.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
}
