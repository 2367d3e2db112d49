// Stand-in for org.webrtc.AudioTrack (WebRTC's native engine cannot load on a JVM): an audio track that plays nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id, "audio");
    }
}
