/*
 * Holds one character-sheet image: a base64 PNG split into a grid of frames, tagged with the
 * sending peer. The constructor always ends by calling validate, so an instance exists only if its
 * fields passed the checks. fromJson and toJson use the same key names, and OnlineProtocol.parse
 * builds one from each visual_asset payload purely to run those checks.
 */
package com.pelririo.nelkano.online.protocol;

import java.util.Base64;

import org.json.JSONObject;

/** One validated character-sheet image asset. */
public final class OnlineVisualAsset {
    public final String visualId;
    public final String peerId;
    public final String pngBase64;
    public final int frameWidth;
    public final int frameHeight;
    public final int columns;
    public final int rows;
    public final int graphicsId;
    public final String variant;

    public OnlineVisualAsset(String visualId, String peerId, String pngBase64, int frameWidth,
            int frameHeight, int columns, int rows, int graphicsId, String variant) {
        this.visualId = safe(visualId);
        this.peerId = safe(peerId);
        this.pngBase64 = safe(pngBase64);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = columns;
        this.rows = rows;
        this.graphicsId = graphicsId;
        this.variant = safe(variant);
        validate();
    }

    public JSONObject toJson() {
        return new JSONObject()
                .put("visualId", visualId)
                .put("peerId", peerId)
                .put("pngBase64", pngBase64)
                .put("frameWidth", frameWidth)
                .put("frameHeight", frameHeight)
                .put("columns", columns)
                .put("rows", rows)
                .put("graphicsId", graphicsId)
                .put("variant", variant);
    }

    public static OnlineVisualAsset fromJson(JSONObject json) {
        if (json == null) throw new OnlineProtocolException("missing visual asset");
        // Missing dimensions default to 0 and so fail validation. graphicsId defaults to -1 and
        // variant to OTHER, and neither of those is checked.
        return new OnlineVisualAsset(json.optString("visualId", ""), json.optString("peerId", ""),
                json.optString("pngBase64", ""), json.optInt("frameWidth", 0),
                json.optInt("frameHeight", 0), json.optInt("columns", 0), json.optInt("rows", 0),
                json.optInt("graphicsId", -1), json.optString("variant", "OTHER"));
    }

    private void validate() {
        // Frames are 1–64 pixels and the grid is 1–8 cells each way, and the whole sheet must fit
        // within 256 by 256: 32 × 8 = 256 passes, while 64 × 8 = 512 throws.
        if (visualId.isEmpty() || visualId.length() > 128 || peerId.isEmpty() || peerId.length() > 160
                || frameWidth < 1 || frameWidth > 64 || frameHeight < 1 || frameHeight > 64
                || columns < 1 || columns > 8 || rows < 1 || rows > 8
                || frameWidth * columns > OnlineProtocolLimits.MAX_CHARSET_WIDTH || frameHeight * rows > OnlineProtocolLimits.MAX_CHARSET_HEIGHT
                || pngBase64.isEmpty()
                || pngBase64.length() > OnlineProtocolLimits.MAX_CHARSET_BASE64_CHARS) {
            throw new OnlineProtocolException("invalid visual asset");
        }
        byte[] bytes;
        try {
            // Invalid base64 is re-thrown as a protocol exception with its own message.
            bytes = Base64.getDecoder().decode(pngBase64);
        } catch (IllegalArgumentException e) {
            throw new OnlineProtocolException("invalid visual asset base64", e);
        }
        // Decoded data must be 8 to 196,608 bytes long and begin with the first four bytes of the
        // PNG signature.
        if (bytes.length < 8 || bytes.length > OnlineProtocolLimits.MAX_CHARSET_DECODED_BYTES
                || (bytes[0] & 0xff) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N'
                || bytes[3] != 'G') {
            throw new OnlineProtocolException("invalid visual asset png");
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
