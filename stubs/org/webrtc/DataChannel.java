// Stand-in for org.webrtc.DataChannel: the native WebRTC library can't load on this host.

package org.webrtc;

public class DataChannel {}
