/*
 * Envelope pairing an event name and a battle id with a JSON payload. The EVENT_ constants are the
 * event names, and toJson nests the payload object whole under "payload".
 */
package com.pelririo.nelkanoandroid.online.battle;

import org.json.JSONObject;

public final class BattleMessage {
    public static final String EVENT_CHALLENGE = "challenge";
    public static final String EVENT_ACCEPT = "accept";
    public static final String EVENT_SELECT_MOVE = "select_move";
    public static final String EVENT_TURN_RESULT = "turn_result";
    public static final String EVENT_FINISH = "finish";

    public final String event;
    public final String battleId;
    public final JSONObject payload;

    public BattleMessage(String event, String battleId, JSONObject payload) {
        this.event = event != null ? event : "";
        this.battleId = battleId != null ? battleId : "";
        // A null payload becomes an empty object, so toJson always emits a payload key and readers
        // of payload need no null check.
        this.payload = payload != null ? payload : new JSONObject();
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("event", event);
            object.put("battleId", battleId);
            object.put("payload", payload);
        } catch (Exception ignored) {
        }
        return object;
    }
}
