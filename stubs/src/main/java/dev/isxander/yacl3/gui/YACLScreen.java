// Stand-in for YACL 3's dev.isxander.yacl3.gui.YACLScreen (host API); not RealScale code.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A config's screen: a tab button per category, a "Name: value" button per option of the open tab
 * (a click moves the pending value on), "Save Changes" (applies the changed options, then runs the
 * save callback) and "Done" (back to the parent).
 */
public class YACLScreen extends Screen {
    public final YetAnotherConfigLib config;
    private final Screen parent;
    private int tab;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int x = 8, y = 24;
        for (int i = 0; i < config.categories().size(); i++) {
            int index = i, w = font.width(config.categories().get(i).name().getString()) + 16;
            if (x + w > width - 8 && x > 8) { x = 8; y += 22; }
            Button button = addRenderableWidget(Button.builder(config.categories().get(i).name(), b -> { tab = index; rebuildWidgets(); }).bounds(x, y, w, 20).build());
            button.active = i != tab;
            x += w + 4;
        }
        y += 28;
        for (Option<?> option : config.categories().get(tab).options()) {
            // A click moves the value one step through the controller; this stub has no draggable
            // sliders or per-option reset buttons, which YACL draws for such options.
            addRenderableWidget(Button.builder(label(option), b -> { click(option); b.setMessage(label(option)); }).bounds(width / 2 - 170, y, 340, 20).build());
            y += 22;
        }
        addRenderableWidget(Button.builder(Component.literal("Save Changes"), b -> save()).bounds(width / 2 - 154, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 + 4, height - 26, 150, 20).build());
    }

    private static <T> void click(Option<T> option) {
        option.requestSet(option.controller().next(option.pendingValue()));
    }

    private static Component label(Option<?> option) {
        Object value = option.pendingValue();
        return Component.literal(option.name().getString() + ": " + (value instanceof Boolean on ? (on ? "ON" : "OFF") : value));
    }

    private void save() {
        for (ConfigCategory category : config.categories()) category.options().forEach(Option::applyValue);
        config.saveFunction().run();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
