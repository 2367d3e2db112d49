// Stand-in for org.webrtc.RTCStatsReport (WebRTC's native engine cannot load on a JVM): stats entries by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        return stats.toString();
    }
}
