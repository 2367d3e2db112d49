// Stand-in for org.webrtc.RtpReceiver (WebRTC's native engine cannot load on a JVM): a remote track announced by the remote description.
package org.webrtc;

public class RtpReceiver {

    private final String id;
    final MediaStream stream;

    RtpReceiver(String id, MediaStream stream) {
        this.id = id;
        this.stream = stream;
    }

    public String id() {
        return id;
    }
}
