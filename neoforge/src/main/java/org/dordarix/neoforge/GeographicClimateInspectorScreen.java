/*
 * Shows the player's position, biome, computed latitude, climate belt and virtual solar figures on
 * a full screen opened from the pause menu, with buttons to recompute, post the same facts to
 * chat, and go back. refreshReport builds an immutable Report snapshot from the player and level,
 * or sets report to null and stores a reason. render and announceReport only read that snapshot,
 * so the values stay fixed until Refresh is pressed or init runs again. All latitude and solar
 * values come from GeographicClimateMath through the Overworld-only profile.
 */
package org.dordarix.neoforge;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class GeographicClimateInspectorScreen extends Screen {
    private final Screen parent;
    /**
     * Null whenever no report could be built; unavailableReason then holds the text that render
     * shows instead.
     */
    private Report report;
    private String unavailableReason = "";

    /**
     * Every value except the coordinates is pre-formatted text, so render and chat output only
     * concatenate strings.
     */
    private record Report(int x, int y, int z, String dimension, String biome, String latitudeLabel,
            String hemisphere, String belt, String boundary, String scale, String coordinateReference,
            String solarSeason, String solarDay, String daylight, String irradiance, String altitudeOffset) {}

    public GeographicClimateInspectorScreen(Screen parent) {
        super(Component.literal("Geographic Climate Inspector"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int center = width / 2;
        // The three buttons share one row 28 px above the bottom, spanning center-150 to
        // center+150 with 4 px gaps between them.
        int y = height - 28;
        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> refreshReport())
                .bounds(center - 150, y, 88, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Announce to Chat"), button -> announceReport())
                .bounds(center - 58, y, 116, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(center + 62, y, 88, 20).build());
        // Computing here gives the screen data on its first frame rather than an empty reason
        // line.
        refreshReport();
    }

    private void refreshReport() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            report = null;
            unavailableReason = "No active player world is available.";
            return;
        }

        // A null profile means the level is not the Overworld, where the Z-to-latitude mapping
        // does not apply.
        var profile = GeographicClimateInspectorClient.readGeographicProfile(minecraft);
        if (profile == null) {
            report = null;
            unavailableReason = "The 1:20 geographic latitude report applies to the Overworld only.";
            return;
        }

        BlockPos pos = player.blockPosition();
        // Only Z drives latitude; X plays no part, which matches the on-screen note that X is not
        // a longitude.
        double latitude = profile.latitudeAt(pos.getZ());
        GeographicClimateMath.SolarEstimate solar = GeographicClimateMath.estimateSolar(
                latitude, pos.getY(), minecraft.level.getDayTime());
        // A biome without a registry key gets a fixed label instead of failing.
        String biome = minecraft.level.getBiome(pos).unwrapKey()
                .map(key -> key.location().toString())
                .orElse("unregistered biome");
        var dimension = minecraft.level.dimension().location();
        report = new Report(pos.getX(), pos.getY(), pos.getZ(), dimension.toString(), biome,
                GeographicClimateMath.latitudeLabel(latitude),
                GeographicClimateMath.hemisphereLabel(latitude),
                GeographicClimateMath.beltLabel(latitude),
                GeographicClimateMath.boundaryLabel(latitude),
                profile.scaleLabel(), profile.coordinateReference(),
                solar.season(),
                String.format(Locale.ROOT, "Virtual day %d/%d | solar declination %+.2f°",
                        solar.virtualDay(), GeographicClimateMath.SOLAR_YEAR_DAYS, solar.declinationDegrees()),
                String.format(Locale.ROOT, "%.1f h", solar.daylightHours()),
                String.format(Locale.ROOT, "%.0f W/m² (daily mean, TOA)", solar.meanToaWattsPerM2()),
                String.format(Locale.ROOT, "%+.1f°C vs Y=63 (6.5°C/km)", solar.altitudeTemperatureOffsetC()));
        unavailableReason = "";
    }

    private void announceReport() {
        // A missing report gets one more try, since the player or dimension may have changed since
        // the screen opened; if it still fails, nothing is sent.
        if (report == null) {
            refreshReport();
            if (report == null) {
                return;
            }
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Passing false puts each line in the chat log instead of the action-bar overlay; eight
        // lines are shown to the local player.
        player.displayClientMessage(Component.literal("[RealScale Geographic Report] "
                + report.latitudeLabel() + " | " + report.belt()), false);
        player.displayClientMessage(Component.literal("Position X/Y/Z: "
                + report.x() + " / " + report.y() + " / " + report.z() + " | " + report.dimension()), false);
        player.displayClientMessage(Component.literal("Hemisphere: " + report.hemisphere()
                + " | Latitude model: " + report.scale()), false);
        player.displayClientMessage(Component.literal("Current biome: " + report.biome()
                + " | " + report.coordinateReference()), false);
        player.displayClientMessage(Component.literal("Simulated season: " + report.solarSeason()
                + " | " + report.solarDay()), false);
        player.displayClientMessage(Component.literal("Daylight: " + report.daylight()
                + " | Solar input: " + report.irradiance()), false);
        player.displayClientMessage(Component.literal("Altitude-only lapse-rate offset: "
                + report.altitudeOffset()), false);
        player.displayClientMessage(Component.literal("Climate belts are approximate; virtual seasons are not real dates. Top-of-atmosphere radiation and altitude offsets are NOT local weather or air temperature."), false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background and buttons are drawn first so the text lands on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFFFF);
        if (report == null) {
            graphics.drawCenteredString(font, Component.literal(unavailableReason),
                    width / 2, height / 2 - 12, 0xFFFFCC88);
            graphics.drawCenteredString(font, Component.literal("No world-generation node is required for this geographic report."),
                    width / 2, height / 2 + 8, 0xFFBBBBBB);
            return;
        }

        // Rows start at y 38 and step 17 px, so the ninth row, Reference, lands at y 174.
        int y = 38;
        drawLine(graphics, "Current position (X / Y / Z)", report.x() + " / " + report.y() + " / " + report.z(), y);
        y += 17;
        drawLine(graphics, "Dimension", report.dimension(), y);
        y += 17;
        drawLine(graphics, "Current biome", report.biome(), y);
        y += 17;
        drawLine(graphics, "Calculated latitude", report.latitudeLabel(), y);
        y += 17;
        drawLine(graphics, "Hemisphere", report.hemisphere(), y);
        y += 17;
        drawLine(graphics, "Latitude climate belt", report.belt(), y);
        y += 17;
        drawLine(graphics, "Boundary assessment", report.boundary(), y);
        y += 17;
        drawLine(graphics, "Latitude scale", report.scale(), y);
        y += 17;
        drawLine(graphics, "Reference", report.coordinateReference(), y);
        // The three solar rows fit only on tall windows; with them the last row sits at y 225. The
        // solar day and altitude offset are never drawn here, only sent to chat.
        if (height >= 310) {
            y += 17;
            drawLine(graphics, "Virtual solar season", report.solarSeason(), y);
            y += 17;
            drawLine(graphics, "Daylight duration", report.daylight(), y);
            y += 17;
            drawLine(graphics, "Solar irradiance", report.irradiance(), y);
        }
        // The notes follow the last row but are pulled up to stay clear of the button row: height
        // 240 gives min(192, 192) = 192, and height 310 with solar rows gives min(262, 243) = 243.
        int noteY = Math.min(height - 48, y + 18);
        graphics.drawCenteredString(font, Component.literal("X is the east–west map coordinate, not a true longitude."),
                width / 2, noteY, 0xFFC8C8C8);
        graphics.drawCenteredString(font, Component.literal("This is not a Köppen classification or local weather forecast."),
                width / 2, noteY + 13, 0xFFA8A8A8);
    }

    private void drawLine(GuiGraphics graphics, String label, String value, int y) {
        // Content fills a column up to 360 px wide around the centre, kept 8 px from each edge;
        // values start 132 px in and are clipped to the remaining width. Width 400 gives left 20,
        // right 380 and 230 px for the value; width 200 gives left 8, right 192 and 54 px.
        int left = Math.max(8, width / 2 - 180);
        int right = Math.min(width - 8, width / 2 + 180);
        graphics.drawString(font, Component.literal(label), left, y, 0xFFB7C9D6);
        String clipped = font.plainSubstrByWidth(value, Math.max(40, right - left - 130));
        graphics.drawString(font, Component.literal(clipped), left + 132, y, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing every screen.
        Minecraft.getInstance().setScreen(parent);
    }
}
