// Stand-in for the WebRTC engine's org.webrtc.VideoDecoderFactory.
package org.webrtc;

public interface VideoDecoderFactory {
}
