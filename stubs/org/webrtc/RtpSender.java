// Stand-in for org.webrtc.RtpSender: the native WebRTC library can't load on this host.

package org.webrtc;

public class RtpSender {}
