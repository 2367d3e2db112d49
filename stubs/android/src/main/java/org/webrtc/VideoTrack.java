// Stand-in for org.webrtc.VideoTrack (WebRTC's native engine cannot load on a JVM): a video track passing its source's frames to its sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    /** Adding a sink that is already attached does nothing. */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void onFrame(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
