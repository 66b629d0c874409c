// Stand-in for the WebRTC engine's org.webrtc.PeerConnection (its engine is native code for
// Android). Its offer describes the transceivers added to it; an answer with a media section for
// each of them connects it and delivers the remote tracks, and the video starts at the size the
// answer's a=framesize line gives (640x360 without one). No media is sent or received.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum PeerConnectionState { CONNECTED, FAILED }

    public enum SignalingState {}

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The ICE servers are ignored here, unlike WebRTC, which uses them to gather candidates.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final Pattern FRAME_SIZE = Pattern.compile("a=framesize:\\d+ (\\d+)-(\\d+)");

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpTransceiver addTransceiver(
            MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        String id = mediaType.name().toLowerCase() + transceivers.size();
        MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(id) : new AudioTrack(id);
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction, new RtpReceiver(track));
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * Reports to the observer synchronously on the caller's thread, unlike WebRTC, which does so
     * asynchronously.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("closed");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < transceivers.size(); i++) {
            RtpTransceiver t = transceivers.get(i);
            boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            sdp.append("m=").append(video ? "video 9 UDP/TLS/RTP/SAVPF 96" : "audio 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\na=mid:").append(i)
                    .append("\r\na=").append(t.direction.name().toLowerCase().replace("_", "")).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            // Rejects answers, which WebRTC accepts as a local description.
            if (closed || sdp.type != SessionDescription.Type.OFFER) {
                sdpObserver.onSetFailure(closed ? "closed" : "only offers are made here");
                return;
            }
            local = sdp;
        }
        sdpObserver.onSetSuccess();
        // One fixed loopback host candidate stands in for WebRTC's ICE gathering.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<RtpTransceiver> connected;
        synchronized (this) {
            // Accepts only an answer, and checks it just by counting its m= sections against the
            // transceivers, with no real negotiation.
            String error = closed ? "closed"
                    : local == null || sdp.type != SessionDescription.Type.ANSWER ? "no offer to answer"
                    : sdp.description.split("\nm=", -1).length - 1 != transceivers.size()
                    ? "the answer does not match the offer" : null;
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remote = sdp;
            connected = new ArrayList<>(transceivers);
        }
        sdpObserver.onSetSuccess();
        // Reports CONNECTED at once, with none of the ICE and DTLS steps WebRTC goes through.
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        Matcher size = FRAME_SIZE.matcher(sdp.description);
        boolean sized = size.find();
        for (RtpTransceiver t : connected) {
            observer.onTrack(t);
            if (t.getReceiver().track() instanceof VideoTrack) {
                ((VideoTrack) t.getReceiver().track()).start(
                        sized ? Integer.parseInt(size.group(1)) : 640, sized ? Integer.parseInt(size.group(2)) : 360);
            }
        }
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remote != null;
    }

    public synchronized void close() {
        closed = true;
        for (RtpTransceiver t : transceivers) {
            if (t.getReceiver().track() instanceof VideoTrack) ((VideoTrack) t.getReceiver().track()).end();
        }
    }

    /**
     * Only closes here, whereas WebRTC also frees the native connection.
     */
    public void dispose() {
        close();
    }
}
