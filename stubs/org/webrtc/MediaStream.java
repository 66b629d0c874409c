// Stand-in for the WebRTC engine's org.webrtc.MediaStream (a type the observer names).
package org.webrtc;

public class MediaStream {
}
