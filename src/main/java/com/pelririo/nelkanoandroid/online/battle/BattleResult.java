/*
 * Outcome of one resolved turn: the next state, a one-line log and a finished flag, with the state
 * nested through its own toJson.
 */
package com.pelririo.nelkanoandroid.online.battle;

import org.json.JSONObject;

public final class BattleResult {
    public final BattleState state;
    public final String log;
    public final boolean finished;

    public BattleResult(BattleState state, String log, boolean finished) {
        // This is null when the engine is handed a null state.
        this.state = state;
        this.log = log != null ? log : "";
        this.finished = finished;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("state", state == null ? null : state.toJson());
            object.put("log", log);
            object.put("finished", finished);
        } catch (Exception ignored) {
        }
        return object;
    }
}
