// Stand-in for Google Drive's REST API (www.googleapis.com); see the class comment.
package nelkano.stubs;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Drive's REST API (v3) as the app calls it, served over HTTPS on
 * www.googleapis.com's stand-in address (127.0.0.3:443, see stubs/hosts). It keeps each file's
 * bytes in DIR/files/ID and its metadata (name, mimeType, parents) in DIR/meta/ID.json.
 *
 * <p>Served: GET /drive/v3/files (list; q with "'P' in parents", name=, mimeType=, trashed=false;
 * pageSize, pageToken), GET /drive/v3/files/ID (alt=media gives the bytes), POST /drive/v3/files
 * (JSON metadata: folders), POST /upload/drive/v3/files?uploadType=multipart (metadata and bytes),
 * PATCH or POST with X-HTTP-Method-Override: PATCH /upload/drive/v3/files/ID?uploadType=media
 * (new bytes), DELETE /drive/v3/files/ID (with everything under it). "root" is the user's My
 * Drive. Every call needs "Authorization: Bearer TOKEN" with the token the sign-in stand-in
 * grants; otherwise 401.</p>
 *
 * <p>Start: {@link #start(File)} from a test or the app's launcher (stop it at the end), or
 * {@code java ... nelkano.stubs.DriveStandIn [DIR]} with the hosts file, key store and root rights
 * that port 443 needs.</p>
 */
public final class DriveStandIn {
    public static final String ADDRESS = "127.0.0.3";
    public static final int PORT = 443;
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File filesDir;
    private final File metaDir;
    private final Map<String, JSONObject> metadata = new TreeMap<>();
    private long nextId;
    private HttpsServer server;

    private DriveStandIn(File dir) throws IOException {
        filesDir = new File(dir, "files");
        metaDir = new File(dir, "meta");
        if (!filesDir.isDirectory() && !filesDir.mkdirs()) throw new IOException("cannot create " + filesDir);
        if (!metaDir.isDirectory() && !metaDir.mkdirs()) throw new IOException("cannot create " + metaDir);
        File[] stored = metaDir.listFiles((parent, name) -> name.endsWith(".json"));
        if (stored != null) {
            for (File file : stored) {
                JSONObject item = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                metadata.put(item.getString("id"), item);
                nextId = Math.max(nextId, Long.parseLong(item.getString("id").substring(1)) + 1);
            }
        }
    }

    /** Serves the folder on 127.0.0.3:443. */
    public static DriveStandIn start(File dir) throws IOException {
        return start(dir, ADDRESS, PORT);
    }

    public static DriveStandIn start(File dir, String address, int port) throws IOException {
        DriveStandIn drive = new DriveStandIn(dir);
        drive.server = StubHttpsServer.start(address, port, drive::handle);
        return drive;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/drive-stand-in");
        start(dir);
        System.out.println("Google Drive stand-in on https://" + ADDRESS + ":" + PORT + " keeping files in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = System.getProperty("nelkano.stubs.googleAccessToken", AuthorizationClient.DEFAULT_ACCESS_TOKEN);
            if (!("Bearer " + token).equals(auth)) {
                sendError(exchange, 401, "Invalid Credentials");
                return;
            }
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange.getRequestBody());
            // Paths and methods not matched below give 404 here, including resumable uploads,
            // uploadType=media on create, copy and metadata-only PATCH, all of which the real API
            // serves. The fields query parameter is never read.
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                sendJson(exchange, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "multipart".equals(query.get("uploadType"))) {
                uploadMultipart(exchange, body);
            } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                updateMedia(exchange, path.substring("/upload/drive/v3/files/".length()), body);
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                get(exchange, path.substring("/drive/v3/files/".length()), "media".equals(query.get("alt")));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                delete(exchange, path.substring("/drive/v3/files/".length()));
            } else {
                sendError(exchange, 404, "Not Found: " + method + " " + path);
            }
        } catch (IllegalArgumentException | org.json.JSONException badRequest) {
            sendError(exchange, 400, "Bad Request: " + badRequest.getMessage());
        } catch (RuntimeException error) {
            sendError(exchange, 500, String.valueOf(error));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Unlike Drive, a q term that parseFilter does not know, or any use of or or parentheses,
        // gives 400 here.
        Predicate<JSONObject> filter = parseFilter(query.getOrDefault("q", ""));
        int pageSize = Math.max(1, Math.min(1000, Integer.parseInt(query.getOrDefault("pageSize", "100"))));
        int offset = query.getOrDefault("pageToken", "").isEmpty() ? 0 : Integer.parseInt(query.get("pageToken"));
        List<JSONObject> matches = new ArrayList<>();
        synchronized (metadata) {
            for (JSONObject item : metadata.values()) {
                if (filter.test(item)) matches.add(item);
            }
        }
        JSONArray files = new JSONArray();
        for (int i = offset; i < matches.size() && i < offset + pageSize; i++) files.put(describe(matches.get(i)));
        JSONObject response = new JSONObject().put("files", files);
        // The page token is just the decimal offset of the next match, where Drive gives an opaque
        // token. If the list changes between pages, items can be skipped or repeated here.
        if (offset + pageSize < matches.size()) response.put("nextPageToken", Integer.toString(offset + pageSize));
        sendJson(exchange, 200, response);
    }

    private void get(HttpExchange exchange, String id, boolean media) throws IOException {
        JSONObject item = find(id);
        if (item == null) {
            sendError(exchange, 404, "File not found: " + id);
        } else if (!media) {
            // Since fields is ignored, describe always returns id, name, mimeType and, for
            // non-folders, size. By default Drive returns kind, id, name and mimeType only, and
            // adds size only when fields asks for it.
            sendJson(exchange, 200, describe(item));
        } else if (FOLDER_MIME.equals(item.getString("mimeType"))) {
            sendError(exchange, 403, "Only files with binary content can be downloaded");
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(new File(filesDir, id).toPath()));
        }
    }

    private JSONObject create(JSONObject request, byte[] content) throws IOException {
        String name = request.optString("name", "");
        // A missing or empty name gives 400 here, while Drive names such a file Untitled.
        if (name.isEmpty()) throw new IllegalArgumentException("name is required");
        JSONArray parents = request.optJSONArray("parents");
        String parent = parents == null || parents.length() == 0 ? "root" : parents.getString(0);
        if (!parent.equals("root") && find(parent) == null) throw new IllegalArgumentException("parent not found: " + parent);
        // Without mimeType in the metadata this stores application/octet-stream. The media part's
        // own Content-Type, which Drive would use, is never read.
        String mimeType = request.optString("mimeType", "application/octet-stream");
        synchronized (metadata) {
            String id = String.format("d%08d", nextId++);
            JSONObject item = new JSONObject().put("id", id).put("name", name).put("mimeType", mimeType)
                    .put("parents", new JSONArray().put(parent)).put("trashed", false);
            if (!FOLDER_MIME.equals(mimeType)) writeContent(id, content == null ? new byte[0] : content);
            storeMetadata(item);
            // The reply lacks the kind field that Drive includes.
            return new JSONObject().put("id", id).put("name", name).put("mimeType", mimeType);
        }
    }

    /** multipart/related: a JSON metadata part, then the media part. */
    private void uploadMultipart(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new IllegalArgumentException("multipart boundary missing");
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        List<byte[]> parts = multipartParts(body, boundary);
        if (parts.size() < 2) throw new IllegalArgumentException("multipart upload needs metadata and media parts");
        JSONObject request = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
        sendJson(exchange, 200, create(request, parts.get(1)));
    }

    private void updateMedia(HttpExchange exchange, String id, byte[] body) throws IOException {
        JSONObject item = find(id);
        if (item == null) {
            sendError(exchange, 404, "File not found: " + id);
            return;
        }
        synchronized (metadata) {
            writeContent(id, body);
        }
        // Drive answers an update with the file's metadata (kind, id, name, mimeType); here only
        // id comes back, and uploadType is not checked.
        sendJson(exchange, 200, new JSONObject().put("id", id));
    }

    private void delete(HttpExchange exchange, String id) throws IOException {
        if (find(id) == null) {
            sendError(exchange, 404, "File not found: " + id);
            return;
        }
        synchronized (metadata) {
            List<String> doomed = new ArrayList<>();
            doomed.add(id);
            // Everything under a deleted folder goes with it.
            for (int i = 0; i < doomed.size(); i++) {
                for (JSONObject item : metadata.values()) {
                    if (parentOf(item).equals(doomed.get(i))) doomed.add(item.getString("id"));
                }
            }
            for (String gone : doomed) {
                metadata.remove(gone);
                Files.deleteIfExists(new File(metaDir, gone + ".json").toPath());
                Files.deleteIfExists(new File(filesDir, gone).toPath());
            }
        }
        send(exchange, 204, null, null);
    }

    private JSONObject find(String id) {
        synchronized (metadata) {
            return metadata.get(id);
        }
    }

    private JSONObject describe(JSONObject item) {
        JSONObject out = new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                .put("mimeType", item.getString("mimeType"));
        // Drive reports size (as a string) for files with content only.
        if (!FOLDER_MIME.equals(item.getString("mimeType"))) {
            out.put("size", Long.toString(new File(filesDir, item.getString("id")).length()));
        }
        return out;
    }

    private static String parentOf(JSONObject item) {
        return item.getJSONArray("parents").getString(0);
    }

    private void writeContent(String id, byte[] content) throws IOException {
        File temporary = new File(filesDir, id + ".tmp");
        Files.write(temporary.toPath(), content);
        Files.move(temporary.toPath(), new File(filesDir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void storeMetadata(JSONObject item) throws IOException {
        metadata.put(item.getString("id"), item);
        Files.write(new File(metaDir, item.getString("id") + ".json").toPath(), item.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The query terms the app sends, joined by "and": "'ID' in parents", name='..', mimeType='..'
     * (or !=), trashed=false. String literals escape ' and \ with a backslash.
     */
    static Predicate<JSONObject> parseFilter(String q) {
        Predicate<JSONObject> filter = item -> true;
        QueryReader reader = new QueryReader(q);
        while (reader.skipSpaces()) {
            Predicate<JSONObject> term;
            if (reader.peek() == '\'') {
                String parent = reader.literal();
                reader.expectWord("in");
                reader.expectWord("parents");
                term = item -> parentOf(item).equals(parent);
            } else {
                String field = reader.word();
                boolean negated = reader.operator();
                Predicate<JSONObject> match;
                if (field.equals("trashed")) {
                    boolean wanted = Boolean.parseBoolean(reader.word());
                    match = item -> item.optBoolean("trashed", false) == wanted;
                } else if (field.equals("name") || field.equals("mimeType")) {
                    String value = reader.literal();
                    match = item -> item.getString(field).equals(value);
                } else {
                    throw new IllegalArgumentException("unsupported query term: " + field);
                }
                term = negated ? match.negate() : match;
            }
            filter = filter.and(term);
            if (reader.skipSpaces()) reader.expectWord("and");
        }
        return filter;
    }

    private static final class QueryReader {
        private final String text;
        private int at;

        QueryReader(String text) {
            this.text = text;
        }

        boolean skipSpaces() {
            while (at < text.length() && text.charAt(at) == ' ') at++;
            return at < text.length();
        }

        char peek() {
            return text.charAt(at);
        }

        String word() {
            skipSpaces();
            int start = at;
            while (at < text.length() && Character.isLetterOrDigit(text.charAt(at))) at++;
            if (start == at) throw new IllegalArgumentException("query term expected at " + start + ": " + text);
            return text.substring(start, at);
        }

        void expectWord(String expected) {
            String found = word();
            if (!found.equals(expected)) throw new IllegalArgumentException("'" + expected + "' expected, found '" + found + "'");
        }

        /** '=' or '!='; true for '!='. */
        boolean operator() {
            skipSpaces();
            if (text.startsWith("!=", at)) {
                at += 2;
                return true;
            }
            if (text.startsWith("=", at)) {
                at++;
                return false;
            }
            throw new IllegalArgumentException("operator expected at " + at + ": " + text);
        }

        String literal() {
            skipSpaces();
            if (at >= text.length() || text.charAt(at) != '\'') throw new IllegalArgumentException("string expected at " + at + ": " + text);
            StringBuilder out = new StringBuilder();
            for (at++; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '\\' && at + 1 < text.length()) {
                    out.append(text.charAt(++at));
                } else if (c == '\'') {
                    at++;
                    return out.toString();
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string: " + text);
        }
    }

    static List<byte[]> multipartParts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" after the delimiter closes the body.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) throw new IllegalArgumentException("multipart part without headers");
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            parts.add(content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static byte[] readBody(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        // Drive's error objects also carry an errors array and a status; these have code and
        // message only.
        sendJson(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
