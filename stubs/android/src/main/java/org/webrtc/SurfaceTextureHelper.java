// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC's native engine cannot load on a JVM): the capture texture holder, holding nothing.
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
    }

    public boolean isTextureInUse() {
        return false;
    }

    public void stopListening() {
    }

    public void dispose() {
    }
}
