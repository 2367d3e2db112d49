// Stand-in for org.webrtc.AudioSource (WebRTC's native engine cannot load on a JVM): a microphone source that records nothing.
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
