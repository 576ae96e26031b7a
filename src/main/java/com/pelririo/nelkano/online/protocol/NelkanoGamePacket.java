package com.pelririo.nelkano.online.protocol;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One game-defined packet relayed between the RGSS game scripts of two peers. Packets with a
 * channel are latest-value packets: a newer unsent one on the same channel replaces the older one.
 * Packets without a channel are ordered and all delivered.
 */
public final class NelkanoGamePacket {
    public final String sessionId;
    public final String peerId;
    public final String type;
    public final long sequence;
    public final String channel;
    public final JSONObject payload;

    /**
     * Validation runs on construction, so every instance meets the limits; invalid input throws
     * OnlineProtocolException.
     */
    public NelkanoGamePacket(String sessionId, String peerId, String type, long sequence,
            String channel, JSONObject payload) {
        this.sessionId = safe(sessionId);
        this.peerId = safe(peerId);
        this.type = safe(type);
        this.sequence = sequence;
        this.channel = safe(channel);
        this.payload = payload == null ? new JSONObject() : payload;
        validate();
    }

    public boolean replacesOlderUnsentPacket() {
        return !channel.isEmpty();
    }

    /** The key a latest-value packet replaces older ones under; "" for ordered packets. */
    public String replacementChannel() {
        return channel;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject()
                .put("sessionId", sessionId)
                .put("peerId", peerId)
                .put("type", type)
                .put("sequence", sequence)
                .put("payload", payload);
        if (!channel.isEmpty()) json.put("channel", channel);
        return json;
    }

    /** Absent strings read as empty and then fail validation; a missing payload is empty. */
    public static NelkanoGamePacket fromJson(JSONObject json) {
        if (json == null) throw new OnlineProtocolException("missing game packet");
        if (json.toString().getBytes(StandardCharsets.UTF_8).length
                > OnlineProtocolLimits.MAX_GAME_PACKET_BYTES) {
            throw new OnlineProtocolException("game packet too large");
        }
        Object sequence = json.opt("sequence");
        if (!(sequence instanceof Number)) {
            throw new OnlineProtocolException("invalid game packet sequence");
        }
        Object payload = json.opt("payload");
        if (payload != null && !(payload instanceof JSONObject)) {
            throw new OnlineProtocolException("invalid game packet payload");
        }
        return new NelkanoGamePacket(json.optString("sessionId", ""), json.optString("peerId", ""),
                json.optString("type", ""), ((Number) sequence).longValue(),
                json.optString("channel", ""), (JSONObject) payload);
    }

    private void validate() {
        // The same id bounds as OnlineMessage: 128 chars for the session, 160 for a peer.
        if (sessionId.isEmpty() || sessionId.length() > 128 || peerId.isEmpty()
                || peerId.length() > 160 || !token(type) || sequence < 0L
                || (!channel.isEmpty() && !token(channel))) {
            throw new OnlineProtocolException("invalid game packet");
        }
        if (toJson().toString().getBytes(StandardCharsets.UTF_8).length
                > OnlineProtocolLimits.MAX_GAME_PACKET_BYTES) {
            throw new OnlineProtocolException("game packet too large");
        }
    }

    /** 1 to 64 chars of letters, digits and "_.:-". */
    private static boolean token(String value) {
        if (value.isEmpty() || value.length() > 64) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(Character.isLetterOrDigit(c) && c < 128) && "_.:-".indexOf(c) < 0) return false;
        }
        return true;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
