// Stand-in for org.webrtc.RTCStatsCollectorCallback: the native WebRTC library can't load on this host.

package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
