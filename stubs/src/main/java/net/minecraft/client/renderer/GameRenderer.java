// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (host API); not RealScale code.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
