// Stand-in for org.webrtc.VideoFrame (WebRTC's native engine cannot load on a JVM): a frame buffer with rotation and timestamp.
package org.webrtc;

public class VideoFrame {

    public interface Buffer {
        /** The frame in I420 form, or null if it cannot be converted. */
        I420Buffer toI420();
    }

    public interface I420Buffer extends Buffer {
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /** Frees the frame's buffer; these buffers hold no native memory, so there is nothing to free. */
    public void release() {
    }
}
