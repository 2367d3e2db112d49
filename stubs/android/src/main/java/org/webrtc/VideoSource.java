// Stand-in for org.webrtc.VideoSource (WebRTC's native engine cannot load on a JVM): takes a capturer's frames, through an optional processor, to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) processor.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) processor.onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) processor.onFrameCaptured(frame);
            else deliver(frame);
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames from the capturer go through the processor, which hands them back through the sink it is given. */
    public void setVideoProcessor(VideoProcessor processor) {
        videoProcessor = processor;
        if (processor != null) processor.setSink(this::deliver);
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    private void deliver(VideoFrame frame) {
        for (VideoTrack track : tracks) track.onFrame(frame);
    }

    public void dispose() {
        tracks.clear();
        videoProcessor = null;
    }
}
