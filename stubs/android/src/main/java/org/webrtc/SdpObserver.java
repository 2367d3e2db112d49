// Stand-in for org.webrtc.SdpObserver (WebRTC's native engine cannot load on a JVM): results of SDP operations.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
