// Stand-in for org.webrtc.RtpReceiver: the native WebRTC library can't load on this host.

package org.webrtc;

public class RtpReceiver {}
