// Stand-in for the WebRTC engine's org.webrtc.MediaConstraints.
package org.webrtc;

public class MediaConstraints {
}
