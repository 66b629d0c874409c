// Stand-in for the WebRTC engine's org.webrtc.audio.AudioDeviceModule.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
