// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.chunk.SectionRenderDispatcher (host API); not RealScale code.
package net.minecraft.client.renderer.chunk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Compiles chunk sections off-thread; their finished meshes wait in toUpload for the render thread. */
public class SectionRenderDispatcher {
    private final Queue<Runnable> toUpload = new ConcurrentLinkedQueue<>();
    private volatile int toBatchCount;
    private volatile int freeBufferCount = Math.max(1, Runtime.getRuntime().availableProcessors());

    public int getToBatchCount() { return toBatchCount; }

    public int getToUpload() { return toUpload.size(); }

    public int getFreeBufferCount() { return freeBufferCount; }

    /** Runs every waiting upload on the calling (render) thread. */
    public void uploadAllPendingUploads() {
        Runnable upload;
        while ((upload = toUpload.poll()) != null) upload.run();
    }

    /** Drops the sections still waiting to be compiled. */
    public void blockUntilClear() {
        toBatchCount = 0;
    }
}
