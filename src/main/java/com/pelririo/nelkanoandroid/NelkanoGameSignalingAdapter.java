/*
 * Adapts the HTTP client's signaling calls to the GameSignaling interface for one fixed session
 * id. Each poll reply is turned into a PollResult holding its events and a cursor.
 */
package com.pelririo.nelkanoandroid;

import com.pelririo.nelkanoandroid.multiplayer.GameSignaling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NelkanoGameSignalingAdapter implements GameSignaling {
  private final NelkanoMultiplayerClient client;
  private final String sessionId;

  NelkanoGameSignalingAdapter(NelkanoMultiplayerClient client, String sessionId) {
    this.client = client;
    this.sessionId = sessionId == null ? "" : sessionId;
  }

  @Override public void send(String target, String type, JSONObject payload) throws Exception {
    client.sendSignal(sessionId, target, type, payload);
  }

  @Override public PollResult poll(String target, long since) throws Exception {
    JSONObject response = client.pollSignals(sessionId, target, since);
    JSONArray eventArray = response.optJSONArray("events");
    List<Event> events = new ArrayList<>();
    // The cursor starts at the server's value, or at the caller's since when that is absent, and
    // is raised to the highest event id seen; e.g. since 5, no cursor, ids 6 and 9 give 9.
    long cursor = response.optLong("cursor", since);
    if (eventArray != null) {
      for (int index = 0; index < eventArray.length(); index++) {
        JSONObject event = eventArray.optJSONObject(index);
        // Entries that are not objects are skipped instead of failing the whole poll.
        if (event == null) continue;
        long id = event.optLong("id", 0);
        events.add(new Event(id, event.optString("type", ""), event.optJSONObject("payload")));
        cursor = Math.max(cursor, id);
      }
    }
    return new PollResult(cursor, events);
  }
}
