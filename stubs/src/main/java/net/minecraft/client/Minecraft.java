// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (host API, with NeoForge's client events); not RealScale code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The client: its level, player and open screen; GUI size 854 x 480, game directory the working directory. */
public class Minecraft {
    private static Minecraft instance;
    private static final int GUI_WIDTH = 854;
    private static final int GUI_HEIGHT = 480;

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private Window window;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private int fps;
    private int frames;
    private long lastFpsMillis = System.currentTimeMillis();

    /** The game's thread is its render thread. */
    private Minecraft() {
        RenderSystem.initRenderThread();
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Opens {@code screen} (null closes the open one), sizing it and running its init. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public int getFps() { return fps; }

    /** Stand-in: the window opens on first use (on the render thread), so that what draws nothing needs no display. */
    public Window getWindow() {
        if (window == null) window = new Window(GUI_WIDTH, GUI_HEIGHT, "Minecraft* 1.21.1");
        return window;
    }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /** Runs {@code task} now on the game thread, or queues it for the next frame from another thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One client tick: ClientTickEvent.Pre, then ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One frame of the game loop: queued tasks, RenderFrameEvent.Pre, the frame drawn (once the window is open),
     * RenderFrameEvent.Post, the frame shown, and the frames-per-second count.
     */
    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ZERO));
        if (window != null) gameRenderer.render(DeltaTracker.ZERO, renderLevel);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ZERO));
        if (window != null) window.updateDisplay();
        frames++;
        for (long now = System.currentTimeMillis(); now >= lastFpsMillis + 1000L; lastFpsMillis += 1000L) {
            fps = frames;
            frames = 0;
        }
    }
}
