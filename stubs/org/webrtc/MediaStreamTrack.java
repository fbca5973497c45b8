// Stand-in for org.webrtc.MediaStreamTrack: the native WebRTC library can't load on this host.

package org.webrtc;

public class MediaStreamTrack {
  private final String id;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public boolean setEnabled(boolean enabled) {
    return true;
  }

  public void dispose() {}

  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}
