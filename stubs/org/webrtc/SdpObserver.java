// Stand-in for org.webrtc.SdpObserver: the native WebRTC library can't load on this host.

package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
