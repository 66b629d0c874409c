// Stand-in for the WebRTC engine's org.webrtc.GlRectDrawer.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    public GlRectDrawer() {
    }
}
