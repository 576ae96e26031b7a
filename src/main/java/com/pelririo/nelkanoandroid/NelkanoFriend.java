/*
 * Immutable friend record built from server JSON. Every string is normalized from null to empty,
 * so the display helpers can test isEmpty directly. displayName and avatarInitial fall back
 * through the available fields to choose what is shown.
 */
package com.pelririo.nelkanoandroid;

import org.json.JSONObject;

final class NelkanoFriend {
    final int uid;
    final int friendshipId;
    final String name;
    final String email;
    final String status;
    final String displayName;
    final String statusText;
    final String avatarUrl;
    final String avatarColor;
    final String initial;

    NelkanoFriend(final int uid, final int friendshipId, final String name,
            final String email, final String status, final String displayName,
            final String statusText, final String avatarUrl, final String avatarColor,
            final String initial) {
        this.uid = uid;
        this.friendshipId = friendshipId;
        this.name = name == null ? "" : name;
        this.email = email == null ? "" : email;
        this.status = status == null ? "" : status;
        this.displayName = displayName == null ? "" : displayName;
        this.statusText = statusText == null ? "" : statusText;
        this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        this.avatarColor = avatarColor == null ? "" : avatarColor;
        this.initial = initial == null ? "" : initial;
    }

    /**
     * Each field reads its camelCase key first and the snake_case key as a fallback; a null object
     * yields uid 0 and all-empty strings.
     */
    static NelkanoFriend fromJson(final JSONObject json) {
        if (json == null) {
            return new NelkanoFriend(0, 0, "", "", "", "", "", "", "", "");
        }
        return new NelkanoFriend(
                json.optInt("uid", 0),
                json.optInt("friendshipId", json.optInt("friendship_id", 0)),
                json.optString("name", ""),
                json.optString("email", ""),
                json.optString("status", ""),
                json.optString("displayName", json.optString("display_name", "")),
                json.optString("statusText", json.optString("status_text", "")),
                json.optString("avatarUrl", json.optString("avatar_url", "")),
                json.optString("avatarColor", json.optString("avatar_color", "")),
                json.optString("initial", ""));
    }

    /**
     * Prefers displayName, then name, then email; with none of them set, uid 42 gives "Usuario
     * 42".
     */
    String displayName() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        if (!name.isEmpty()) {
            return name;
        }
        if (!email.isEmpty()) {
            return email;
        }
        return "Usuario " + uid;
    }

    /**
     * Returns only statusText; the status field does not affect what is shown.
     */
    String visibleStatus() {
        if (!statusText.isEmpty()) {
            return statusText;
        }
        return "";
    }

    /**
     * Uppercases the first character of initial, or else of the displayName() label, so "ana"
     * gives "A".
     */
    String avatarInitial() {
        if (!initial.isEmpty()) {
            return initial.substring(0, 1).toUpperCase();
        }
        final String label = displayName();
        return label.isEmpty() ? "?" : label.substring(0, 1).toUpperCase();
    }
}
