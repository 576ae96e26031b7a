// Stand-in for the game's own server (app.example and the other hosts); see the class comment.
package nelkano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's own server, not part of the app: one HTTPS server on 127.0.0.2:443 (the
 * address stubs/hosts gives app.example, service.example, app-service.example and gamehub.example)
 * answering the calls the app makes, from in-memory state:
 * <ul>
 * <li>/api/nelkano/auth/login|register, profile, friends (search, request, accept, reject, remove),
 * activity[/sync]: accounts log in with a token, friend requests move between users;</li>
 * <li>/api/nelkano/game/session/connect|end and game/signaling/event[s]: two friends asking for a
 * session with the same mode and ROM hash are paired; signaling events are relayed in order, by
 * target role, with cursors;</li>
 * <li>/api/nelkano/stream/ice-config, frame, audio, session[/end] and /api/nelkano/error-reports
 * (multipart): accepted and counted;</li>
 * <li>/api/app/stream/signaling (also /api/nelkano/stream/signaling): streaming sessions with an id
 * and a PIN; events from the app go to target "receiver", a receiver posts with target
 * "android".</li>
 * </ul>
 * Errors are non-2xx with {message}. {@link #ensureStarted()} starts one shared instance per JVM.
 */
public final class NelkanoGameServer {
    public static final String ADDRESS = "127.0.0.2";
    public static final int PORT = 443;
    private static NelkanoGameServer shared;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final Map<Integer, ConnectRequest> connectRequests = new HashMap<>();
    private final Map<String, GameSession> gameSessions = new LinkedHashMap<>();
    private final Map<String, StreamSession> streamSessions = new LinkedHashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();
    private int nextUid = 1;
    private int nextFriendshipId = 100;
    private int nextGameSession = 1;
    private long streamFrames;
    private long streamAudio;
    private HttpsServer server;

    /** Starts the shared server of this JVM once; later calls return it. */
    public static synchronized NelkanoGameServer ensureStarted() throws IOException {
        if (shared == null) {
            NelkanoGameServer created = new NelkanoGameServer();
            created.server = StubHttpsServer.start(ADDRESS, PORT, created::handle);
            shared = created;
        }
        return shared;
    }

    /**
     * Runs the server alone until killed (same -D network flags as the tests). Arguments
     * "name:email:password" create accounts.
     */
    public static void main(String[] args) throws Exception {
        NelkanoGameServer server = ensureStarted();
        for (String account : args) {
            String[] parts = account.split(":", 3);
            if (parts.length == 3) server.addUser(parts[0], parts[1], parts[2]);
        }
        System.out.println("Nelkano game server stand-in on https://" + ADDRESS + ":" + PORT);
        Thread.currentThread().join();
    }

    // ---- state the stand-in's operator sets up or reads ----

    /** Creates an account; returns its uid. */
    public synchronized int addUser(String name, String email, String password) {
        int uid = nextUid++;
        users.put(uid, new User(uid, name, email.trim().toLowerCase(Locale.ROOT), password));
        return uid;
    }

    public synchronized List<JSONObject> errorReports() {
        return new ArrayList<>(errorReports);
    }

    /** "active" or "ended" for a streaming session id, null when unknown. */
    public synchronized String streamSessionStatus(String sessionId) {
        StreamSession session = streamSessions.get(sessionId);
        return session == null ? null : session.ended ? "ended" : "active";
    }

    public synchronized long streamUploads() {
        return streamFrames + streamAudio;
    }

    // ---- HTTP ----

    private static final class Reply extends Exception {
        final int code;
        final JSONObject body;

        Reply(int code, String message) {
            super(message);
            this.code = code;
            this.body = new JSONObject().put("ok", false).put("message", message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                body = route(method, path, query, raw, contentType, auth);
            }
        } catch (Reply reply) {
            code = reply.code;
            body = reply.body;
        } catch (Exception error) {
            code = 400;
            body = new JSONObject().put("ok", false).put("message", "Peticion invalida: " + error.getMessage());
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, byte[] raw,
                             String contentType, String auth) throws Exception {
        boolean post = "POST".equals(method);
        for (String signaling : new String[] {"/api/app/stream/signaling", "/api/nelkano/stream/signaling"}) {
            if (path.startsWith(signaling + "/")) {
                User user = user(auth);
                return streamSignaling(user, post, path.substring(signaling.length()), query, post ? json(raw) : null);
            }
        }
        if (!path.startsWith("/api/nelkano/")) throw new Reply(404, "No encontrado");
        String call = path.substring("/api/nelkano/".length());
        if (post && "auth/login".equals(call)) return login(json(raw));
        if (post && "auth/register".equals(call)) return register(json(raw));
        User user = user(auth);
        switch (method + " " + call) {
            case "GET profile": return new JSONObject().put("profile", user.profile());
            case "POST profile": return updateProfile(user, json(raw));
            case "GET friends": return friends(user);
            case "GET friends/search": return search(user, query.getOrDefault("q", ""));
            case "POST friends/request": return friendRequest(user, json(raw));
            case "POST friends/accept": return friendDecision(user, json(raw), "accept");
            case "POST friends/reject": return friendDecision(user, json(raw), "reject");
            case "POST friends/remove": return friendDecision(user, json(raw), "remove");
            case "GET activity": return new JSONObject().put("activity", user.activity());
            case "POST activity/sync": return activitySync(user, json(raw));
            case "POST game/session/connect": return connect(user, json(raw));
            case "POST game/session/end": return endGameSession(user, json(raw));
            case "POST game/signaling/event": return signalingEvent(user, json(raw));
            case "GET game/signaling/events": return signalingEvents(user, query);
            case "GET stream/ice-config":
                return new JSONObject().put("forceRelay", false).put("iceServers", new JSONArray()
                        .put(new JSONObject().put("urls", new JSONArray().put("stun:stun.l.google.com:19302"))));
            case "POST stream/frame": streamFrames++; return new JSONObject().put("ok", true);
            case "POST stream/audio": streamAudio++; return new JSONObject().put("ok", true);
            case "POST stream/session": user.publishedStream = json(raw).optJSONObject("session"); return new JSONObject().put("ok", true);
            case "POST stream/session/end": user.publishedStream = null; return new JSONObject().put("ok", true);
            case "POST error-reports": return errorReport(user, contentType, raw);
            default: throw new Reply(404, "No encontrado");
        }
    }

    // ---- accounts ----

    private static final class User {
        final int uid;
        final String email;
        final String password;
        String name;
        String displayName;
        String statusText = "";
        String avatarColor = "#4F7CFF";
        JSONObject publishedStream;
        final Map<String, JSONObject> activitySessions = new LinkedHashMap<>();

        User(int uid, String name, String email, String password) {
            this.uid = uid;
            this.name = name;
            this.displayName = name;
            this.email = email;
            this.password = password;
        }

        JSONObject entry(int friendshipId, String status) {
            return new JSONObject().put("uid", uid).put("friendshipId", friendshipId).put("name", name)
                    .put("email", email).put("status", status).put("displayName", displayName)
                    .put("statusText", statusText).put("avatarUrl", "").put("avatarColor", avatarColor)
                    .put("initial", displayName.isEmpty() ? "" : displayName.substring(0, 1).toUpperCase(Locale.ROOT));
        }

        JSONObject profile() {
            return entry(0, "self");
        }

        JSONObject activity() {
            long total = 0L;
            Map<String, Long> perItem = new LinkedHashMap<>();
            for (JSONObject session : activitySessions.values()) {
                long duration = Math.max(0L, session.optLong("durationMs", 0L));
                total += duration;
                perItem.merge(session.optString("itemId", ""), duration, Long::sum);
            }
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Long> item : perItem.entrySet()) {
                items.put(new JSONObject().put("id", item.getKey()).put("playMillis", item.getValue()));
            }
            return new JSONObject().put("items", items).put("stats", new JSONObject()
                    .put("recent", perItem.size()).put("totalPlayMs", total).put("platforms", 0));
        }
    }

    private User user(String authorization) throws Reply {
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        Integer uid = tokens.get(token);
        if (uid == null) throw new Reply(401, "Sesion no valida");
        return users.get(uid);
    }

    private JSONObject login(JSONObject body) throws Reply {
        String email = body.optString("email", "").trim().toLowerCase(Locale.ROOT);
        for (User user : users.values()) {
            if (user.email.equals(email) && user.password.equals(body.optString("password", ""))) {
                String token = hex(24);
                tokens.put(token, user.uid);
                return new JSONObject().put("token", token)
                        .put("user", new JSONObject().put("name", user.name).put("email", user.email));
            }
        }
        throw new Reply(401, "Email o contrasena incorrectos");
    }

    private JSONObject register(JSONObject body) throws Reply {
        String email = body.optString("email", "").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password", "");
        if (email.isEmpty() || password.length() < 8 || !body.optBoolean("terms", false)) {
            throw new Reply(422, "Datos de registro incompletos");
        }
        for (User user : users.values()) {
            if (user.email.equals(email)) throw new Reply(409, "Ese email ya tiene cuenta");
        }
        addUser(body.optString("name", "").trim(), email, password);
        return new JSONObject().put("message", "Cuenta creada.");
    }

    private JSONObject updateProfile(User user, JSONObject body) {
        if (body.has("displayName")) user.displayName = body.optString("displayName", user.displayName).trim();
        if (body.has("statusText")) user.statusText = body.optString("statusText", "");
        if (body.has("avatarColor")) user.avatarColor = body.optString("avatarColor", user.avatarColor);
        return new JSONObject().put("profile", user.profile());
    }

    private JSONObject activitySync(User user, JSONObject body) {
        JSONArray accepted = new JSONArray();
        JSONArray sessions = body.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null || session.optString("id", "").isEmpty()) continue;
            user.activitySessions.put(session.optString("id"), session);
            accepted.put(session.optString("id"));
        }
        return new JSONObject().put("accepted_sessions", accepted).put("activity", user.activity());
    }

    // ---- friends ----

    private static final class Friendship {
        final int id;
        final int fromUid;
        final int toUid;
        boolean accepted;

        Friendship(int id, int fromUid, int toUid) {
            this.id = id;
            this.fromUid = fromUid;
            this.toUid = toUid;
        }

        boolean involves(int uid) {
            return fromUid == uid || toUid == uid;
        }

        int other(int uid) {
            return fromUid == uid ? toUid : fromUid;
        }
    }

    private Friendship friendship(int a, int b) {
        for (Friendship friendship : friendships) {
            if (friendship.involves(a) && friendship.other(a) == b) return friendship;
        }
        return null;
    }

    private JSONObject friends(User user) {
        JSONArray friends = new JSONArray();
        JSONArray incoming = new JSONArray();
        JSONArray outgoing = new JSONArray();
        for (Friendship friendship : friendships) {
            if (!friendship.involves(user.uid)) continue;
            User other = users.get(friendship.other(user.uid));
            if (friendship.accepted) friends.put(other.entry(friendship.id, "accepted"));
            else if (friendship.toUid == user.uid) incoming.put(other.entry(friendship.id, "pending"));
            else outgoing.put(other.entry(friendship.id, "pending"));
        }
        return new JSONObject().put("friends", friends).put("incoming", incoming).put("outgoing", outgoing);
    }

    private JSONObject search(User user, String q) {
        String wanted = q.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (User other : users.values()) {
            if (other.uid == user.uid || wanted.isEmpty()) continue;
            if (other.email.contains(wanted) || other.name.toLowerCase(Locale.ROOT).contains(wanted)
                    || other.displayName.toLowerCase(Locale.ROOT).contains(wanted)) {
                Friendship friendship = friendship(user.uid, other.uid);
                found.put(other.entry(friendship == null ? 0 : friendship.id,
                        friendship == null ? "none" : friendship.accepted ? "accepted" : "pending"));
            }
        }
        return new JSONObject().put("users", found);
    }

    private JSONObject friendRequest(User user, JSONObject body) throws Reply {
        int uid = body.optInt("uid", body.optInt("id", 0));
        if (uid == user.uid || !users.containsKey(uid)) throw new Reply(404, "Usuario no encontrado");
        Friendship friendship = friendship(user.uid, uid);
        if (friendship == null) {
            friendship = new Friendship(nextFriendshipId++, user.uid, uid);
            friendships.add(friendship);
        } else if (!friendship.accepted && friendship.toUid == user.uid) {
            // Both asked: the request is accepted.
            friendship.accepted = true;
        }
        return new JSONObject().put("ok", true).put("friendshipId", friendship.id);
    }

    /** The id sent is a friendship id, or the other user's uid when the entry had none. */
    private JSONObject friendDecision(User user, JSONObject body, String decision) throws Reply {
        int id = body.optInt("friendshipId", body.optInt("id", 0));
        Friendship target = null;
        for (Friendship friendship : friendships) {
            if (friendship.involves(user.uid) && (friendship.id == id || friendship.other(user.uid) == id)) {
                target = friendship;
                break;
            }
        }
        if (target == null) throw new Reply(404, "Solicitud no encontrada");
        if ("accept".equals(decision)) {
            if (target.toUid != user.uid || target.accepted) throw new Reply(409, "No hay solicitud que aceptar");
            target.accepted = true;
        } else {
            friendships.remove(target);
        }
        return new JSONObject().put("ok", true);
    }

    // ---- game sessions and their signaling relay ----

    private static final class ConnectRequest {
        final int friendUid;
        final String role;
        final String mode;
        final String romHash;
        final long atMs;

        ConnectRequest(int friendUid, String role, String mode, String romHash) {
            this.friendUid = friendUid;
            this.role = role;
            this.mode = mode;
            this.romHash = romHash;
            this.atMs = System.currentTimeMillis();
        }
    }

    private static final class GameSession {
        final String sessionId;
        final Map<Integer, String> roles = new LinkedHashMap<>();
        final List<JSONObject> events = new ArrayList<>();
        final String mode;
        final String romHash;

        GameSession(String sessionId, String mode, String romHash) {
            this.sessionId = sessionId;
            this.mode = mode;
            this.romHash = romHash;
        }
    }

    private JSONObject connect(User user, JSONObject body) throws Reply {
        int friendUid = body.optInt("friendUid", 0);
        Friendship friendship = friendship(user.uid, friendUid);
        if (friendship == null || !friendship.accepted) throw new Reply(403, "Solo puedes jugar con amigos");
        String mode = body.optString("mode", "ONLINE_LAYER");
        String romHash = body.optString("romHash", "").trim().toLowerCase(Locale.ROOT);
        String role = body.optString("role", "host");
        for (GameSession session : gameSessions.values()) {
            if (session.roles.containsKey(user.uid) && session.roles.containsKey(friendUid)
                    && session.mode.equals(mode) && session.romHash.equals(romHash)) {
                return gameSessionReply(session, user.uid, friendUid);
            }
        }
        connectRequests.put(user.uid, new ConnectRequest(friendUid, role, mode, romHash));
        ConnectRequest other = connectRequests.get(friendUid);
        if (other != null && other.friendUid == user.uid && other.mode.equals(mode)
                && other.romHash.equals(romHash) && System.currentTimeMillis() - other.atMs < 120_000L) {
            GameSession session = new GameSession("gs-" + (nextGameSession++) + "-" + hex(4), mode, romHash);
            session.roles.put(friendUid, other.role);
            session.roles.put(user.uid, role);
            gameSessions.put(session.sessionId, session);
            connectRequests.remove(user.uid);
            connectRequests.remove(friendUid);
            return gameSessionReply(session, user.uid, friendUid);
        }
        return new JSONObject().put("ready", false).put("session", new JSONObject()
                .put("sessionId", "").put("status", "waiting").put("role", role).put("peerRole", "")
                .put("friendUid", friendUid).put("cursor", 0));
    }

    private static JSONObject gameSessionReply(GameSession session, int uid, int friendUid) {
        return new JSONObject().put("ready", true).put("session", new JSONObject()
                .put("sessionId", session.sessionId).put("status", "active")
                .put("role", session.roles.get(uid)).put("peerRole", session.roles.get(friendUid))
                .put("friendUid", friendUid).put("mode", session.mode).put("cursor", session.events.size()));
    }

    private GameSession memberSession(User user, String sessionId) throws Reply {
        GameSession session = gameSessions.get(sessionId);
        if (session == null || !session.roles.containsKey(user.uid)) throw new Reply(404, "Sesion no encontrada");
        return session;
    }

    private JSONObject endGameSession(User user, JSONObject body) throws Reply {
        GameSession session = gameSessions.get(body.optString("sessionId", ""));
        if (session != null && session.roles.containsKey(user.uid)) gameSessions.remove(session.sessionId);
        connectRequests.remove(user.uid);
        return new JSONObject().put("ok", true);
    }

    private JSONObject signalingEvent(User user, JSONObject body) throws Reply {
        GameSession session = memberSession(user, body.optString("sessionId", ""));
        String target = body.optString("target", "");
        if (!"host".equals(target) && !"guest".equals(target)) throw new Reply(422, "Destino no valido");
        long id = session.events.size() + 1L;
        session.events.add(new JSONObject().put("id", id).put("target", target)
                .put("type", body.optString("type", "")).put("payload", body.optJSONObject("payload") == null
                        ? new JSONObject() : body.optJSONObject("payload")));
        return new JSONObject().put("ok", true).put("id", id);
    }

    private JSONObject signalingEvents(User user, Map<String, String> query) throws Reply {
        GameSession session = memberSession(user, query.getOrDefault("sessionId", ""));
        String target = query.getOrDefault("target", "");
        long since = parseLong(query.get("since"));
        JSONArray events = new JSONArray();
        for (JSONObject event : session.events) {
            if (event.getLong("id") > since && target.equals(event.getString("target"))) {
                events.put(new JSONObject().put("id", event.getLong("id")).put("type", event.getString("type"))
                        .put("payload", event.getJSONObject("payload")));
            }
        }
        return new JSONObject().put("ok", true).put("events", events).put("cursor", session.events.size());
    }

    // ---- streaming ----

    private static final class StreamSession {
        final String sessionId;
        final String pin;
        final String token;
        final int ownerUid;
        final List<JSONObject> events = new ArrayList<>();
        boolean ended;

        StreamSession(String sessionId, String pin, String token, int ownerUid) {
            this.sessionId = sessionId;
            this.pin = pin;
            this.token = token;
            this.ownerUid = ownerUid;
        }
    }

    private JSONObject streamSignaling(User user, boolean post, String call, Map<String, String> query, JSONObject body) throws Reply {
        if (post && "/session".equals(call)) {
            String sessionId = hex(4).toUpperCase(Locale.ROOT);
            String pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            StreamSession session = new StreamSession(sessionId, pin, hex(16), user.uid);
            streamSessions.put(sessionId, session);
            return new JSONObject().put("ok", true).put("cursor", 0).put("session", new JSONObject()
                    .put("sessionId", sessionId).put("pin", pin).put("token", session.token)
                    .put("joinUri", "https://gamehub.example/stream/join?session=" + sessionId + "&pin=" + pin));
        }
        if (post && "/session/end".equals(call)) {
            StreamSession session = streamSessions.get(body.optString("sessionId", "").toUpperCase(Locale.ROOT));
            if (session != null) session.ended = true;
            return new JSONObject().put("ok", true);
        }
        if (post && "/event".equals(call)) {
            StreamSession session = liveStream(body.optString("sessionId", ""));
            String target = body.optString("target", "receiver");
            session.events.add(new JSONObject().put("id", session.events.size() + 1L).put("target", target)
                    .put("type", body.optString("type", "")).put("payload", body.optJSONObject("payload") == null
                            ? new JSONObject() : body.optJSONObject("payload")));
            return new JSONObject().put("ok", true);
        }
        if (!post && "/events".equals(call)) {
            StreamSession session = liveStream(query.getOrDefault("sessionId", ""));
            String target = query.getOrDefault("target", "android");
            long since = parseLong(query.get("since"));
            JSONArray events = new JSONArray();
            for (JSONObject event : session.events) {
                if (event.getLong("id") > since && target.equals(event.getString("target"))) events.put(event);
            }
            return new JSONObject().put("ok", true).put("events", events).put("cursor", session.events.size());
        }
        throw new Reply(404, "No encontrado");
    }

    private StreamSession liveStream(String sessionId) throws Reply {
        StreamSession session = streamSessions.get(sessionId.trim().toUpperCase(Locale.ROOT));
        if (session == null || session.ended) throw new Reply(404, "Sesion de streaming no encontrada");
        return session;
    }

    // ---- error reports ----

    private JSONObject errorReport(User user, String contentType, byte[] raw) throws Reply {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) throw new Reply(415, "Se esperaba multipart/form-data");
        String boundary = "--" + contentType.substring(at + 9).trim();
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, headersStart);
            if (next < 0 || text.startsWith("--", start + boundary.length())) break;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            String headers = text.substring(headersStart, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            parts.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            start = next + 2;
        }
        if (!parts.containsKey("metadata") || !parts.containsKey("state") || parts.get("state").length == 0) {
            throw new Reply(422, "Faltan metadata o state");
        }
        String id = "er-" + (errorReports.size() + 1);
        errorReports.add(new JSONObject().put("id", id).put("uid", user.uid)
                .put("metadata", new JSONObject(new String(parts.get("metadata"), StandardCharsets.UTF_8)))
                .put("stateBytes", parts.get("state").length)
                .put("screenshotBytes", parts.containsKey("screenshot") ? parts.get("screenshot").length : 0));
        return new JSONObject().put("ok", true).put("id", id).put("message", "Reporte recibido");
    }

    // ---- helpers ----

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private static JSONObject json(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException error) {
            return 0L;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
