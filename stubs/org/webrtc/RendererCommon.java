// Stand-in for the WebRTC engine's org.webrtc.RendererCommon (the drawer type renderers take).
package org.webrtc;

public class RendererCommon {
    public interface GlDrawer {
    }
}
