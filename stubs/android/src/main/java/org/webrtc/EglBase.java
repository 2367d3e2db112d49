// Stand-in for org.webrtc.EglBase (WebRTC's native engine cannot load on a JVM): an EGL context holder with no GL behind it.
package org.webrtc;

public class EglBase {

    /** Handle of a shared EGL context, passed to renderers, codecs and capture helpers. */
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
