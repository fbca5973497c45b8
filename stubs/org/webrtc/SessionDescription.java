// Stand-in for org.webrtc.SessionDescription: the native WebRTC library can't load on this host.

package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }

  public enum Type {
    OFFER, PRANSWER, ANSWER, ROLLBACK;

    public String canonicalForm() {
      return name().toLowerCase(Locale.ROOT);
    }

    public static Type fromCanonicalForm(String canonical) {
      return valueOf(canonical.toUpperCase(Locale.ROOT));
    }
  }
}
