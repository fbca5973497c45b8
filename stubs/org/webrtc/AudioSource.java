// Stand-in for org.webrtc.AudioSource: the native WebRTC library can't load on this host.

package org.webrtc;

public class AudioSource extends MediaSource {}
