// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC's native engine cannot load on a JVM): no codecs, no media is decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
