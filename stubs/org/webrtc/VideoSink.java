// Stand-in for the WebRTC engine's org.webrtc.VideoSink (its engine is native code for Android).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
