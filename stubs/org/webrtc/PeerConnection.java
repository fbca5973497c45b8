// Stand-in for org.webrtc.PeerConnection: the native WebRTC library can't load on this host.

package org.webrtc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the real library, which negotiates over the network, this stub connects only instances in
 * the same JVM: each registers under a random token that is also its ICE ufrag, and link() joins
 * two that named each other's token.
 */
public class PeerConnection {
  private static final Object LOCK = new Object();
  // All callbacks run here, like the real library's signaling thread.
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-signaling");
    t.setDaemon(true);
    return t;
  });
  private static final Map<String, PeerConnection> LIVE = new HashMap<>();
  private static final Random RANDOM = new Random();
  private static final Pattern UFRAG = Pattern.compile("ufrag[: ](([0-9a-f]+)(-\\d+)?)");

  private final Observer observer;
  private final String token;
  private final int port = 40000 + RANDOM.nextInt(20000);
  private String ufrag;
  private int restarts;
  private boolean sends;
  private boolean receives;
  private boolean restartPending;
  private SignalingState signaling = SignalingState.STABLE;
  private PeerConnectionState state = PeerConnectionState.NEW;
  private SessionDescription local;
  private String remoteToken;
  private String heardFrom;
  private PeerConnection peer;
  private long connectedAt;
  private long stoppedAt;

  PeerConnection(Observer observer) {
    this.observer = observer;
    synchronized (LOCK) {
      String t;
      do t = String.format("%016x", RANDOM.nextLong()); while (LIVE.containsKey(t));
      token = ufrag = t;
      LIVE.put(t, this);
    }
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
    synchronized (LOCK) {
      RtpTransceiver.RtpTransceiverDirection d = init.direction;
      receives |= d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
      sends |= d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
    }
    return new RtpTransceiver();
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    synchronized (LOCK) {
      sends = true;
    }
    return new RtpSender();
  }

  public void createOffer(SdpObserver obs, MediaConstraints constraints) {
    synchronized (LOCK) {
      if (state != PeerConnectionState.CLOSED && (restartPending || constraints != null && constraints.mandatory.stream()
          .anyMatch(p -> "IceRestart".equals(p.getKey()) && "true".equals(p.getValue())))) {
        ufrag = token + "-" + ++restarts;
        restartPending = false;
      }
      create(obs, SessionDescription.Type.OFFER, state == PeerConnectionState.CLOSED ? "closed" : null);
    }
  }

  public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
    synchronized (LOCK) {
      create(obs, SessionDescription.Type.ANSWER, signaling != SignalingState.HAVE_REMOTE_OFFER ? "no remote offer" : null);
    }
  }

  private void create(SdpObserver obs, SessionDescription.Type type, String error) {
    if (error != null) {
      SIGNALING.execute(() -> obs.onCreateFailure(error));
      return;
    }
    String dir = sends ? (receives ? "sendrecv" : "sendonly") : receives ? "recvonly" : "inactive";
    SessionDescription d = new SessionDescription(type, String.join("\r\n", "v=0",
        "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=ice-ufrag:" + ufrag, "a=mid:0", "a=" + dir,
        "a=rtpmap:111 opus/48000/2", ""));
    SIGNALING.execute(() -> obs.onCreateSuccess(d));
  }

  public void setLocalDescription(SdpObserver obs, SessionDescription d) {
    set(obs, d, true);
  }

  public void setRemoteDescription(SdpObserver obs, SessionDescription d) {
    set(obs, d, false);
  }

  private void set(SdpObserver obs, SessionDescription d, boolean isLocal) {
    synchronized (LOCK) {
      Matcher m = UFRAG.matcher(d.description);
      boolean offer = d.type == SessionDescription.Type.OFFER;
      SignalingState theirs = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
      // The real library accepts any well-formed SDP; here a local description must carry this
      // connection's own token, and a remote one another live connection's token.
      String error = state == PeerConnectionState.CLOSED ? "closed"
          : !m.find() || !(isLocal ? token.equals(m.group(2)) : !token.equals(m.group(2)) && LIVE.containsKey(m.group(2)))
          ? "no ice-ufrag of a known connection"
          : offer == (signaling == theirs) ? "wrong signaling state " + signaling : null;
      if (error != null) {
        SIGNALING.execute(() -> obs.onSetFailure(error));
        return;
      }
      if (isLocal) local = d;
      else remoteToken = m.group(2);
      SignalingState before = signaling;
      SignalingState now = signaling = offer ? (isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : SignalingState.STABLE;
      SIGNALING.execute(() -> {
        if (now != before) observer.onSignalingChange(now);
        obs.onSetSuccess();
      });
      if (isLocal) {
        IceCandidate c = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host ufrag " + m.group(1));
        SIGNALING.execute(() -> {
          observer.onIceGatheringChange(IceGatheringState.GATHERING);
          observer.onIceCandidate(c);
          observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
      }
      link();
    }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (LOCK) {
      Matcher m = UFRAG.matcher(candidate.sdp);
      // Only candidates carrying the remote description's token are accepted, unlike the real
      // library.
      if (state == PeerConnectionState.CLOSED || !m.find() || !m.group(2).equals(remoteToken)) return false;
      heardFrom = remoteToken;
      link();
      return true;
    }
  }

  // Connects this and its counterpart once both have offer/answer settled and each heard the other's candidate.
  private void link() {
    PeerConnection q = remoteToken == null ? null : LIVE.get(remoteToken);
    if (q == null || state != PeerConnectionState.NEW || q.state != PeerConnectionState.NEW || !token.equals(q.remoteToken)
        || local == null || q.local == null || signaling != SignalingState.STABLE || q.signaling != SignalingState.STABLE
        || !q.token.equals(heardFrom) || !token.equals(q.heardFrom)) return;
    connectedAt = q.connectedAt = System.currentTimeMillis();
    peer = q;
    q.peer = this;
    for (PeerConnection p : List.of(this, q)) {
      p.state = PeerConnectionState.CONNECTED;
      p.report(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
      p.report(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
    }
  }

  private void report(IceConnectionState ice, PeerConnectionState pc) {
    SIGNALING.execute(() -> {
      observer.onIceConnectionChange(ice);
      observer.onConnectionChange(pc);
    });
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    synchronized (LOCK) {
      long nowMs = System.currentTimeMillis();
      double ts = nowMs * 1000.0;
      Map<String, RTCStats> map = new LinkedHashMap<>();
      if (peer != null) {
        // The figures are made up from connected time, not measured: 4 bytes per millisecond and
        // one packet per 20 ms, so 10 s gives 40,000 bytes and 500 packets.
        long ms = (stoppedAt > 0 ? stoppedAt : nowMs) - connectedAt;
        if (receives && peer.sends) {
          map.put("IN-" + token, new RTCStats(ts, "inbound-rtp", "IN-" + token, Map.of("kind", "audio", "bytesReceived", ms * 4)));
        }
        if (sends && peer.receives) {
          map.put("RI-" + token, new RTCStats(ts, "remote-inbound-rtp", "RI-" + token, Map.of("kind", "audio", "packetsReceived", ms / 20)));
        }
      }
      RTCStatsReport r = new RTCStatsReport(ts, map);
      SIGNALING.execute(() -> callback.onStatsDelivered(r));
    }
  }

  public boolean restartIce() {
    synchronized (LOCK) {
      return restartPending = state != PeerConnectionState.CLOSED;
    }
  }

  public boolean setConfiguration(RTCConfiguration config) {
    synchronized (LOCK) {
      // The configuration is ignored; false comes only from a closed connection.
      return state != PeerConnectionState.CLOSED;
    }
  }

  public PeerConnectionState connectionState() {
    synchronized (LOCK) {
      return state;
    }
  }

  public void close() {
    synchronized (LOCK) {
      if (state == PeerConnectionState.CLOSED) return;
      state = PeerConnectionState.CLOSED;
      signaling = SignalingState.CLOSED;
      LIVE.remove(token);
      if (peer != null && peer.state == PeerConnectionState.CONNECTED) {
        stoppedAt = peer.stoppedAt = System.currentTimeMillis();
        peer.state = PeerConnectionState.DISCONNECTED;
        peer.report(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
      }
    }
  }

  public void dispose() {
    close();
  }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public interface Observer {
    void onSignalingChange(SignalingState state);

    void onIceConnectionChange(IceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel channel);

    void onRenegotiationNeeded();

    default void onConnectionChange(PeerConnectionState state) {}

    default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
  }
}
