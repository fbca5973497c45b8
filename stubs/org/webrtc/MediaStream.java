// Stand-in for org.webrtc.MediaStream: the native WebRTC library can't load on this host.

package org.webrtc;

public class MediaStream {}
