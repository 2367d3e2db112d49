// Stand-in for org.webrtc.VideoProcessor (WebRTC's native engine cannot load on a JVM): sits between a capturer and its VideoSource.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {

    void setSink(VideoSink sink);
}
