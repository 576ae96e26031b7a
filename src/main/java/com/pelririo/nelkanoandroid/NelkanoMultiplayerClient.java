/*
 * Wraps the service's JSON HTTP API: friends and profile calls, game session connect and end, and
 * the signaling send and poll used by the signaling adapter. Every call goes through request,
 * which adds the bearer token and parses the reply as a JSON object. Non-2xx replies become an
 * IOException carrying the server's message. All instances share one OkHttp client with 8-second
 * timeouts and a DNS filter that prefers IPv4 for the service's hosts.
 */
package com.pelririo.nelkanoandroid;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class NelkanoMultiplayerClient {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * Being static, the client and its connection pool are shared by every instance, and each DNS
   * lookup passes through the IPv4 preference filter below.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .dns(host -> preferWorkingNelkanoAddresses(host, Dns.SYSTEM.lookup(host)))
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(8, TimeUnit.SECONDS)
      .writeTimeout(8, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build();
  private final String baseUrl;
  private final String token;
  private final String deviceId;

  NelkanoMultiplayerClient(String baseUrl, String token, String deviceId) {
    // A null or empty base URL falls back to the default host. Trailing slashes are trimmed so
    // paths beginning with "/" join without a double slash.
    this.baseUrl = trimTrailingSlash(baseUrl == null || baseUrl.isEmpty() ? "https://service.example" : baseUrl);
    this.token = token == null ? "" : token;
    // A null device id becomes "android"; an empty one stays empty.
    this.deviceId = deviceId == null ? "android" : deviceId;
  }

  JSONObject friends() throws Exception {
    return request("GET", "/api/nelkano/friends", null);
  }

  JSONObject profile() throws Exception {
    return request("GET", "/api/nelkano/profile", null);
  }

  JSONObject updateProfile(JSONObject payload) throws Exception {
    return request("POST", "/api/nelkano/profile", payload);
  }

  JSONObject searchFriends(String query) throws Exception {
    return request("GET", "/api/nelkano/friends/search?q=" + urlEncode(query), null);
  }

  /**
   * The same uid is sent under three keys, so whichever endpoint path is given can read the key it
   * expects.
   */
  JSONObject friendAction(String path, int uid) throws Exception {
    JSONObject payload = new JSONObject();
    payload.put("id", uid);
    payload.put("uid", uid);
    payload.put("friendshipId", uid);
    return request("POST", path, payload);
  }

  JSONObject connectGameSession(int friendUid, String role, String system, String mode, String romHash) throws Exception {
    JSONObject body = new JSONObject();
    JSONObject device = new JSONObject();
    device.put("id", deviceId);
    device.put("platform", "android");
    device.put("name", Build.MODEL == null ? "Android" : Build.MODEL);
    body.put("device", device);
    body.put("friendUid", friendUid);
    body.put("role", role);
    body.put("system", system);
    body.put("mode", mode);
    body.put("romHash", romHash == null ? "" : romHash);
    return request("POST", "/api/nelkano/game/session/connect", body);
  }

  JSONObject closeGameSession(String sessionId) throws Exception {
    JSONObject body = new JSONObject();
    body.put("sessionId", sessionId == null ? "" : sessionId);
    return request("POST", "/api/nelkano/game/session/end", body);
  }

  JSONObject sendSignal(String sessionId, String target, String type, JSONObject payload) throws Exception {
    JSONObject body = new JSONObject();
    body.put("sessionId", sessionId);
    body.put("target", target);
    body.put("type", type);
    body.put("payload", payload == null ? new JSONObject() : payload);
    return request("POST", "/api/nelkano/game/signaling/event", body);
  }

  /**
   * since is appended as a plain number, while the session id and target are URL-encoded.
   */
  JSONObject pollSignals(String sessionId, String target, long since) throws Exception {
    return request("GET", "/api/nelkano/game/signaling/events?sessionId=" +
        urlEncode(sessionId) + "&target=" + urlEncode(target) + "&since=" + since, null);
  }

  private JSONObject request(String method, String path, JSONObject payload) throws Exception {
    try {
      return requestOnce(method, path, payload);
    } catch (IOException firstFailure) {
      // Only GET is retried, once after 250ms, so POST actions are not sent twice. Failures that
      // are not IOException, such as a JSON parse error, are never retried.
      if (!"GET".equalsIgnoreCase(method)) throw firstFailure;
      try { Thread.sleep(250); } catch (InterruptedException interrupted) {
        // Restores the interrupt flag and rethrows the first failure instead of retrying.
        Thread.currentThread().interrupt(); throw firstFailure;
      }
      return requestOnce(method, path, payload);
    }
  }

  private JSONObject requestOnce(String method, String path, JSONObject payload) throws Exception {
    Request.Builder request = new Request.Builder()
        .url(baseUrl + path)
        .header("Authorization", "Bearer " + token)
        .header("Accept", "application/json");
    if (payload == null) request.method(method, null);
    else request.method(method, RequestBody.create(payload.toString(), JSON));
    try (Response response = HTTP.newCall(request.build()).execute()) {
      ResponseBody body = response.body();
      String text = body == null ? "" : body.string();
      // An empty body parses as {}. A non-JSON body throws JSONException, which is not an
      // IOException and so skips the GET retry.
      JSONObject root = new JSONObject(text.isEmpty() ? "{}" : text);
      // The error text prefers the server's "message" field; e.g. a 404 with an empty body gives
      // "HTTP 404".
      if (!response.isSuccessful()) throw new IOException(root.optString("message", "HTTP " + response.code()));
      return root;
    }
  }

  /**
   * For the service's own hosts, keeps only IPv4 addresses when any were
   * resolved; other hosts keep the system resolver's answer.
   */
  static List<InetAddress> preferWorkingNelkanoAddresses(String host, List<InetAddress> addresses) {
    // Null or empty lookup results pass through unchanged.
    if (addresses == null || addresses.isEmpty()) return addresses;
    String normalized = host == null ? "" : host.toLowerCase(Locale.ROOT);
    // Matches the exact host or any subdomain of it, ignoring case.
    if (!"service.example".equals(normalized) && !normalized.endsWith(".service.example")) return addresses;
    List<InetAddress> preferred = new ArrayList<>();
    for (InetAddress address : addresses)
      if (address instanceof Inet4Address) preferred.add(address);
    // When only IPv6 addresses resolved, the original list is kept so the host can still be
    // reached.
    return preferred.isEmpty() ? addresses : preferred;
  }

  /**
   * Reads the stream to its end in 4KB chunks and decodes it as UTF-8; the stream is not closed
   * here.
   */
  static String readFully(InputStream input) throws IOException {
    if (input == null) return "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
    return out.toString(StandardCharsets.UTF_8.name());
  }

  private static String trimTrailingSlash(String value) {
    while (value.endsWith("/") && value.length() > 1) value = value.substring(0, value.length() - 1);
    return value;
  }

  /**
   * Null is encoded as an empty string; spaces become "+" under URLEncoder's form encoding.
   */
  private static String urlEncode(String value) throws IOException {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
  }

  /**
   * Clears destination first, then keeps only friends with a positive uid or friendship id; a null
   * source leaves the list empty.
   */
  static void copyArray(JSONArray source, List<NelkanoFriend> destination) {
    destination.clear();
    if (source == null) return;
    for (int i = 0; i < source.length(); i++) {
      NelkanoFriend friend = NelkanoFriend.fromJson(source.optJSONObject(i));
      if (friend.uid > 0 || friend.friendshipId > 0) destination.add(friend);
    }
  }
}
