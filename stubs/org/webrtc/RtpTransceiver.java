// Stand-in for the WebRTC engine's org.webrtc.RtpTransceiver.
package org.webrtc;

public class RtpTransceiver {
    /**
     * Only RECV_ONLY exists here; WebRTC also has SEND_RECV, SEND_ONLY and INACTIVE.
     */
    public enum RtpTransceiverDirection { RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
