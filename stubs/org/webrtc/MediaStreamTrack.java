// Stand-in for the WebRTC engine's org.webrtc.MediaStreamTrack.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true in this stub.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
