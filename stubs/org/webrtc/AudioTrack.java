// Stand-in for the WebRTC engine's org.webrtc.AudioTrack: a received audio track, played while enabled.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
