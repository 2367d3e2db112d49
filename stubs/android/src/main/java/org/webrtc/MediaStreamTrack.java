// Stand-in for org.webrtc.MediaStreamTrack (WebRTC's native engine cannot load on a JVM): an audio or video track carrying no media.
package org.webrtc;

public class MediaStreamTrack {

    public enum State {
        LIVE, ENDED
    }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    /** "audio" or "video". */
    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
