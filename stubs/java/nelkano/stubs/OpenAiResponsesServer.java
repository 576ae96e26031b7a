// Stand-in for the OpenAI Responses endpoint (api.openai.com); see the class comment.
package nelkano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the OpenAI Responses endpoint (POST /v1/responses), for the translation provider.
 * It listens on HTTPS port 443 of the address api.openai.com resolves to (stubs/hosts maps it to
 * a loopback address through -Djdk.net.hosts.file) with the stand-ins' key (StubHttpsServer).
 * Accounts are API keys with a number of requests of credit: an unknown key gets 401, a key
 * without credit 429 insufficient_quota. A request's "input" is the provider's JSON of texts; the
 * "translate" phase changes each text in a plain, deterministic way (ASCII letters swap case
 * outside {{...}} and <...> tokens), review and repair phases return the draft they were given.
 * The answer is a completed response whose output_text is the {"translations":[...]} JSON the
 * request's schema asks for.
 */
public final class OpenAiResponsesServer implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, AtomicInteger> credit = new ConcurrentHashMap<>();
    private final AtomicInteger responses = new AtomicInteger();

    public OpenAiResponsesServer() throws IOException {
        server = StubHttpsServer.start(InetAddress.getByName("api.openai.com").getHostAddress(), 443, this::handle);
    }

    /** Opens an account for apiKey with credit for that many requests. */
    public void account(String apiKey, int requests) { credit.put(apiKey, new AtomicInteger(requests)); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/v1/responses")) { answer(exchange, 404, error("Not found", "invalid_request_error", null)); return; }
            if (!exchange.getRequestMethod().equals("POST")) { answer(exchange, 405, error("Method not allowed", "invalid_request_error", null)); return; }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            AtomicInteger left = auth != null && auth.startsWith("Bearer ") ? credit.get(auth.substring(7)) : null;
            if (left == null) { answer(exchange, 401, error("Incorrect API key provided.", "invalid_request_error", "invalid_api_key")); return; }
            if (left.getAndDecrement() <= 0) {
                answer(exchange, 429, error("You exceeded your current quota, please check your plan and billing details.", "insufficient_quota", "insufficient_quota"));
                return;
            }
            JSONObject reply;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!"json_schema".equals(request.getJSONObject("text").getJSONObject("format").getString("type"))) throw new JSONException("format");
                JSONObject input = new JSONObject(request.getString("input"));
                boolean translate = input.getString("phase").equals("translate");
                JSONArray texts = input.getJSONArray("texts"), translations = new JSONArray();
                for (int i = 0; i < texts.length(); i++) {
                    JSONObject text = texts.getJSONObject(i);
                    String value = translate || !text.has("draft") ? swapCase(text.getString("text")) : text.getString("draft");
                    translations.put(new JSONObject().put("id", text.getInt("id")).put("translation", value));
                }
                String output = new JSONObject().put("translations", translations).toString();
                reply = new JSONObject().put("id", "resp_" + responses.incrementAndGet()).put("object", "response")
                        .put("status", "completed").put("model", request.getString("model"))
                        .put("output", new JSONArray().put(new JSONObject().put("type", "message").put("role", "assistant")
                                .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", output)))));
            } catch (JSONException bad) {
                answer(exchange, 400, error("Invalid request body.", "invalid_request_error", null));
                return;
            }
            answer(exchange, 200, reply);
        }
    }

    static String swapCase(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("{{", i) || c == '<') depth++;
            if (depth == 0 && c >= 'a' && c <= 'z') c -= 32;
            else if (depth == 0 && c >= 'A' && c <= 'Z') c += 32;
            out.append(c);
            if ((c == '}' && i > 0 && text.charAt(i - 1) == '}') || c == '>') depth = Math.max(0, depth - 1);
        }
        return out.toString();
    }

    private static JSONObject error(String message, String type, String code) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)
                .put("param", JSONObject.NULL).put("code", code == null ? JSONObject.NULL : code));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { server.stop(0); }
}
