// Stand-in for the WebRTC engine's org.webrtc.VideoTrack: once its peer connects, each sink gets a
// frame of the size the answer announced.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame live;

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        VideoFrame frame = live;
        if (frame != null && enabled()) sink.onFrame(frame);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** The remote side starts sending: every sink gets the first frame. */
    void start(int width, int height) {
        live = new VideoFrame(width, height, 0);
        for (VideoSink sink : sinks) sink.onFrame(live);
    }

    void end() {
        live = null;
    }
}
