/*
 * Acts as a menu page. Its layout override stacks three 240-pixel buttons, each opening a
 * workspace screen that receives this page as its argument, plus a centred Back button. Its render
 * override draws the title and two text lines, and closing makes the stored parent current again.
 */
package org.dordarix.neoforge;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Small hub for the RealScale workspaces; the screen is purely client-side. */
public final class RealScaleStudioScreen extends class_437 {
    private final class_437 parent;

    public RealScaleStudioScreen(class_437 parent) {
        super(class_2561.method_43470("RealScale Studio"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        final int centre = this.field_22789 / 2;
        final int buttonWidth = 240;
        // Centres the 240-pixel buttons by starting them 120 pixels left of centre.
        final int x = centre - buttonWidth / 2;
        // The block's top is 62 pixels above the vertical centre but never above y = 48, which
        // keeps it below the title at 20 and the subtitle at 36. On a 240-pixel-high window, 120 -
        // 62 = 58 is used.
        final int y = Math.max(48, this.field_22790 / 2 - 62);
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Terrain Lab — Natural Automate"),
                button -> class_310.method_1551().method_1507(RealScaleTerrainLabClient.createScreen(this))
        ).method_46434(x, y, buttonWidth, 22).method_46431());
        // Rows are 30 pixels apart with 22-pixel heights, leaving an 8-pixel gap between buttons.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Performance Studio"),
                button -> class_310.method_1551().method_1507(new RealScalePerformanceStudioScreen(this))
        ).method_46434(x, y + 30, buttonWidth, 22).method_46431());
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Geographic Climate Inspector"),
                button -> class_310.method_1551().method_1507(new GeographicClimateInspectorScreen(this))
        ).method_46434(x, y + 60, buttonWidth, 22).method_46431());
        // Back is narrower, at 120 pixels, and is centred on its own 20 pixels below the third
        // button's bottom edge at y + 82.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> method_25419()
        ).method_46434(centre - 60, y + 102, 120, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first so the buttons and text drawn after it stay visible.
        this.method_25420(graphics, mouseX, mouseY, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFFFF);
        graphics.method_27534(this.field_22793,
                class_2561.method_43470("One workspace for world profiles, climate and performance."),
                this.field_22789 / 2, 36, 0xFFB9C8D4);
        // The footer sits 80 pixels below centre but is pulled up to at least 18 pixels above the
        // bottom edge.
        graphics.method_27534(this.field_22793,
                class_2561.method_43470("Natural Automate is the recommended experimental terrain mode."),
                this.field_22789 / 2, Math.min(this.field_22790 - 18, this.field_22790 / 2 + 80), 0xFF9EABB5);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
