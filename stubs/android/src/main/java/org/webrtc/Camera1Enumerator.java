// Stand-in for org.webrtc.Camera1Enumerator (WebRTC's native engine cannot load on a JVM): the app only declares a field of this type.
package org.webrtc;

public class Camera1Enumerator {
}
