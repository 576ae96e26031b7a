/*
 * Describes one player's shared state as an immutable value sent in presence messages: identity,
 * game and ROM, status, normalized and map positions, facing, optional sprite and screen images,
 * and a battle flag. Each constructor fills defaults for the fields it omits and hands off to a
 * wider one, ending in the 27-argument constructor, which alone assigns fields and normalizes
 * their values. toJson writes every field and fromJson reads them back with the same defaults, so
 * a snapshot survives a round trip. withStatus makes a copy with a new status and a fresh
 * timestamp.
 */
package com.pelririo.nelkanoandroid.online;

import org.json.JSONObject;

public final class OnlinePresenceState {
    public final String peerId;
    public final String displayName;
    public final String system;
    public final String romName;
    /** Empty when the sender did not provide it. */
    public final String romHash;
    public final String status;
    public final String avatarColor;
    /** Position in [0,1] (NaN becomes 0.5). */
    public final float x;
    /**
     * Clamped to [0,1] like x; NaN becomes 0.5.
     */
    public final float y;
    public final String gamePresence;
    /**
     * Map and tile coordinates are stored as given; -1 is what the shorter constructors and
     * fromJson use when none is provided.
     */
    public final int mapGroup;
    public final int mapNumber;
    public final int tileX;
    public final int tileY;
    /** Facing direction, 1-4; any other value becomes 2. */
    public final int direction;
    /** Base64 PNG snapshot of the player's sprite frame. */
    public final String spritePngBase64;
    /**
     * Clamped to 0..128, for example 200 becomes 128 and -1 becomes 0; the size is 0 when no
     * sprite is supplied.
     */
    public final int spriteWidth;
    public final int spriteHeight;
    /**
     * Center of the local player sprite on the screen, as fractions
     * of the capture width/height. Defaults to (0.5, 0.55).
     */
    public final float playerScreenX;
    /**
     * Clamped like playerScreenX; the default is 0.55.
     */
    public final float playerScreenY;
    /** Position in world pixels, capped at 8191. -1 if unknown. */
    public final int worldPixelX;
    public final int worldPixelY;
    /** Optional Base64 PNG snapshot of the screen. */
    public final String screenPngBase64;
    /**
     * Clamped to 0..320 and 0..240 respectively, so 400 becomes 320 and -3 becomes 0.
     */
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Passed through unchanged; false unless a constructor taking the flag is used or the JSON
     * sets it.
     */
    public final boolean battleScreen;
    /**
     * Non-positive values become the construction time. The session uses this stamp to drop
     * out-of-order and pre-session snapshots.
     */
    public final long updatedAtMs;

    /**
     * Narrowest form: no game position (empty gamePresence, map and tile -1) and direction 2.
     */
    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y, long updatedAtMs) {
        this(peerId, displayName, system, romName, status, avatarColor, x, y, "", -1, -1, -1, -1, 2, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               long updatedAtMs) {
        // Adds map and tile position; direction is 2, there is no sprite or screen image, and the
        // player is not in battle.
        this(peerId, displayName, system, romName, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, 2, "", 0, 0, "", 0, 0, false, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, long updatedAtMs) {
        // Adds a direction; the image fields stay empty with zero sizes.
        this(peerId, displayName, system, romName, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction, "", 0, 0, "", 0, 0, false, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               long updatedAtMs) {
        // Adds a sprite image; there is no screen image and battleScreen is false.
        this(peerId, displayName, system, romName, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction,
                spritePngBase64, spriteWidth, spriteHeight, "", 0, 0, false, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               String screenPngBase64, int screenWidth, int screenHeight, long updatedAtMs) {
        // Adds a screen image with battleScreen false.
        this(peerId, displayName, system, romName, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction,
                spritePngBase64, spriteWidth, spriteHeight,
                screenPngBase64, screenWidth, screenHeight, false, updatedAtMs);
    }

    /**
     * Signature without a ROM hash. The empty string passed fifth below is romHash, which moves
     * status and avatarColor one place along in the wider constructor.
     */
    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               String screenPngBase64, int screenWidth, int screenHeight,
                               boolean battleScreen, long updatedAtMs) {
        this(peerId, displayName, system, romName, "", status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction,
                spritePngBase64, spriteWidth, spriteHeight,
                screenPngBase64, screenWidth, screenHeight, battleScreen, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String romHash, String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               String screenPngBase64, int screenWidth, int screenHeight,
                               boolean battleScreen, long updatedAtMs) {
        // Fills in the default player screen position, (0.5, 0.55).
        this(peerId, displayName, system, romName, romHash, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction,
                spritePngBase64, spriteWidth, spriteHeight, 0.5f, 0.55f,
                screenPngBase64, screenWidth, screenHeight, battleScreen, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String romHash, String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               float playerScreenX, float playerScreenY,
                               String screenPngBase64, int screenWidth, int screenHeight,
                               boolean battleScreen, long updatedAtMs) {
        // Marks the world pixel position as unknown (-1, -1).
        this(peerId, displayName, system, romName, romHash, status, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction,
                spritePngBase64, spriteWidth, spriteHeight, playerScreenX, playerScreenY, -1, -1,
                screenPngBase64, screenWidth, screenHeight, battleScreen, updatedAtMs);
    }

    public OnlinePresenceState(String peerId, String displayName, String system, String romName,
                               String romHash, String status, String avatarColor, float x, float y,
                               String gamePresence, int mapGroup, int mapNumber, int tileX, int tileY,
                               int direction, String spritePngBase64, int spriteWidth, int spriteHeight,
                               float playerScreenX, float playerScreenY, int worldPixelX, int worldPixelY,
                               String screenPngBase64, int screenWidth, int screenHeight,
                               boolean battleScreen, long updatedAtMs) {
        // The only place fields are assigned. Null strings become empty, fractions and image sizes
        // are clamped, and direction, world pixels and timestamp are sanitized; map and tile
        // values and battleScreen are kept as given.
        this.peerId = safe(peerId);
        this.displayName = safe(displayName);
        this.system = safe(system);
        this.romName = safe(romName);
        this.romHash = safe(romHash);
        this.status = safe(status);
        this.avatarColor = safe(avatarColor);
        this.x = clamp01(x);
        this.y = clamp01(y);
        this.gamePresence = safe(gamePresence);
        this.mapGroup = mapGroup;
        this.mapNumber = mapNumber;
        this.tileX = tileX;
        this.tileY = tileY;
        this.direction = sanitizeDirection(direction);
        this.spritePngBase64 = safe(spritePngBase64);
        this.spriteWidth = Math.max(0, Math.min(128, spriteWidth));
        this.spriteHeight = Math.max(0, Math.min(128, spriteHeight));
        this.playerScreenX = clamp01(playerScreenX);
        this.playerScreenY = clamp01(playerScreenY);
        this.worldPixelX = sanitizeWorldPixel(worldPixelX);
        this.worldPixelY = sanitizeWorldPixel(worldPixelY);
        this.screenPngBase64 = safe(screenPngBase64);
        this.screenWidth = Math.max(0, Math.min(320, screenWidth));
        this.screenHeight = Math.max(0, Math.min(240, screenHeight));
        this.battleScreen = battleScreen;
        this.updatedAtMs = updatedAtMs <= 0L ? System.currentTimeMillis() : updatedAtMs;
    }

    /**
     * Writes every field, including both Base64 images, so each presence packet grows with the
     * attached snapshots. A failing put ends the writing early and returns the keys written so
     * far.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("peerId", peerId);
            out.put("displayName", displayName);
            out.put("system", system);
            out.put("romName", romName);
            out.put("romHash", romHash);
            out.put("status", status);
            out.put("avatarColor", avatarColor);
            out.put("x", x);
            out.put("y", y);
            out.put("gamePresence", gamePresence);
            out.put("mapGroup", mapGroup);
            out.put("mapNumber", mapNumber);
            out.put("tileX", tileX);
            out.put("tileY", tileY);
            out.put("direction", direction);
            out.put("spritePngBase64", spritePngBase64);
            out.put("spriteWidth", spriteWidth);
            out.put("spriteHeight", spriteHeight);
            out.put("playerScreenX", playerScreenX);
            out.put("playerScreenY", playerScreenY);
            out.put("worldPixelX", worldPixelX);
            out.put("worldPixelY", worldPixelY);
            out.put("screenPngBase64", screenPngBase64);
            out.put("screenWidth", screenWidth);
            out.put("screenHeight", screenHeight);
            out.put("battleScreen", battleScreen);
            out.put("updatedAtMs", updatedAtMs);
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Missing or unconvertible keys take the same defaults the short constructors use, so a packet
     * from a sender with fewer fields still parses: map values -1, direction 2, player screen
     * (0.5, 0.55) and world pixels -1.
     */
    public static OnlinePresenceState fromJson(JSONObject json) {
        if (json == null) {
            // A null object yields an all-empty snapshot at the centre, stamped with the current
            // time because 0 is replaced.
            return new OnlinePresenceState("", "", "", "", "", "", 0.5f, 0.5f, 0L);
        }
        return new OnlinePresenceState(
                json.optString("peerId", ""),
                json.optString("displayName", ""),
                json.optString("system", ""),
                json.optString("romName", ""),
                json.optString("romHash", ""),
                json.optString("status", ""),
                json.optString("avatarColor", ""),
                (float) json.optDouble("x", 0.5),
                (float) json.optDouble("y", 0.5),
                json.optString("gamePresence", ""),
                json.optInt("mapGroup", -1),
                json.optInt("mapNumber", -1),
                json.optInt("tileX", -1),
                json.optInt("tileY", -1),
                json.optInt("direction", 2),
                json.optString("spritePngBase64", ""),
                json.optInt("spriteWidth", 0),
                json.optInt("spriteHeight", 0),
                (float) json.optDouble("playerScreenX", 0.5),
                (float) json.optDouble("playerScreenY", 0.55),
                json.optInt("worldPixelX", -1),
                json.optInt("worldPixelY", -1),
                json.optString("screenPngBase64", ""),
                json.optInt("screenWidth", 0),
                json.optInt("screenHeight", 0),
                json.optBoolean("battleScreen", false),
                json.optLong("updatedAtMs", 0L)
        );
    }

    /**
     * Copies every field with a new status and a fresh updatedAtMs, so peers that hold this
     * player's older snapshot accept the copy as newer.
     */
    public OnlinePresenceState withStatus(String nextStatus) {
        return new OnlinePresenceState(peerId, displayName, system, romName, romHash, nextStatus, avatarColor, x, y,
                gamePresence, mapGroup, mapNumber, tileX, tileY, direction, spritePngBase64, spriteWidth, spriteHeight,
                playerScreenX, playerScreenY, worldPixelX, worldPixelY, screenPngBase64, screenWidth, screenHeight,
                battleScreen, System.currentTimeMillis());
    }

    /**
     * NaN maps to the middle, 0.5; otherwise the value is limited to [0,1], so 1.3 becomes 1.0 and
     * -0.2 becomes 0.0. A missing playerScreenY therefore stays 0.55, but a NaN one becomes 0.5.
     */
    private static float clamp01(float value) {
        if (Float.isNaN(value)) {
            return 0.5f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Any negative value becomes the unknown marker -1 and values above 8191 are capped, so -5
     * becomes -1 and 9000 becomes 8191.
     */
    private static int sanitizeWorldPixel(int value) {
        if (value < 0) {
            return -1;
        }
        return Math.min(8191, value);
    }

    /**
     * Only 1 to 4 are kept; 0, 5 or -1 become 2, the same default fromJson uses.
     */
    private static int sanitizeDirection(int value) {
        return value == 1 || value == 2 || value == 3 || value == 4 ? value : 2;
    }
}
