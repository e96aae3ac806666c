// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics (host API); not RealScale code.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Draws into an image (which can be saved as PNG), one GUI pixel per image pixel. */
public class GuiGraphics {
    private final Graphics2D graphics;
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(BufferedImage target) {
        this.graphics = target.createGraphics();
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(minX, maxX), Math.min(minY, maxY), Math.abs(maxX - minX), Math.abs(maxY - minY));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        // As the game's font: a colour without alpha bits is drawn opaque, with a shadow 1 px down-right.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        graphics.setFont(font.awt);
        graphics.setColor(new Color((argb & 0xFCFCFCFC) >>> 2 | (argb & 0xFF000000), true));
        graphics.drawString(text, x + 1, y + font.baseline + 1);
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + font.baseline);
        drawnText.add(text);
        return x + font.width(text) + 1;
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** Stand-in only: every string drawn so far, in order. */
    public List<String> drawnText() { return List.copyOf(drawnText); }
}
