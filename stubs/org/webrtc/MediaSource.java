// Stand-in for org.webrtc.MediaSource: the native WebRTC library can't load on this host.

package org.webrtc;

public class MediaSource {
  public void dispose() {}
}
