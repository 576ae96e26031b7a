/*
 * Runs signaling for one session over a single OkHttp WebSocket. createSession opens the socket
 * and sends a session request with the stream config. It then blocks on a latch until the socket
 * thread delivers the backend's session reply, a failure, or until 10 seconds pass. Later messages
 * go to the registered Listener. sendOffer and sendIceCandidate wrap their payload in a typed
 * envelope through send. Fields shared between the caller and OkHttp's thread are volatile, and
 * closeSession clears the listener first so that late events are dropped.
 */
package com.pelririo.nelkanoandroid.streaming;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signaling over one WebSocket, one JSON object per message with "type", "sessionId" and
 * "payload": the same events as the HTTP client ("session", "offer", "ice-candidate", "answer",
 * "receiver-waiting", "disconnect"), pushed instead of polled.
 */
public final class WebSocketStreamingSignalingClient implements StreamingSignalingClient {
    private static final long SESSION_TIMEOUT_MS = 10_000L;

    private final String url;
    /**
     * A read timeout of 0 disables it, so a socket that stays quiet while waiting for a receiver
     * is not closed by the client.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private volatile WebSocket socket;
    private volatile Listener listener;
    /**
     * Written by the socket thread and read by createSession after the latch is released.
     */
    private volatile JSONObject createdSession;
    private volatile String failure;
    /**
     * Replaced on each createSession call; counted down by either a session reply or a failure.
     */
    private volatile CountDownLatch sessionReady;
    /**
     * send uses this id when a caller passes a blank session id; it is empty when no session is
     * active.
     */
    private volatile String activeSessionId = "";

    public WebSocketStreamingSignalingClient(String url) {
        this.url = url == null ? "" : url.trim();
    }

    @Override
    public StreamingSignalingTransport transport() {
        return StreamingSignalingTransport.WEBSOCKET;
    }

    @Override
    public StreamingSessionDescriptor createSession(StreamingConfig config, Listener newListener) throws Exception {
        if (url.isEmpty()) throw new IOException("La URL WebSocket de signaling es obligatoria");
        listener = newListener;
        createdSession = null;
        failure = null;
        // Clears the results and makes a new latch before connecting, so a reply or failure from
        // an earlier attempt cannot satisfy this one.
        sessionReady = new CountDownLatch(1);
        socket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new SocketListener());
        JSONObject jsonConfig = new JSONObject()
                .put("width", config.width)
                .put("height", config.height)
                .put("fps", config.fps)
                .put("videoBitrateKbps", config.videoBitrateKbps)
                .put("audioSampleRateHz", config.audioSampleRateHz)
                .put("audioChannelCount", config.audioChannelCount);
        // OkHttp queues outgoing messages until the socket opens, so sending right after
        // newWebSocket is allowed.
        socket.send(new JSONObject().put("type", "session").put("config", jsonConfig).toString());
        // Fails on timeout. It also fails when onFailure released the latch, since createdSession
        // is then still null, and in that case the recorded failure message is used. cancel drops
        // the socket without a closing handshake.
        if (!sessionReady.await(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS) || createdSession == null) {
            socket.cancel();
            throw new IOException(failure == null ? "El backend no devolvio la sesion" : failure);
        }
        JSONObject session = createdSession;
        // The id is upper-cased, matching the upper-casing send applies to ids passed by callers.
        StreamingSessionDescriptor descriptor = new StreamingSessionDescriptor(
                session.optString("sessionId", "").trim().toUpperCase(),
                session.optString("pin", "").trim(),
                session.optString("token", "").trim(),
                session.optString("joinUri", "").trim());
        if (descriptor.sessionId.isEmpty()) throw new IOException("La sesion WebSocket de streaming no es valida");
        activeSessionId = descriptor.sessionId;
        return descriptor;
    }

    @Override
    public void sendOffer(String sessionId, SignalSessionDescription offer) throws Exception {
        // A null offer, type or sdp is sent as type "offer" or an empty sdp rather than omitted.
        send("offer", sessionId, new JSONObject().put("offer", new JSONObject()
                .put("type", offer == null || offer.type == null ? "offer" : offer.type)
                .put("sdp", offer == null || offer.sdp == null ? "" : offer.sdp)));
    }

    @Override
    public void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception {
        send("ice-candidate", sessionId, new JSONObject().put("candidate", new JSONObject()
                .put("sdpMid", candidate == null || candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid)
                .put("sdpMLineIndex", candidate == null ? 0 : candidate.sdpMLineIndex)
                .put("candidate", candidate == null || candidate.candidate == null ? "" : candidate.candidate)));
    }

    @Override
    public void closeSession(String sessionId, String reason) {
        // Cleared before closing, so onClosed and onFailure do not report this client's own close
        // to the session.
        listener = null;
        try {
            // The farewell message is best effort; a socket that is already closed makes send
            // throw, and that is ignored.
            send("disconnect", sessionId, new JSONObject().put("reason",
                    reason == null || reason.trim().isEmpty() ? "android_disconnect" : reason.trim()));
        } catch (Exception ignored) {
        }
        WebSocket current = socket;
        socket = null;
        if (current != null) current.close(1000, "closed");
        activeSessionId = "";
    }

    private void send(String type, String sessionId, JSONObject payload) throws IOException {
        WebSocket current = socket;
        // A blank id falls back to the active session; any other id is trimmed and upper-cased.
        String id = sessionId == null || sessionId.trim().isEmpty() ? activeSessionId : sessionId.trim().toUpperCase();
        // OkHttp's send returns false when it will not accept the message, for example on a
        // closing socket. That case is reported the same way as a missing socket.
        if (current == null || !current.send(new JSONObject().put("type", type).put("sessionId", id)
                .put("payload", payload).toString())) {
            throw new IOException("WebSocket de signaling cerrado");
        }
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject event;
            try {
                // Messages that are not JSON objects are ignored.
                event = new JSONObject(text);
            } catch (Exception malformed) {
                return;
            }
            String type = event.optString("type", "").trim();
            JSONObject payload = event.optJSONObject("payload");
            // Handled before the listener check, because the reply is for the blocked
            // createSession call rather than for the listener.
            if ("session".equals(type)) {
                createdSession = event.optJSONObject("session");
                sessionReady.countDown();
                return;
            }
            Listener current = listener;
            if (current == null) return;
            // An answer may carry the receiver's ICE candidates in the same message; each one is
            // delivered after the answer.
            if ("answer".equals(type)) {
                JSONObject answer = payload == null ? null : payload.optJSONObject("answer");
                if (answer != null) {
                    current.onRemoteAnswer(new SignalSessionDescription(
                            answer.optString("type", "answer").trim().toLowerCase(), answer.optString("sdp", "")));
                }
                JSONArray candidates = payload == null ? null : payload.optJSONArray("candidates");
                for (int i = 0; candidates != null && i < candidates.length(); i++) {
                    JSONObject item = candidates.optJSONObject(i);
                    if (item != null) current.onRemoteIceCandidate(candidate(item));
                }
            } else if ("ice-candidate".equals(type)) {
                JSONObject candidate = payload == null ? null : payload.optJSONObject("candidate");
                if (candidate != null) current.onRemoteIceCandidate(candidate(candidate));
            } else if ("receiver-waiting".equals(type)) {
                current.onReceiverWaiting();
            } else if ("disconnect".equals(type)) {
                String reason = payload == null ? "" : payload.optString("reason", "").trim();
                // When the receiver disconnects or resets, the session stays open and reports that
                // it is waiting for a receiver again; any other reason closes it.
                if ("receiver_disconnect".equals(reason) || "receiver_reset".equals(reason)) {
                    current.onReceiverWaiting();
                } else {
                    current.onSessionClosed(reason.isEmpty() ? "Sesion cerrada" : reason);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal closure code.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Listener current = listener;
            // Only the current socket reports. A socket replaced by a later createSession, or
            // cleared by closeSession, stays silent.
            if (current != null && webSocket == socket) current.onSessionClosed(reason == null || reason.isEmpty() ? "Sesion cerrada" : reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            // Records the message and releases the latch, so a pending createSession fails at once
            // instead of waiting for the timeout.
            failure = error.getMessage() == null ? "WebSocket de signaling fallido" : error.getMessage();
            CountDownLatch latch = sessionReady;
            if (latch != null) latch.countDown();
            Listener current = listener;
            if (current != null && webSocket == socket) current.onSignalingError(failure, error);
        }
    }

    private static SignalIceCandidate candidate(JSONObject json) {
        // isNull is true for both a missing key and a JSON null, and either gives a null sdpMid.
        return new SignalIceCandidate(json.isNull("sdpMid") ? null : json.optString("sdpMid", null),
                json.optInt("sdpMLineIndex", 0), json.optString("candidate", ""));
    }
}
