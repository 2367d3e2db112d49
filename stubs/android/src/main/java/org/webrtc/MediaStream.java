// Stand-in for org.webrtc.MediaStream (WebRTC's native engine cannot load on a JVM): a labelled group of tracks.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new LinkedList<>();
    public final List<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
