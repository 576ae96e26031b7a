/*
 * Converts between messages and the JSON sent over the network, validating inbound fields and
 * throwing OnlineProtocolException at the first violation. parse checks size, type and identity,
 * then validates the payload by building its typed form (presence, game packet or visual asset)
 * and discarding it, so the returned message keeps the raw JSONObject. Presence payloads go
 * through presenceFromLegacyJson, which rejects out-of-range values where OnlineLocation and
 * OnlineAppearance would clamp or replace them. On the outbound side, toLegacyJson and
 * presenceToLegacyJson write the same key names the parser reads.
 */
package com.pelririo.nelkano.online.protocol;

import java.util.Base64;

import org.json.JSONObject;

/** Strict serialization, parsing, and validation for every online protocol boundary. */
public final class OnlineProtocol {
    private OnlineProtocol() {
    }

    /**
     * Returns a message only if both the envelope and its payload pass validation; the payload it
     * holds is the parsed object, not a rebuilt copy.
     */
    public static OnlineMessage parse(String text) {
        if (text == null) text = "";
        // Null is treated as empty. Empty text, or text over 1,048,576 characters, fails before
        // any JSON parsing is attempted.
        if (text.isEmpty() || text.length() > OnlineProtocolLimits.MAX_MESSAGE_CHARS) {
            throw new OnlineProtocolException("invalid online message size");
        }
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type", "");
            if (!OnlineMessage.isKnownType(type)) {
                throw new OnlineProtocolException("unknown online message type");
            }
            String id = json.optString("id", "");
            String senderId = json.optString("senderId", "");
            // The id must be 1–128 characters and the sender 1–160. A missing key yields an empty
            // string and so fails.
            if (id.isEmpty() || id.length() > 128 || senderId.isEmpty() || senderId.length() > 160) {
                throw new OnlineProtocolException("invalid online message identity");
            }
            JSONObject payload = json.optJSONObject("payload");
            if (payload == null) {
                throw new OnlineProtocolException("invalid online message payload");
            }
            // Non-presence payloads are re-serialised and capped at 262,144 characters. Presence
            // payloads are exempt because their images are bounded field by field instead.
            if (payload.toString().length() > OnlineProtocolLimits.MAX_CONTROL_PAYLOAD_CHARS
                    && !OnlineMessage.TYPE_PRESENCE.equals(type)) {
                throw new OnlineProtocolException("online control payload too large");
            }
            // Each branch builds the typed value only to run its checks, and the result is
            // discarded.
            if (OnlineMessage.TYPE_PRESENCE.equals(type)) {
                presenceFromLegacyJson(payload);
            } else if (OnlineMessage.TYPE_GAME_PACKET.equals(type)) {
                NelkanoGamePacket.fromJson(payload);
            } else if (OnlineMessage.TYPE_VISUAL_ASSET.equals(type)) {
                OnlineVisualAsset.fromJson(payload);
            }
            // A missing sentAtMs becomes 0 here, and the OnlineMessage constructor then replaces
            // it with the local time.
            return new OnlineMessage(type, id, senderId, json.optLong("sentAtMs", 0L), payload);
        } catch (OnlineProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new OnlineProtocolException("malformed online JSON", e);
        }
    }

    /**
     * Writes the five envelope keys that parse reads; only the type is checked here.
     */
    public static JSONObject toLegacyJson(OnlineMessage message) {
        if (message == null || !OnlineMessage.isKnownType(message.type)) {
            throw new OnlineProtocolException("unknown online message type");
        }
        return new JSONObject()
                .put("type", message.type)
                .put("id", message.id)
                .put("senderId", message.senderId)
                .put("sentAtMs", message.sentAtMs)
                .put("payload", message.payload);
    }

    /**
     * A null presence is written as an all-default one, and float coordinates are widened to
     * double for JSON.
     */
    public static JSONObject presenceToLegacyJson(OnlinePresence presence) {
        if (presence == null) {
            presence = new OnlinePresence(null, null, null, null, 0L);
        }
        return new JSONObject()
                .put("peerId", presence.identity.peerId)
                .put("displayName", presence.identity.displayName)
                .put("system", presence.identity.system)
                .put("romName", presence.identity.romName)
                .put("romHash", presence.identity.romHash)
                .put("status", presence.activity.status)
                .put("avatarColor", presence.appearance.avatarColor)
                .put("x", (double) presence.location.x)
                .put("y", (double) presence.location.y)
                .put("gamePresence", presence.location.game)
                .put("mapGroup", presence.location.mapGroup)
                .put("mapNumber", presence.location.mapNumber)
                .put("tileX", presence.location.tileX)
                .put("tileY", presence.location.tileY)
                .put("direction", presence.location.direction)
                .put("spritePngBase64", presence.appearance.spritePngBase64)
                .put("spriteWidth", presence.appearance.spriteWidth)
                .put("spriteHeight", presence.appearance.spriteHeight)
                .put("visualId", presence.appearance.visualId)
                .put("animationFrame", presence.appearance.animationFrame)
                .put("moving", presence.appearance.moving)
                .put("playerScreenX", (double) presence.location.playerScreenX)
                .put("playerScreenY", (double) presence.location.playerScreenY)
                .put("worldPixelX", presence.location.worldPixelX)
                .put("worldPixelY", presence.location.worldPixelY)
                .put("screenPngBase64", presence.appearance.screenPngBase64)
                .put("screenWidth", presence.appearance.screenWidth)
                .put("screenHeight", presence.appearance.screenHeight)
                .put("battleScreen", presence.activity.battleScreen)
                .put("updatedAtMs", presence.updatedAtMs);
    }

    /**
     * Reads a presence strictly: each string is length-checked and each number range-checked,
     * throwing instead of clamping. Missing keys take the same defaults that OnlinePresence uses,
     * and a non-empty peer id is mandatory.
     */
    public static OnlinePresence presenceFromLegacyJson(JSONObject json) {
        if (json == null) throw new OnlineProtocolException("missing online presence");
        String peerId = bounded(json.optString("peerId", ""), 160, "peer id");
        if (peerId.isEmpty()) throw new OnlineProtocolException("missing online peer id");
        String displayName = bounded(json.optString("displayName", ""), 96, "display name");
        String system = bounded(json.optString("system", ""), 48, "system");
        String romName = bounded(json.optString("romName", ""), 256, "rom name");
        String romHash = bounded(json.optString("romHash", ""), 160, "rom hash");
        String status = bounded(json.optString("status", ""), 48, "status");
        String color = bounded(json.optString("avatarColor", ""), 32, "avatar color");
        String game = bounded(json.optString("gamePresence", ""), 32, "game presence");
        // Coordinates must be finite and within 0..1, so 1.2 throws here where OnlineLocation
        // would clamp it to 1.
        float x = finite01(json.optDouble("x", 0.5d), "x");
        float y = finite01(json.optDouble("y", 0.5d), "y");
        float screenX = finite01(json.optDouble("playerScreenX", 0.5d), "screen x");
        float screenY = finite01(json.optDouble("playerScreenY", 0.55d), "screen y");
        int mapGroup = ranged(json.optInt("mapGroup", -1), -1, 127, "map group");
        int mapNumber = ranged(json.optInt("mapNumber", -1), -1, 255, "map number");
        int tileX = ranged(json.optInt("tileX", -1), -1, 511, "tile x");
        int tileY = ranged(json.optInt("tileY", -1), -1, 511, "tile y");
        // Direction defaults to 2 when the key is absent, but an explicit 0 or 5 throws.
        int direction = ranged(json.optInt("direction", 2), 1, 4, "direction");
        int worldX = ranged(json.optInt("worldPixelX", -1), -1, 8191, "world x");
        int worldY = ranged(json.optInt("worldPixelY", -1), -1, 8191, "world y");
        // Image strings skip the short-string length check; validateVisual applies the larger
        // image caps and decodes them.
        String sprite = json.optString("spritePngBase64", "");
        int spriteW = ranged(json.optInt("spriteWidth", 0), 0, OnlineProtocolLimits.MAX_SPRITE_WIDTH, "sprite width");
        int spriteH = ranged(json.optInt("spriteHeight", 0), 0, OnlineProtocolLimits.MAX_SPRITE_HEIGHT, "sprite height");
        validateVisual(sprite, spriteW, spriteH, OnlineProtocolLimits.MAX_SPRITE_BASE64_CHARS,
                OnlineProtocolLimits.MAX_SPRITE_DECODED_BYTES, "sprite");
        String visualId = bounded(json.optString("visualId", ""), 128, "visual id");
        int frame = ranged(json.optInt("animationFrame", 0), 0, 7, "animation frame");
        String screen = json.optString("screenPngBase64", "");
        int screenW = ranged(json.optInt("screenWidth", 0), 0, OnlineProtocolLimits.MAX_SCREEN_WIDTH, "screen width");
        int screenH = ranged(json.optInt("screenHeight", 0), 0, OnlineProtocolLimits.MAX_SCREEN_HEIGHT, "screen height");
        validateVisual(screen, screenW, screenH, OnlineProtocolLimits.MAX_SCREEN_BASE64_CHARS,
                OnlineProtocolLimits.MAX_SCREEN_DECODED_BYTES, "screen");
        // Every value has already been validated, so the constructors' clamping leaves each one
        // unchanged.
        return new OnlinePresence(
                new OnlineIdentity(peerId, displayName, system, romName, romHash),
                new OnlineLocation(x, y, game, mapGroup, mapNumber, tileX, tileY, direction,
                        screenX, screenY, worldX, worldY),
                new OnlineAppearance(color, sprite, spriteW, spriteH, screen, screenW, screenH,
                        visualId, frame, json.optBoolean("moving", false)),
                new OnlineActivity(status, json.optBoolean("battleScreen", false)),
                json.optLong("updatedAtMs", 0L));
    }

    /**
     * An image is either absent, meaning empty text with both dimensions 0, or present with
     * positive dimensions, text within maxBase64, and decoded bytes that are non-empty, within
     * maxBytes and start with the PNG signature.
     */
    private static void validateVisual(String base64, int width, int height, int maxBase64,
            int maxBytes, String label) {
        if (base64 == null) base64 = "";
        if (base64.isEmpty()) {
            if (width != 0 || height != 0) {
                throw new OnlineProtocolException("invalid " + label + " dimensions");
            }
            return;
        }
        // The length cap is checked before decoding, so an oversized string is rejected without
        // being decoded.
        if (width <= 0 || height <= 0 || base64.length() > maxBase64) {
            throw new OnlineProtocolException("invalid " + label + " payload");
        }
        byte[] bytes;
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the base64
            // alphabet, including line breaks.
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new OnlineProtocolException("invalid " + label + " base64", e);
        }
        if (bytes.length == 0 || bytes.length > maxBytes) {
            throw new OnlineProtocolException(label + " payload too large");
        }
        if (!isPng(bytes)) {
            throw new OnlineProtocolException("invalid " + label + " image");
        }
    }

    /**
     * Matches the eight-byte PNG file signature. The mask is needed because Java bytes are signed:
     * the first byte reads as -119 and would never equal 0x89 directly.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length >= 8
                && (bytes[0] & 0xff) == 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == 0x0d && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a;
    }

    /**
     * Null counts as empty, and over-long values throw rather than being truncated.
     */
    private static String bounded(String value, int max, String label) {
        if (value == null) value = "";
        if (value.length() > max) throw new OnlineProtocolException(label + " too long");
        return value;
    }

    /**
     * Both bounds are inclusive, so ranged(-1, -1, 127, ...) passes.
     */
    private static int ranged(int value, int min, int max, String label) {
        if (value < min || value > max) throw new OnlineProtocolException("invalid " + label);
        return value;
    }

    /**
     * Rejects NaN, infinities and anything outside 0..1 inclusive, then narrows the value to
     * float.
     */
    private static float finite01(double value, String label) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0d || value > 1d) {
            throw new OnlineProtocolException("invalid " + label);
        }
        return (float) value;
    }
}
