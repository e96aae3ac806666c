// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (host API); not RealScale code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

import java.util.List;

/** Draws each frame into the game's window. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    /** Stand-in: without the item-in-hand renderer, resources and buffers. */
    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    /** Stand-in: the frame is cleared to the fog colour, then the level is drawn if asked for and loaded; no GUI. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        float[] fog = RenderSystem.getShaderFogColor();
        RenderSystem.clearColor(fog[0], fog[1], fog[2], 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);
        if (renderLevel && minecraft.level != null && minecraft.player != null) renderLevel(deltaTracker);
    }

    /** Stand-in: the level draws nothing itself (no sky, chunks or entities); only its stages are posted. */
    public void renderLevel(DeltaTracker deltaTracker) {
        mainCamera.setup(minecraft.level, minecraft.player, false, false, deltaTracker.getGameTimeDeltaPartialTick(true));
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        // The default field of view, 70 degrees.
        Matrix4f projection = getProjectionMatrix(70.0);
        for (Stage stage : List.of(Stage.AFTER_SKY, Stage.AFTER_SOLID_BLOCKS, Stage.AFTER_CUTOUT_BLOCKS,
                Stage.AFTER_TRANSLUCENT_BLOCKS, Stage.AFTER_LEVEL)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, modelView, projection, deltaTracker, mainCamera));
        }
    }

    public Matrix4f getProjectionMatrix(double fov) {
        Window window = minecraft.getWindow();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F, getDepthFar());
    }

    /** Four times the render distance in blocks. */
    public float getDepthFar() { return minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F; }
}
