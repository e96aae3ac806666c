// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window (host API); not RealScale code.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/** The game's GLFW window, its OpenGL context current on the thread that opened it (the render thread). */
public final class Window {
    private final long window;
    private final int width;
    private final int height;

    /**
     * Stand-in: opened hidden at a fixed size, without display modes, icon or event handler. The game asks for a
     * 3.2 core context and drivers give their newest; the clipmap's shaders need 4.1, so that is asked for here.
     */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 1);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("No window with an OpenGL 4.1 core context");
        this.width = width;
        this.height = height;
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** Shows the drawn frame and handles the window's events. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }
}
