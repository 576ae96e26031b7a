/*
 * Holds the ICE server list and the relay-only flag for a streaming session, built either from
 * build-time settings or from the backend's JSON reply. Both factories pass comma-separated URL
 * strings through split, and both end with at least one server. The build path adds a public STUN
 * server when nothing is configured. The JSON path falls back to the build path when no entry has
 * usable URLs. iceServers() turns the list into WebRTC server objects, and summary() describes it
 * for logs.
 */
package com.pelririo.nelkanoandroid.streaming;

import com.pelririo.nelkanoandroid.BuildConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * STUN and TURN servers for a streaming session, from the build config or from the backend's
 * /api/nelkano/stream/ice-config reply: {forceRelay, iceServers: [{urls, username, credential}]},
 * where urls is a string or an array.
 */
public final class StreamingIceConfig {
    /**
     * Used only when the build config sets neither STUN nor TURN URLs.
     */
    private static final String DEFAULT_STUN = "stun:stun.l.google.com:19302";

    /**
     * Null credentials become empty strings, which iceServers and summary treat as absent.
     */
    private static final class Server {
        final List<String> urls;
        final String username;
        final String password;

        Server(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
        }
    }

    private final List<Server> servers;
    private final boolean forceRelay;
    /**
     * Either "build" or "endpoint", depending on the factory used; it appears only in summary.
     */
    private final String source;

    private StreamingIceConfig(List<Server> servers, boolean forceRelay, String source) {
        this.servers = Collections.unmodifiableList(servers);
        this.forceRelay = forceRelay;
        this.source = source;
    }

    public static StreamingIceConfig fromBuildConfig() {
        List<Server> servers = new ArrayList<>();
        // Each STUN URL becomes its own server without credentials. All TURN URLs share one server
        // that carries the build's TURN username and password.
        for (String url : split(BuildConfig.STREAM_STUN_URLS)) {
            servers.add(new Server(Collections.singletonList(url), "", ""));
        }
        List<String> turn = split(BuildConfig.STREAM_TURN_URLS);
        if (!turn.isEmpty()) {
            servers.add(new Server(turn, BuildConfig.STREAM_TURN_USERNAME, BuildConfig.STREAM_TURN_PASSWORD));
        }
        if (servers.isEmpty()) servers.add(new Server(Collections.singletonList(DEFAULT_STUN), "", ""));
        return new StreamingIceConfig(servers, BuildConfig.STREAM_FORCE_RELAY, "build");
    }

    /** Entries without urls are skipped; no entry at all falls back to the build config's servers. */
    public static StreamingIceConfig fromEndpointJson(JSONObject json) {
        List<Server> servers = new ArrayList<>();
        JSONArray entries = json == null ? null : json.optJSONArray("iceServers");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            List<String> urls = new ArrayList<>();
            JSONArray array = entry.optJSONArray("urls");
            if (array != null) {
                // Each array element may itself hold several comma-separated URLs. A plain string
                // under urls, or under url when urls is missing, is split the same way.
                for (int u = 0; u < array.length(); u++) urls.addAll(split(array.optString(u, "")));
            } else {
                urls.addAll(split(entry.optString("urls", entry.optString("url", ""))));
            }
            if (urls.isEmpty()) continue;
            // credential is preferred, and password is used only when credential is absent.
            servers.add(new Server(urls, entry.optString("username", ""),
                    entry.optString("credential", entry.optString("password", ""))));
        }
        if (servers.isEmpty()) return fromBuildConfig();
        // json cannot be null here, because a null json yields no servers and has already returned
        // the build config above.
        return new StreamingIceConfig(servers, json.optBoolean("forceRelay", false), "endpoint");
    }

    public boolean forceRelay() {
        return forceRelay;
    }

    public List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        for (Server server : servers) {
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.urls);
            // Empty username or password is left unset on the builder.
            if (!server.username.isEmpty()) builder.setUsername(server.username);
            if (!server.password.isEmpty()) builder.setPassword(server.password);
            out.add(builder.createIceServer());
        }
        return out;
    }

    /** For logs: source, relay flag and URLs; credentials are only said to be present. */
    public String summary() {
        StringBuilder text = new StringBuilder("source=").append(source).append(" forceRelay=").append(forceRelay);
        for (Server server : servers) {
            text.append(' ').append(String.join(",", server.urls));
            if (!server.username.isEmpty() || !server.password.isEmpty()) text.append("(auth)");
        }
        return text.toString();
    }

    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        for (String item : value.split(",")) {
            String url = item.trim();
            if (!url.isEmpty()) out.add(url);
        }
        return out;
    }
}
