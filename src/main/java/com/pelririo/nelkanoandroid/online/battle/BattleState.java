/*
 * Immutable battle snapshot holding both avatars, the turn counter, a finished flag and the winner
 * id. create builds the opening state, and NelkanoBattleEngine derives each later one.
 * toJson/fromJson carry the snapshot with the avatars nested.
 */
package com.pelririo.nelkanoandroid.online.battle;

import org.json.JSONObject;

public final class BattleState {
    public final String battleId;
    public final BattleAvatar local;
    public final BattleAvatar remote;
    public final int turn;
    public final boolean finished;
    public final String winnerId;

    public BattleState(String battleId, BattleAvatar local, BattleAvatar remote, int turn, boolean finished, String winnerId) {
        this.battleId = battleId != null ? battleId : "";
        this.local = local;
        this.remote = remote;
        // Turns start at 1, and zero or negative input is raised to 1.
        this.turn = Math.max(1, turn);
        this.finished = finished;
        // An empty winnerId means no winner, which covers both an unfinished battle and a draw.
        this.winnerId = winnerId != null ? winnerId : "";
    }

    public static BattleState create(String battleId, BattleAvatar local, BattleAvatar remote) {
        return new BattleState(battleId, local, remote, 1, false, "");
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("battleId", battleId);
            object.put("local", local == null ? null : local.toJson());
            object.put("remote", remote == null ? null : remote.toJson());
            object.put("turn", turn);
            object.put("finished", finished);
            object.put("winnerId", winnerId);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Returns null only for null input. A missing local or remote object still yields a default
     * avatar (empty id, "Avatar", 30 of 30 hp), so a parsed state never has null avatars.
     */
    public static BattleState fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new BattleState(
                object.optString("battleId", ""),
                BattleAvatar.fromJson(object.optJSONObject("local")),
                BattleAvatar.fromJson(object.optJSONObject("remote")),
                object.optInt("turn", 1),
                object.optBoolean("finished", false),
                object.optString("winnerId", ""));
    }
}
