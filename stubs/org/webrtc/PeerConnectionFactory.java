// Stand-in for org.webrtc.PeerConnectionFactory: the native WebRTC library can't load on this host.

package org.webrtc;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  private PeerConnectionFactory() {}

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The configuration, ICE servers included, is ignored here; the real factory applies it to the
   * new connection.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public void dispose() {}

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Object context) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory();
    }
  }
}
