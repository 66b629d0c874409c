// Stand-in for the WebRTC engine's org.webrtc.DefaultVideoDecoderFactory.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
