/*
 * Holds an immutable snapshot of a game session read from a server JSON reply, with null strings
 * replaced by empty ones and roles normalized to "host", "guest" or empty. fromJson fills gaps
 * from the caller's fallback role and friend uid. hasCompatibleRoles then checks that the local
 * role is valid and does not clash with the peer's.
 */
package com.pelririo.nelkanoandroid;

import org.json.JSONObject;

final class NelkanoGameSession {
  final String sessionId;
  final String status;
  final String role;
  final String peerRole;
  final int friendUid;
  final boolean ready;
  final long cursor;

  NelkanoGameSession(String sessionId, String status, String role, String peerRole, int friendUid, boolean ready, long cursor) {
    this.sessionId = sessionId == null ? "" : sessionId;
    this.status = status == null ? "" : status;
    this.role = role == null ? "" : role;
    this.peerRole = peerRole == null ? "" : peerRole;
    this.friendUid = friendUid;
    this.ready = ready;
    this.cursor = cursor;
  }

  static NelkanoGameSession fromJson(JSONObject root, String fallbackRole, int fallbackFriendUid) {
    JSONObject session = root == null ? null : root.optJSONObject("session");
    if (session == null) return new NelkanoGameSession("", "", fallbackRole, "", fallbackFriendUid, false, 0);
    // A top-level cursor wins over the session's own; e.g. root {cursor:7, session:{cursor:3}}
    // yields 7, and with neither present the cursor is 0.
    long cursor = root.optLong("cursor", session.optLong("cursor", 0));
    String role = normalizedRole(session.optString("role", fallbackRole));
    // An unrecognized server role such as "admin" normalizes to empty, so the fallback is tried
    // instead; the fallback may also normalize to empty.
    if (role.isEmpty()) role = normalizedRole(fallbackRole);
    // The id is read from "sessionId" or else "session_id". ready is true without a root "ready"
    // flag only when status is exactly "active".
    return new NelkanoGameSession(
      session.optString("sessionId", session.optString("session_id", "")),
      session.optString("status", ""),
      role,
      normalizedRole(session.optString("peerRole", "")),
      session.optInt("friendUid", fallbackFriendUid),
      root.optBoolean("ready", "active".equals(session.optString("status", ""))),
      cursor
    );
  }

  boolean hasCompatibleRoles() {
    if (!"host".equals(role) && !"guest".equals(role)) return false;
    // An unknown peer role is accepted; only both sides claiming the same role fails.
    return peerRole.isEmpty() || !role.equals(peerRole);
  }

  private static String normalizedRole(String value) {
    if ("host".equalsIgnoreCase(value)) return "host";
    if ("guest".equalsIgnoreCase(value)) return "guest";
    return "";
  }
}
