/*
 * One message of the line-based JSON protocol: built signals carry their type and the protocol
 * version, and parsed ones keep the received JSON and take their type from it. The readers return
 * a default instead of failing when a key is missing or mistyped.
 */
package com.pelririo.nelkano.secondscreen;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalSignal {
    static final int PROTOCOL_VERSION = 1;
    final String type;
    final JSONObject json;

    LocalSignal(String type) {
        this.type = type;
        this.json = new JSONObject();
        put("type", type);
        put("version", PROTOCOL_VERSION);
    }

    private LocalSignal(JSONObject json) {
        this.json = json;
        // A message without "type" gets "", which matches none of the handlers' types.
        this.type = json.optString("type", "");
    }

    /**
     * Returns this so calls can be chained; the checked JSONException is rethrown unchecked.
     */
    LocalSignal put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Missing keys read as "" rather than null, so callers compare against "".
     */
    String string(String key) {
        return json.optString(key, "");
    }

    int integer(String key, int fallback) {
        return json.optInt(key, fallback);
    }

    boolean bool(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    static LocalSignal parse(String text) throws JSONException {
        return new LocalSignal(new JSONObject(text));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
