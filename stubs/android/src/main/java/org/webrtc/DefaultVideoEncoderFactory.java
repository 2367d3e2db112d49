// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC's native engine cannot load on a JVM): no codecs, no media is encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
