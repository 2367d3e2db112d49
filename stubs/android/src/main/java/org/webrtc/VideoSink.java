// Stand-in for org.webrtc.VideoSink (WebRTC's native engine cannot load on a JVM): a consumer of video frames.
package org.webrtc;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
