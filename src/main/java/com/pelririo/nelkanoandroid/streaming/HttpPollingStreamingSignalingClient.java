/*
 * Implements the streaming signaling contract over plain HTTP against a backend base URL, adding
 * the bearer token to calls when one is set. createSession registers the device and stream config,
 * stores the session id and event cursor, and starts a daemon thread that polls for events
 * addressed to the Android side and dispatches them to the listener. Outgoing offers, ICE
 * candidates and the closing disconnect are posted as typed JSON events. The running flag,
 * pollThread, listener, session id and cursor are shared between caller threads and the poll
 * thread, hence the atomic and volatile fields. Every response must be a JSON object with ok set
 * to true, otherwise the call throws.
 */
package com.pelririo.nelkanoandroid.streaming;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpPollingStreamingSignalingClient implements StreamingSignalingClient {
    private static final String TAG = "NelkanoStreamHttp";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final String endpoint;
    private final String bearerToken;
    private final JSONObject device;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread pollThread;
    private volatile Listener listener;
    private volatile String activeSessionId = "";
    /**
     * Position in the backend event log; each poll asks only for events after it, and the poll
     * loop never moves it backwards.
     */
    private volatile long cursor = 0L;

    public HttpPollingStreamingSignalingClient(String emuHubBaseUrl, String bearerToken, JSONObject device) {
        String value = String.valueOf(emuHubBaseUrl == null ? "" : emuHubBaseUrl).trim();
        if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("La URL HTTP de signaling es obligatoria");
        }
        this.endpoint = value;
        this.bearerToken = String.valueOf(bearerToken == null ? "" : bearerToken).trim();
        this.device = device == null ? new JSONObject() : device;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public StreamingSignalingTransport transport() {
        return StreamingSignalingTransport.HTTP_POLLING;
    }

    @Override
    public StreamingSessionDescriptor createSession(StreamingConfig config, Listener newListener) throws Exception {
        // Creating a session requires a token, although the other calls simply omit the header
        // when it is empty.
        if (bearerToken.isEmpty()) throw new IOException("Inicia sesion en Nelkano para transmitir");
        // The listener is set before the request so events polled right after startup have
        // somewhere to go.
        this.listener = newListener;
        JSONObject body = new JSONObject();
        body.put("device", device);
        JSONObject jsonConfig = new JSONObject();
        jsonConfig.put("width", config.width);
        jsonConfig.put("height", config.height);
        jsonConfig.put("fps", config.fps);
        jsonConfig.put("videoBitrateKbps", config.videoBitrateKbps);
        jsonConfig.put("audioSampleRateHz", config.audioSampleRateHz);
        jsonConfig.put("audioChannelCount", config.audioChannelCount);
        body.put("config", jsonConfig);
        JSONObject response = post("/session", body);
        JSONObject session = response.optJSONObject("session");
        if (session == null) {
            throw new IOException(response.optString("message", "El backend no devolvio la sesion"));
        }
        // Session ids are upper-cased here and in normalizeSessionId so they are always compared
        // and sent in the same form.
        StreamingSessionDescriptor descriptor = new StreamingSessionDescriptor(
                session.optString("sessionId", "").trim().toUpperCase(),
                session.optString("pin", "").trim(),
                session.optString("token", "").trim(),
                session.optString("joinUri", "").trim()
        );
        if (descriptor.sessionId.isEmpty()) throw new IOException("La sesion HTTP de streaming no es valida");
        this.activeSessionId = descriptor.sessionId;
        // A response without a cursor starts polling from 0.
        this.cursor = response.optLong("cursor", 0L);
        // running must be true before startPolling, because the poll loop exits as soon as it sees
        // it false.
        running.set(true);
        startPolling();
        return descriptor;
    }

    @Override
    public void sendOffer(String sessionId, SignalSessionDescription offer) throws Exception {
        JSONObject event = new JSONObject();
        event.put("type", "offer");
        event.put("sessionId", normalizeSessionId(sessionId));
        JSONObject payload = new JSONObject();
        payload.put("offer", sdpToJson(offer));
        event.put("payload", payload);
        post("/event", event);
    }

    @Override
    public void sendIceCandidate(String sessionId, SignalIceCandidate candidate) throws Exception {
        JSONObject event = new JSONObject();
        event.put("type", "ice-candidate");
        event.put("sessionId", normalizeSessionId(sessionId));
        JSONObject payload = new JSONObject();
        payload.put("candidate", candidateToJson(candidate));
        event.put("payload", payload);
        post("/event", event);
    }

    @Override
    public void closeSession(String sessionId, String reason) {
        // Clearing running first stops the poll loop at its next check; the listener stays set
        // until the posts below finish.
        running.set(false);
        // Both posts share one try, so if the disconnect event fails, /session/end is not sent;
        // any error is swallowed so closing never throws.
        try {
            JSONObject event = new JSONObject();
            event.put("type", "disconnect");
            event.put("sessionId", normalizeSessionId(sessionId));
            JSONObject payload = new JSONObject();
            payload.put("reason", reason == null || reason.trim().isEmpty() ? "android_disconnect" : reason.trim());
            event.put("payload", payload);
            post("/event", event);
            JSONObject end = new JSONObject();
            end.put("sessionId", normalizeSessionId(sessionId));
            post("/session/end", end);
        } catch (Exception ignored) {
        }
        listener = null;
        activeSessionId = "";
    }

    /**
     * Each call replaces pollThread, and a loop keeps running only while it is the current
     * pollThread, so an older thread exits at its next check instead of polling in parallel.
     */
    private void startPolling() {
        Thread thread = new Thread(() -> {
            int consecutiveFailures = 0;
            while (running.get() && pollThread == Thread.currentThread()) {
                try {
                    JSONObject response = get("/events?sessionId=" + activeSessionId + "&since=" + cursor + "&target=android");
                    // A thread replaced during the blocking request drops the response rather than
                    // dispatching stale events.
                    if (pollThread != Thread.currentThread()) return;
                    consecutiveFailures = 0;
                    // Math.max keeps the cursor from going backwards if a response carries a
                    // smaller value; a missing one leaves it unchanged.
                    cursor = Math.max(cursor, response.optLong("cursor", cursor));
                    JSONArray events = response.optJSONArray("events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i += 1) {
                            JSONObject event = events.optJSONObject(i);
                            if (event != null) handleEvent(event);
                        }
                    }
                    // Successful polls repeat every 700 ms; failed ones wait 1400 ms before
                    // retrying.
                    Thread.sleep(700L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception exception) {
                    if (pollThread != Thread.currentThread()) return;
                    consecutiveFailures += 1;
                    Log.e(TAG, "poll failed", exception);
                    String message = exception.getMessage() == null ? "" : exception.getMessage();
                    // A backend message saying the session was not found is treated as final:
                    // polling stops and the listener gets onSessionClosed instead of an error.
                    if (message.toLowerCase(Locale.ROOT).contains("sesion de streaming no encontrada")) {
                        running.set(false);
                        Listener current = listener;
                        if (current != null) current.onSessionClosed(message);
                        return;
                    }
                    // Failures are only logged until five occur in a row; from the fifth on, each
                    // further failure is reported while running, and any success resets the count.
                    Listener current = consecutiveFailures >= 5 ? listener : null;
                    if (current != null && running.get()) {
                        current.onSignalingError(message, exception);
                    }
                    try {
                        Thread.sleep(1400L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "nelkano-stream-http-poll");
        thread.setDaemon(true);
        pollThread = thread;
        thread.start();
    }

    /**
     * Dispatches one polled event by its type; unknown types, and every event after the listener
     * is cleared, are ignored.
     */
    private void handleEvent(JSONObject event) {
        Listener current = listener;
        if (current == null) return;
        String type = event.optString("type", "").trim();
        JSONObject payload = event.optJSONObject("payload");
        if ("answer".equals(type)) {
            // An answer event may carry remote candidates in the same payload; they are delivered
            // after the answer.
            JSONObject answer = payload == null ? null : payload.optJSONObject("answer");
            if (answer != null) {
                current.onRemoteAnswer(new SignalSessionDescription(
                        answer.optString("type", "answer").trim().toLowerCase(),
                        answer.optString("sdp", "")
                ));
            }
            JSONArray candidates = payload == null ? null : payload.optJSONArray("candidates");
            if (candidates != null) {
                for (int i = 0; i < candidates.length(); i += 1) {
                    JSONObject item = candidates.optJSONObject(i);
                    if (item != null) current.onRemoteIceCandidate(jsonToCandidate(item));
                }
            }
            return;
        }
        if ("ice-candidate".equals(type)) {
            JSONObject candidate = payload == null ? null : payload.optJSONObject("candidate");
            if (candidate != null) current.onRemoteIceCandidate(jsonToCandidate(candidate));
            return;
        }
        if ("receiver-waiting".equals(type)) {
            current.onReceiverWaiting();
            return;
        }
        if ("disconnect".equals(type)) {
            String reason = payload == null ? "" : payload.optString("reason", "").trim();
            // A receiver that disconnected or reset puts the session back to waiting for a
            // receiver rather than closing it; any other reason closes it, defaulting to "Sesion
            // cerrada".
            if ("receiver_disconnect".equals(reason) || "receiver_reset".equals(reason)) {
                current.onReceiverWaiting();
            } else {
                current.onSessionClosed(reason.isEmpty() ? "Sesion cerrada" : reason);
            }
        }
    }

    private JSONObject get(String path) throws Exception {
        Request request = authorized(new Request.Builder().url(endpoint + path).get()).build();
        try (Response response = httpClient.newCall(request).execute()) {
            return parseResponse(response);
        }
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        RequestBody requestBody = RequestBody.create(String.valueOf(body == null ? "{}" : body.toString()), JSON);
        Request request = authorized(new Request.Builder().url(endpoint + path).post(requestBody)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            return parseResponse(response);
        }
    }

    private Request.Builder authorized(Request.Builder builder) {
        builder.header("Accept", "application/json");
        if (!bearerToken.isEmpty()) builder.header("Authorization", "Bearer " + bearerToken);
        return builder;
    }

    /**
     * An empty body is parsed as {} and so fails the ok check, while a body that is not JSON makes
     * the JSONObject constructor throw. The server's message is preferred over the generic text
     * such as "HTTP 500".
     */
    private JSONObject parseResponse(Response response) throws Exception {
        String text = response.body() == null ? "" : response.body().string();
        JSONObject json = new JSONObject(text == null || text.isEmpty() ? "{}" : text);
        if (!response.isSuccessful() || !json.optBoolean("ok", false)) {
            throw new IOException(json.optString("message", "HTTP " + response.code()));
        }
        return json;
    }

    private String normalizeSessionId(String sessionId) {
        String value = String.valueOf(sessionId == null ? "" : sessionId).trim().toUpperCase();
        // A blank id falls back to the session created by createSession.
        return value.isEmpty() ? activeSessionId : value;
    }

    /**
     * A null description or type defaults to "offer", and a null sdp to an empty string.
     */
    private static JSONObject sdpToJson(SignalSessionDescription description) throws Exception {
        JSONObject json = new JSONObject();
        json.put("type", String.valueOf(description == null || description.type == null ? "offer" : description.type).trim().toLowerCase());
        json.put("sdp", String.valueOf(description == null || description.sdp == null ? "" : description.sdp));
        return json;
    }

    private static JSONObject candidateToJson(SignalIceCandidate candidate) throws Exception {
        JSONObject json = new JSONObject();
        // JSONObject.NULL writes an explicit JSON null for a missing candidate, which
        // jsonToCandidate maps back to a Java null sdpMid.
        json.put("sdpMid", candidate == null ? JSONObject.NULL : candidate.sdpMid);
        json.put("sdpMLineIndex", candidate == null ? 0 : candidate.sdpMLineIndex);
        json.put("candidate", String.valueOf(candidate == null || candidate.candidate == null ? "" : candidate.candidate));
        return json;
    }

    private static SignalIceCandidate jsonToCandidate(JSONObject json) {
        return new SignalIceCandidate(
                json.isNull("sdpMid") ? null : json.optString("sdpMid", null),
                json.optInt("sdpMLineIndex", 0),
                json.optString("candidate", "")
        );
    }
}
