/*
 * Describes a cursor-based signaling channel: poll fetches events for a target after a cursor, and
 * send posts a typed JSON message to a role.
 */
package com.pelririo.nelkanoandroid.multiplayer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public interface GameSignaling {
    PollResult poll(String target, long cursor) throws Exception;

    void send(String targetRole, String type, JSONObject payload) throws Exception;

    final class PollResult {
        public final long cursor;
        public final List<Event> events;

        /**
         * A null event list becomes an empty list, so callers can iterate without checks.
         */
        public PollResult(final long cursor, final List<Event> events) {
            this.cursor = cursor;
            this.events = events == null ? Collections.emptyList() : events;
        }
    }

    final class Event {
        public final long id;
        public final String type;
        public final JSONObject payload;

        /**
         * A null type or payload becomes an empty string or an empty JSON object.
         */
        public Event(final long id, final String type, final JSONObject payload) {
            this.id = id;
            this.type = type == null ? "" : type;
            this.payload = payload == null ? new JSONObject() : payload;
        }
    }
}
