/*
 * Shared client setup and screen helpers for the client tests. enter loads the mod, builds a new
 * ClientLevel with plains as its fixed biome, places a player and clears the screen. The remaining
 * methods render a screen to a PNG, find buttons by label prefix, capture printed output and read
 * or write private static fields by reflection. image is shared static state: each render
 * overwrites it, and callers compare against it afterwards.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

/** The stand-in client for the client tests: the mod loaded, a plains overworld with a player, screen helpers. */
final class ClientWorld {
    private ClientWorld() {}

    /** The client in a fresh, empty overworld, player at 0, 70, 0, no screen open. */
    static Minecraft enter() { return enter(Level.OVERWORLD); }

    static Minecraft enter(ResourceKey<Level> dimension) {
        // The mod is loaded before any registry or level is built.
        LoadedMod.ensureLoaded();
        Minecraft mc = Minecraft.getInstance();
        // Each call replaces mc.level and mc.player, so objects kept from an earlier call still
        // point at the old level and player.
        var registries = RegistryDataLoader.load();
        mc.level = new ClientLevel(dimension, registries, -64, 384,
                new FixedBiomeSource(registries.registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS)));
        // The level renderer is given the new level so it and mc.level stay in step.
        mc.levelRenderer.setLevel(mc.level);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Tester"));
        mc.player.setPos(0.5, 70, 0.5);
        // No screen is left open, so each test starts by opening its own.
        mc.setScreen(null);
        return mc;
    }

    /** The last image render drew. */
    static BufferedImage image;

    /** Draws the screen into name.png in the working directory; returns the text drawn, after checking pixels were drawn. */
    static List<String> render(Screen screen, String name) throws Exception {
        // A new image of the screen's size on each call, kept in image for later pixel checks such
        // as the background comparison in the screen tests.
        image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        screen.render(graphics, 0, 0, 0.0F);
        // The PNG is written before the blank check, so a blank render still leaves a file to look
        // at.
        assertTrue(ImageIO.write(image, "png", new File(name + ".png")));
        int w = image.getWidth();
        // Walks the pixels in row-major order, with i % w as x and i / w as y, and needs one that
        // differs from the top-left corner; a single-colour image fails as nothing drawn.
        assertTrue(IntStream.range(0, w * image.getHeight()).anyMatch(i -> image.getRGB(i % w, i / w) != image.getRGB(0, 0)));
        return graphics.drawnText();
    }

    /** The screen's button whose label starts with {@code label}. */
    static Button button(Screen screen, String label) {
        // Takes the first match in children order, so when two labels share the prefix the earlier
        // one wins; no match throws AssertionError naming the label.
        return screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().startsWith(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + label));
    }

    static boolean hasButton(Screen screen, String label) {
        // Same prefix matching as button, but answers false instead of throwing.
        return screen.children().stream().anyMatch(c -> c instanceof Button b && b.getMessage().getString().startsWith(label));
    }

    /** What {@code action} printed to standard output (err false) or standard error (err true). */
    static String printed(boolean err, Runnable action) {
        // The stream is replaced JVM-wide, so output from any thread during action lands in the
        // buffer; finally restores the previous stream even when action throws.
        PrintStream before = err ? System.err : System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        if (err) System.setErr(capture); else System.setOut(capture);
        try {
            action.run();
        } finally {
            if (err) System.setErr(before); else System.setOut(before);
        }
        return buffer.toString();
    }

    static void setStatic(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        // The null target restricts this to static fields, and a static final field makes set
        // throw IllegalAccessException even after setAccessible.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object getStatic(Class<?> type, String field) throws ReflectiveOperationException {
        // Reads a private static field by name; the clipmap tests use it to reach client state.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
