// Stand-in for the WebRTC engine's org.webrtc.EglRenderer: takes frames once it has a context and a
// surface; there is no GL here, so it draws nothing.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {
    private final String name;
    private volatile boolean ready;
    private volatile boolean released;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        ready = sharedContext != null;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
    }

    public void releaseEglSurface(Runnable completionCallback) {
        completionCallback.run();
    }

    public void release() {
        released = true;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!ready || released) throw new IllegalStateException(name + " is not initialized");
    }
}
