// Stand-in for org.webrtc.RtpSender (WebRTC's native engine cannot load on a JVM): a local track added to a PeerConnection.
package org.webrtc;

import java.util.List;

public class RtpSender {

    final MediaStreamTrack track;
    final List<String> streamIds;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public String id() {
        return track.id();
    }
}
