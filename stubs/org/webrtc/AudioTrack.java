// Stand-in for org.webrtc.AudioTrack: the native WebRTC library can't load on this host.

package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id);
  }
}
