/*
 * Keeps at most one live online session, wiring each new session to an HTTP-polling transport
 * driven by the signaling adapter. start and stop are synchronized, and start always stops the
 * previous session first. The volatile fields let the unsynchronized getters read the current
 * state from any thread.
 */
package com.pelririo.nelkanoandroid;

import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.session.NelkanoOnlineSession;
import com.pelririo.nelkanoandroid.multiplayer.HttpPollingGameLinkSession;

import java.util.ArrayList;
import java.util.List;

public final class NelkanoOnlineConnectionCoordinator {
  private volatile NelkanoOnlineSession session;
  private volatile String sessionId = "";
  private volatile String role = "";

  public synchronized NelkanoOnlineSession start(
    NelkanoMultiplayerClient client,
    String gameSessionId,
    String assignedRole,
    long signalingCursor,
    OnlinePresence local,
    NelkanoOnlineSession.Listener listener) {
    // Closing any earlier session first leaves only one transport polling.
    stop();
    sessionId = safe(gameSessionId);
    // Any value other than "guest" is recorded as host, while the transport receives the raw
    // assignedRole.
    role = "guest".equalsIgnoreCase(assignedRole) ? "guest" : "host";
    NelkanoOnlineSession next = new NelkanoOnlineSession(local, listener);
    next.bindGameSession(sessionId);
    HttpPollingGameLinkSession transport = new HttpPollingGameLinkSession(
      assignedRole, new NelkanoGameSignalingAdapter(client, sessionId), next, signalingCursor);
    // The transport is attached and the session published before either one starts, so code
    // reacting to the start already sees this session.
    next.setTransport(transport);
    session = next;
    next.start();
    transport.start();
    return next;
  }

  public synchronized String stop() {
    NelkanoOnlineSession active = session;
    String association = sessionId;
    session = null;
    sessionId = "";
    role = "";
    if (active != null) active.close();
    return association;
  }

  /**
   * Unlike stop, clears the state without calling close on the session.
   */
  public synchronized void markTransportClosed() {
    session = null;
    sessionId = "";
    role = "";
  }

  public NelkanoOnlineSession session() { return session; }
  public String sessionId() { return sessionId; }
  public String role() { return role; }
  public boolean connected() { return session != null; }
  public String localPeerId() {
    NelkanoOnlineSession active = session;
    return active == null ? "" : active.localPeerId();
  }
  public List<OnlinePeer> peers() {
    NelkanoOnlineSession active = session;
    // Returns a fresh empty list rather than null while disconnected.
    return active == null ? new ArrayList<>() : active.peers();
  }

  private static String safe(String value) { return value == null ? "" : value; }
}
