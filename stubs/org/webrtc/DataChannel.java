// Stand-in for the WebRTC engine's org.webrtc.DataChannel (a type the observer names).
package org.webrtc;

public class DataChannel {
}
