// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window (host API); not RealScale code.
package com.mojang.blaze3d.platform;

/** The game window; the clipmap only passes it on to shaders. */
public final class Window {
}
