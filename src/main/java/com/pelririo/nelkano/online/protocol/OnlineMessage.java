/*
 * Wraps one protocol message: a type, an id, a sender, a send time and a JSON payload, with nulls
 * and non-positive times replaced in the constructor. The constructor itself does not check the
 * type or the payload. Parsing and serialization go through OnlineProtocol, which rejects unknown
 * types in both directions.
 */
package com.pelririo.nelkano.online.protocol;

import org.json.JSONObject;

/**
 * A validated application message, serialized in the legacy JSON shape.
 */
public final class OnlineMessage {
    public static final String TYPE_PRESENCE = "presence";
    public static final String TYPE_GAME_PACKET = "game_packet";
    public static final String TYPE_VISUAL_ASSET = "visual_asset";

    public final String type;
    public final String id;
    public final String senderId;
    public final long sentAtMs;
    public final JSONObject payload;

    public OnlineMessage(String type, String id, String senderId, long sentAtMs, JSONObject payload) {
        this.type = safe(type);
        this.id = safe(id);
        this.senderId = safe(senderId);
        // A missing time, which reaches here as 0 when parse finds no sentAtMs, is replaced by the
        // local clock.
        this.sentAtMs = sentAtMs <= 0L ? System.currentTimeMillis() : sentAtMs;
        this.payload = payload == null ? new JSONObject() : payload;
    }

    public JSONObject toJson() {
        return OnlineProtocol.toLegacyJson(this);
    }

    public static OnlineMessage fromJson(String text) {
        return OnlineProtocol.parse(text);
    }

    public static OnlineMessage presence(String senderId, OnlinePresence presence) {
        return new OnlineMessage(TYPE_PRESENCE, nextId(), senderId, System.currentTimeMillis(),
                OnlineProtocol.presenceToLegacyJson(presence));
    }

    /**
     * Builds hex milliseconds, a dash, then a random int in hex, so time 4096 gives "1000-" plus
     * up to eight hex digits, well under the 128-character id limit in OnlineProtocol.parse.
     */
    public static String nextId() {
        return Long.toHexString(System.currentTimeMillis()) + "-"
                + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
    }

    public static boolean isKnownType(String type) {
        return TYPE_PRESENCE.equals(type) || TYPE_GAME_PACKET.equals(type)
                || TYPE_VISUAL_ASSET.equals(type);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
