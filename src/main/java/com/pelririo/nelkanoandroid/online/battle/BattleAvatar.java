/*
 * Immutable snapshot of one fighter's id, name and hit points. The constructor normalizes every
 * value, so each instance has a non-null id, a non-blank name, maxHp of at least 1 and hp within
 * 0..maxHp. Hp changes go through withHp, and toJson/fromJson carry the four fields.
 */
package com.pelririo.nelkanoandroid.online.battle;

import org.json.JSONObject;

public final class BattleAvatar {
    public final String id;
    public final String name;
    public final int maxHp;
    public final int hp;

    public BattleAvatar(String id, String name, int maxHp, int hp) {
        this.id = id != null ? id : "";
        this.name = (name == null || name.trim().isEmpty()) ? "Avatar" : name;
        this.maxHp = Math.max(1, maxHp);
        // Clamps against the already-corrected maxHp, so maxHp 0 with hp 5 becomes maxHp 1, hp 1.
        this.hp = Math.max(0, Math.min(this.maxHp, hp));
    }

    public BattleAvatar withHp(int nextHp) {
        return new BattleAvatar(id, name, maxHp, nextHp);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("maxHp", maxHp);
            object.put("hp", hp);
        } catch (Exception ignored) {
        }
        return object;
    }

    public static BattleAvatar fromJson(JSONObject object) {
        if (object == null) {
            return new BattleAvatar("", "Avatar", 30, 30);
        }
        return new BattleAvatar(
                object.optString("id", ""),
                object.optString("name", "Avatar"),
                object.optInt("maxHp", 30),
                object.optInt("hp", 30));
    }
}
