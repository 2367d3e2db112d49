// Stand-in for org.webrtc.DataChannel (WebRTC's native engine cannot load on a JVM): the app only logs labels; no channel is ever opened.
package org.webrtc;

public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
