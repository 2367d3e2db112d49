// Stand-in for org.webrtc.CapturerObserver (WebRTC's native engine cannot load on a JVM): receives a capturer's state and frames.
package org.webrtc;

public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
