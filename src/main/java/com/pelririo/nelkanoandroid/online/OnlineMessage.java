/*
 * Defines the envelope for every online packet: a type string, a message id, the sender's id, a
 * send time and a JSON payload, converted to and from JSON text. The constructor normalizes its
 * input, so an envelope built from any JSON object has non-null fields and a positive time.
 */
package com.pelririo.nelkanoandroid.online;

import org.json.JSONObject;

public final class OnlineMessage {
    /**
     * Wire values of the type field; the session compares incoming types against these.
     */
    public static final String TYPE_PRESENCE = "presence";
    public static final String TYPE_CHALLENGE = "challenge";
    public static final String TYPE_CHALLENGE_RESPONSE = "challenge_response";
    public static final String TYPE_BATTLE = "battle";
    public static final String TYPE_TRADE = "trade";

    public final String type;
    public final String id;
    public final String senderId;
    public final long sentAtMs;
    public final JSONObject payload;

    public OnlineMessage(String type, String id, String senderId, long sentAtMs, JSONObject payload) {
        this.type = safe(type);
        this.id = safe(id);
        this.senderId = safe(senderId);
        // Non-positive times, including a missing sentAtMs read by fromJson, become the current
        // time.
        this.sentAtMs = sentAtMs <= 0L ? System.currentTimeMillis() : sentAtMs;
        this.payload = payload == null ? new JSONObject() : payload;
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("type", type);
            out.put("id", id);
            out.put("senderId", senderId);
            out.put("sentAtMs", sentAtMs);
            out.put("payload", payload);
        } catch (Exception ignored) {
        }
        return out;
    }

    public static OnlineMessage fromJson(String text) throws Exception {
        // Null text parses as an empty object, and a missing or non-object payload becomes an
        // empty object through the constructor.
        JSONObject json = new JSONObject(text == null ? "{}" : text);
        return new OnlineMessage(
                json.optString("type", ""),
                json.optString("id", ""),
                json.optString("senderId", ""),
                json.optLong("sentAtMs", 0L),
                json.optJSONObject("payload")
        );
    }

    public static OnlineMessage presence(String senderId, OnlinePresenceState state) {
        return new OnlineMessage(TYPE_PRESENCE, nextId(), senderId, System.currentTimeMillis(), state.toJson());
    }

    public static String nextId() {
        // Hex milliseconds, a dash, then a hex random number below Integer.MAX_VALUE; for example,
        // 1,000,000 ms and a draw of 255 give "f4240-ff".
        return Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
