// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC's native engine cannot load on a JVM): receives PeerConnection.getStats results.
package org.webrtc;

public interface RTCStatsCollectorCallback {

    void onStatsDelivered(RTCStatsReport report);
}
