// Stand-in for org.webrtc.RTCStatsReport: the native WebRTC library can't load on this host.

package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final double timestampUs;
  private final Map<String, RTCStats> stats;

  RTCStatsReport(double timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }

  public double getTimestampUs() {
    return timestampUs;
  }
}
