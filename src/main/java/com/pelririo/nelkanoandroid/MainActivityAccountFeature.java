/*
 * Keeps per-ROM play activity tied to a remote account. Play sessions are queued as a JSON array
 * in preferences. A background thread sends them with a library snapshot to the sync endpoint and
 * removes the ones the server accepts. Server stats are merged with local play times into
 * nelkanoItemPlayMillis, which accountPlayMillis combines with still-queued durations and the
 * running session. Item IDs are SHA-256 hashes of an account key, the ROM type and a ROM identity;
 * file hashes are cached in memory and in preferences. Streaming sessions use the same
 * bearer-authenticated POST pattern, and a 401-like failure clears the stored session.
 */
package com.pelririo.nelkanoandroid;

import android.os.Build;
import android.util.Log;

import com.pelririo.nelkanoandroid.streaming.StreamingSessionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the account, activity-sync and streaming-publish operations on top of the auth layer,
 * using the library, libraryLock, romHashCache and account fields it inherits.
 */
abstract class MainActivityAccountFeature extends MainActivityAccountAuthFeature {
  /**
   * Queued play duration per item ID, reused while rendering; null means recompute from the queue,
   * and saveActivityEvents resets it to null so a changed queue is never served stale.
   */
  private Map<String, Long> accountPlayMillisRenderTotals;

  // Guards read-modify-write of the stored activity event queue.
  private final Object activityEventsLock = new Object();

  @Override
  void clearLocalAccountMetadata() {
    // Resets play time and favorite state for every library entry under libraryLock, then saves
    // outside the lock only if some entry actually changed.
    boolean changed = false;
    synchronized (libraryLock) {
      for (RomEntry entry : library) {
        // Either the derived favorite check or the raw favorite field is enough to trigger the
        // reset, so both are cleared together.
        if (entry.playMillis != 0 || isFavoriteEntry(entry) || entry.favorite) {
          entry.playMillis = 0L;
          setFavoriteEntry(entry, false);
          changed = true;
        }
      }
    }
    if (changed) {
      saveLibrary();
    }
  }

  @Override
  void restoreLastOpenedMarker() {
    // Restores a lastPlayedAt stamp for the last opened ROM path; only the first matching entry is
    // touched, and only if it has no timestamp yet, so an existing time is never overwritten.
    String lastPath = getPreferences(MODE_PRIVATE).getString("nelkano-last-rom-path", "");
    if (lastPath == null || lastPath.isEmpty()) {
      return;
    }
    boolean changed = false;
    synchronized (libraryLock) {
      for (RomEntry entry : library) {
        if (lastPath.equals(entry.path) && entry.lastPlayedAt == 0L) {
          entry.lastPlayedAt = System.currentTimeMillis();
          changed = true;
          break;
        }
      }
    }
    if (changed) {
      saveLibrary();
    }
  }

  @Override
  void enqueueActivityEvent(RomEntry entry, long startedAt, long endedAt, long durationMs) {
    String itemId = activityItemId(entry);
    // An empty item ID would be discarded later by loadActivityEvents anyway, so nothing is
    // queued.
    if (itemId.isEmpty()) {
      return;
    }
    String deviceId = androidDeviceId();
    // Example: device "android-ab12", startedAt 1000 and an item ID starting "9f3c…" give
    // "android-ab12-1000-" plus the first 16 characters of the item ID; the same device, start
    // time and item always rebuild the same event ID.
    String eventId = deviceId + "-" + startedAt + "-" + itemId.substring(0, Math.min(16, itemId.length()));
    // Holding the lock makes load, append and save one step, so a concurrent sync that removes
    // accepted events cannot overwrite this addition.
    synchronized (activityEventsLock) {
      List<ActivityEvent> events = loadActivityEvents();
      events.add(new ActivityEvent(eventId, itemId, startedAt, endedAt, durationMs));
      saveActivityEvents(events);
    }
  }

  @Override
  void saveActivityEvents(List<ActivityEvent> events) {
    // Entries that fail to serialize are skipped rather than aborting the whole write; the rest
    // are still stored.
    JSONArray array = new JSONArray();
    for (ActivityEvent event : events) {
      JSONObject object = new JSONObject();
      try {
        object.put("id", event.id);
        object.put("itemId", event.itemId);
        object.put("startedAt", event.startedAt);
        object.put("endedAt", event.endedAt);
        object.put("durationMs", event.durationMs);
        array.put(object);
      } catch (Exception ignored) {
        continue;
      }
    }
    // Invalidates the render cache so the next accountPlayMillis call rebuilds totals from the new
    // queue.
    accountPlayMillisRenderTotals = null;
    getPreferences(MODE_PRIVATE).edit().putString("nelkano-activity-events", array.toString()).apply();
  }

  @Override
  void syncNelkanoActivity(boolean silent) {
    if (!hasNelkanoAccount()) {
      return;
    }
    // Runs two independent stages off the UI thread: a stats fetch whose failure is ignored, then
    // the event sync whose failure goes to handleNelkanoSyncFailure.
    new Thread(() -> {
      try {
        JSONObject account = fetchNelkanoActivity();
        applyNelkanoActivityStats(account);
      } catch (Exception ignored) {
      }
      try {
        List<ActivityEvent> sentEvents = loadActivityEvents();
        // Works on a copy taken outside the lock, so events enqueued while the request is in
        // flight are not part of this send.
        List<ActivityEvent> syncEvents = new ArrayList<>(sentEvents);
        syncEvents.addAll(baselineActivityEvents());
        Log.d("NelkanoAndroid", "activity sync events=" + syncEvents.size() + " items=" + activityItemSnapshots().size());
        JSONObject response = postNelkanoActivitySync(syncEvents);
        applyNelkanoActivityStats(response);
        JSONArray accepted = response.optJSONArray("accepted_sessions");
        Set<String> acceptedIds = new HashSet<>();
        if (accepted != null) {
          for (int index = 0; index < accepted.length(); index++) {
            acceptedIds.add(accepted.optString(index, ""));
          }
        }
        // Drop only the queued events the server confirmed.
        if (!acceptedIds.isEmpty()) {
          synchronized (activityEventsLock) {
            List<ActivityEvent> remaining = new ArrayList<>();
            // Reloads the queue inside the lock instead of reusing sentEvents, so events added
            // during the request survive and only IDs the server accepted are removed.
            for (ActivityEvent event : loadActivityEvents()) {
              if (!acceptedIds.contains(event.id)) {
                remaining.add(event);
              }
            }
            saveActivityEvents(remaining);
          }
        }
      } catch (Exception e) {
        handleNelkanoSyncFailure(e, silent);
      }
    }).start();
  }

  @Override
  void handleNelkanoSyncFailure(Exception e, boolean silent) {
    // Expiry is detected from the exception text, which for a failed request is the server
    // "message" or "HTTP <code>"; both English and Spanish phrases are matched case-insensitively.
    String message = e == null || e.getMessage() == null ? "" : e.getMessage();
    boolean expired = message.contains("401") || message.toLowerCase(Locale.ROOT).contains("unauthorized") || message.toLowerCase(Locale.ROOT).contains("no autorizado");
    if (expired) {
      // Clearing the token makes hasNelkanoAccount false, so later syncs, publishes and
      // accountPlayMillis calls stop until a new login; the stats fields are set to -1 and
      // persisted.
      nelkanoToken = "";
      nelkanoAccountName = "";
      nelkanoAccountEmail = "";
      nelkanoAccountError = tr("Session expired. Log in again.", "Sesion caducada. Inicia sesion otra vez.");
      nelkanoActivityRecent = -1;
      nelkanoActivityTotalPlayMs = -1L;
      nelkanoActivityPlatforms = -1;
      saveNelkanoAccountPreferences();
      // UI work runs on the main thread; only the visible page is refreshed before the login
      // screen check.
      runOnUiThread(() -> {
        if (currentPage == UiPage.HOME) {
          refreshHomeStatsRow();
        }
        if (currentPage == UiPage.SETTINGS) {
          refreshSettingsData();
        }
        ensureStartupLoginScreen();
        if (!silent) {
          runOnUiThread(() -> showStatus(tr("Could not sync Nelkano activity: ", "No se pudo sincronizar la actividad Nelkano: ") + e.getMessage()));
        }
      });
      return;
    }
    // Any other failure keeps the token and only records a connection error text.
    nelkanoAccountError = tr("Could not sync. Check connection.", "No se pudo sincronizar. Revisa la conexion.");
    final String finalMessage = message;
    runOnUiThread(() -> {
      if (currentPage == UiPage.HOME) {
        refreshHomeStatsRow();
      }
      if (currentPage == UiPage.SETTINGS) {
        refreshSettingsData();
      }
      if (!silent) {
        showStatus(tr("Could not sync Nelkano activity: ", "No se pudo sincronizar la actividad Nelkano: ") + finalMessage);
      }
    });
  }

  @Override
  void applyNelkanoActivityStats(JSONObject account) {
    // Expects the shape {activity:{stats, items, recent, favorites}}; without stats nothing
    // changes, not even the error text.
    JSONObject activity = account == null ? null : account.optJSONObject("activity");
    JSONObject stats = activity == null ? null : activity.optJSONObject("stats");
    if (stats == null) {
      return;
    }
    nelkanoActivityRecent = stats.optInt("recent", 0);
    nelkanoActivityTotalPlayMs = stats.optLong("totalPlayMs", 0L);
    nelkanoActivityPlatforms = stats.optInt("platforms", 0);
    Map<String, Long> itemPlayTimes = new HashMap<>();
    // The same map receives all three arrays, so for a repeated ID the value from favorites wins
    // over recent, which wins over items.
    collectActivityItemTimes(activity.optJSONArray("items"), itemPlayTimes);
    collectActivityItemTimes(activity.optJSONArray("recent"), itemPlayTimes);
    collectActivityItemTimes(activity.optJSONArray("favorites"), itemPlayTimes);
    addLocalActivityAliases(itemPlayTimes);
    // The shared map is replaced in one locked step, so accountPlayMillis never reads a
    // half-filled map.
    synchronized (nelkanoItemPlayMillis) {
      nelkanoItemPlayMillis.clear();
      nelkanoItemPlayMillis.putAll(itemPlayTimes);
    }
    nelkanoAccountError = "";
    // Refreshes at most one page, chosen by the current page.
    runOnUiThread(() -> {
      if (currentPage == UiPage.HOME) {
        refreshHomeStatsRow();
      } else if (currentPage == UiPage.LIBRARY) {
        refreshLibraryResults();
      } else if (currentPage == UiPage.SAVES) {
        showSaves();
      } else if (currentPage == UiPage.SETTINGS) {
        refreshSettingsData();
      }
    });
  }

  @Override
  void collectActivityItemTimes(JSONArray items, Map<String, Long> out) {
    // Null arrays and non-object elements are skipped; entries without an ID are ignored and
    // negative play times are clamped to 0.
    if (items == null) {
      return;
    }
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) {
        continue;
      }
      String itemId = item.optString("id", "");
      if (!itemId.isEmpty()) {
        out.put(itemId, Math.max(0L, item.optLong("playMillis", 0L)));
      }
    }
  }

  @Override
  void addLocalActivityAliases(Map<String, Long> itemPlayTimes) {
    // Copies the library under the lock so ID computation, which may read whole ROM files to hash
    // them, runs without holding libraryLock.
    List<RomEntry> entries;
    synchronized (libraryLock) {
      entries = new ArrayList<>(library);
    }
    for (RomEntry entry : entries) {
      String canonicalId = activityItemId(entry);
      String legacyId = legacyAndroidActivityItemId(entry);
      // Each value in the map came from Math.max, so get never returns null once containsKey is
      // true.
      long remote = itemPlayTimes.containsKey(canonicalId) ? itemPlayTimes.get(canonicalId) : 0L;
      long legacyRemote = itemPlayTimes.containsKey(legacyId) ? itemPlayTimes.get(legacyId) : 0L;
      long local = Math.max(0L, entry.playMillis);
      // Example: canonical 5000 ms, legacy 8000 ms and local 3000 ms store 8000 under the
      // canonical ID; play time recorded under the old ID is carried to the new one and never
      // lowered.
      long best = Math.max(Math.max(remote, legacyRemote), local);
      if (best > 0L) {
        itemPlayTimes.put(canonicalId, best);
      }
    }
  }

  @Override
  boolean hasNelkanoSession() {
    return hasNelkanoAccount();
  }

  @Override
  boolean hasNelkanoAccount() {
    // A session exists exactly when the sanitized token is non-empty.
    return !sanitizeNelkanoToken(nelkanoToken).isEmpty();
  }

  @Override
  void beginAccountPlayMillisRenderCache() {
    // Computes the queued totals once before a render pass so per-entry calls reuse them; with no
    // session the cache stays null.
    accountPlayMillisRenderTotals = hasNelkanoSession()
        ? LibraryPerformanceSupport.activityDurationTotals(loadActivityEvents())
        : null;
  }

  @Override
  long accountPlayMillis(RomEntry entry) {
    // Returns -1 when there is no session, unlike the 0 or more returned otherwise.
    if (!hasNelkanoSession() || entry == null) {
      return -1L;
    }
    String itemId = cachedActivityItemId(entry);
    // An empty ID here means the ROM hash is not cached yet; the method then falls back to local
    // play time plus the running session instead of hashing the file.
    if (itemId.isEmpty()) {
      long activeMillis = activeEntry == entry && running && activePlayStartedAt > 0L
          ? Math.max(0L, System.currentTimeMillis() - activePlayStartedAt)
          : 0L;
      return Math.max(0L, entry.playMillis) + activeMillis;
    }
    long accountMillis;
    synchronized (nelkanoItemPlayMillis) {
      Long remote = nelkanoItemPlayMillis.get(itemId);
      accountMillis = remote == null ? 0L : remote;
    }
    // The field is read once into a local and filled lazily if a save cleared it.
    Map<String, Long> queuedTotals = accountPlayMillisRenderTotals;
    if (queuedTotals == null) {
      queuedTotals = LibraryPerformanceSupport.activityDurationTotals(loadActivityEvents());
      accountPlayMillisRenderTotals = queuedTotals;
    }
    Long queuedMillis = queuedTotals.get(itemId);
    if (queuedMillis != null) {
      accountMillis += Math.max(0L, queuedMillis);
    }
    long activeMillis = activeEntry == entry && running && activePlayStartedAt > 0L
        ? Math.max(0L, System.currentTimeMillis() - activePlayStartedAt)
        : 0L;
    // Example: remote 60000, queued 5000, running 2000 and local 50000 give 67000; the local
    // playMillis acts as a floor.
    return Math.max(entry.playMillis, accountMillis + activeMillis);
  }

  @Override
  JSONObject postNelkanoActivitySync(List<ActivityEvent> events) throws Exception {
    // Builds {device, items, sessions}: one item per library entry with its canonical ID and the
    // legacy ID as an alias when they differ, plus one session per event.
    JSONObject body = new JSONObject();
    JSONObject device = new JSONObject();
    device.put("id", androidDeviceId());
    device.put("platform", "android");
    device.put("name", Build.MODEL == null ? "Android" : Build.MODEL);
    body.put("device", device);
    JSONArray items = new JSONArray();
    for (ActivityItemSnapshot snapshot : activityItemSnapshots()) {
      JSONObject item = new JSONObject();
      item.put("id", activityItemId(snapshot.entry));
      item.put("system", snapshot.system);
      item.put("displayName", snapshot.displayName);
      // Favorite and playMillis are sent as fixed false and 0, so play time reaches the server
      // only through the sessions array.
      item.put("favorite", false);
      item.put("addedAt", snapshot.addedAt);
      item.put("lastPlayedAt", snapshot.lastPlayedAt);
      item.put("playMillis", 0L);
      item.put("saveCount", saveCountForActivity(snapshot.entry));
      String legacyId = legacyAndroidActivityItemId(snapshot.entry);
      if (!legacyId.equals(activityItemId(snapshot.entry))) {
        JSONArray aliases = new JSONArray();
        aliases.put(legacyId);
        item.put("aliases", aliases);
      }
      items.put(item);
    }
    body.put("items", items);
    JSONArray sessions = new JSONArray();
    for (ActivityEvent event : events) {
      JSONObject session = new JSONObject();
      session.put("id", event.id);
      session.put("itemId", event.itemId);
      session.put("startedAt", event.startedAt);
      session.put("endedAt", event.endedAt);
      session.put("durationMs", event.durationMs);
      sessions.put(session);
    }
    body.put("sessions", sessions);

    String api = normalizeNelkanoApiBase(nelkanoApiBase);
    HttpURLConnection http = (HttpURLConnection) new URL(api + "/api/nelkano/activity/sync").openConnection();
    http.setRequestMethod("POST");
    http.setConnectTimeout(12000);
    http.setReadTimeout(12000);
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", "application/json");
    http.setRequestProperty("Authorization", "Bearer " + nelkanoToken);
    try (OutputStream out = http.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // The body is read from the input stream on 2xx and from the error stream otherwise; an empty
    // body parses as {}, and a non-2xx status throws with the server message or "HTTP <code>",
    // which handleNelkanoSyncFailure inspects.
    String response = readFully(http.getResponseCode() >= 200 && http.getResponseCode() < 300 ? http.getInputStream() : http.getErrorStream());
    JSONObject data = new JSONObject(response == null || response.isEmpty() ? "{}" : response);
    if (http.getResponseCode() < 200 || http.getResponseCode() >= 300) {
      throw new IOException(data.optString("message", "HTTP " + http.getResponseCode()));
    }
    return data;
  }

  @Override
  JSONObject fetchNelkanoActivity() throws Exception {
    // GET counterpart of the sync call with shorter 6-second timeouts and the same status and
    // error handling.
    String api = normalizeNelkanoApiBase(nelkanoApiBase);
    HttpURLConnection http = (HttpURLConnection) new URL(api + "/api/nelkano/activity").openConnection();
    http.setRequestMethod("GET");
    http.setConnectTimeout(6000);
    http.setReadTimeout(6000);
    http.setRequestProperty("Authorization", "Bearer " + nelkanoToken);
    String response = readFully(http.getResponseCode() >= 200 && http.getResponseCode() < 300 ? http.getInputStream() : http.getErrorStream());
    JSONObject data = new JSONObject(response == null || response.isEmpty() ? "{}" : response);
    if (http.getResponseCode() < 200 || http.getResponseCode() >= 300) {
      throw new IOException(data.optString("message", "HTTP " + http.getResponseCode()));
    }
    return data;
  }

  @Override
  void publishNelkanoStreamingSession(StreamingSessionDescriptor descriptor) {
    // Skips when there is no session ID or account, or when this ID is already published or being
    // published, so repeated calls start at most one request per ID.
    if (descriptor == null || descriptor.sessionId == null || descriptor.sessionId.isEmpty() || !hasNelkanoAccount()) {
      return;
    }
    String sessionId = descriptor.sessionId;
    if (sessionId.equals(publishedStreamingSessionId) || sessionId.equals(publishingStreamingSessionId)) {
      return;
    }
    publishingStreamingSessionId = sessionId;
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        JSONObject device = new JSONObject();
        device.put("id", androidDeviceId());
        device.put("platform", "android");
        device.put("name", Build.MODEL == null ? "Android" : Build.MODEL);
        body.put("device", device);
        JSONObject session = new JSONObject();
        session.put("sessionId", descriptor.sessionId);
        session.put("pin", descriptor.pin == null ? "" : descriptor.pin);
        session.put("joinUri", descriptor.joinUri == null ? "" : descriptor.joinUri);
        session.put("signalingUrl", resolveStreamingSignalingUrl());
        body.put("session", session);
        postNelkanoStreamingJson("/api/nelkano/stream/session", body);
        // The published ID is recorded only after the POST succeeds, so a failed publish can be
        // retried with the same ID.
        publishedStreamingSessionId = sessionId;
        runOnUiThread(() -> showStatus(tr("Streaming published. Open gamehub.example Streaming.", "Streaming publicado. Abre Streaming en gamehub.example.")));
      } catch (Exception e) {
        final String message = e.getMessage() == null ? "" : e.getMessage();
        runOnUiThread(() -> showStatus(tr("Could not publish streaming session: ", "No se pudo publicar la sesion de streaming: ") + message));
      } finally {
        // The in-flight marker is cleared only if it still names this session, since closing or a
        // newer publish may already have replaced it.
        if (sessionId.equals(publishingStreamingSessionId)) {
          publishingStreamingSessionId = "";
        }
      }
    }).start();
  }

  @Override
  void closeNelkanoStreamingSession() {
    // Falls back to the coordinator's current descriptor when nothing was published, so a session
    // still being published can also be ended.
    String sessionId = publishedStreamingSessionId;
    if ((sessionId == null || sessionId.isEmpty()) && streamingCoordinator != null && streamingCoordinator.descriptor() != null) {
      sessionId = streamingCoordinator.descriptor().sessionId;
    }
    if (sessionId == null || sessionId.isEmpty() || !hasNelkanoAccount()) {
      return;
    }
    // Both markers are cleared before the request, so a later publish of the same ID is not
    // blocked; a failure of the end call is ignored.
    publishedStreamingSessionId = "";
    publishingStreamingSessionId = "";
    final String endedSessionId = sessionId;
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("sessionId", endedSessionId);
        postNelkanoStreamingJson("/api/nelkano/stream/session/end", body);
      } catch (Exception ignored) {
      }
    }).start();
  }

  @Override
  JSONObject postNelkanoStreamingJson(String path, JSONObject body) throws Exception {
    // Shared POST helper for the streaming endpoints with 8-second timeouts and the same status
    // handling as the sync call.
    String api = normalizeNelkanoApiBase(nelkanoApiBase);
    HttpURLConnection http = (HttpURLConnection) new URL(api + path).openConnection();
    http.setRequestMethod("POST");
    http.setConnectTimeout(8000);
    http.setReadTimeout(8000);
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", "application/json");
    http.setRequestProperty("Authorization", "Bearer " + nelkanoToken);
    try (OutputStream out = http.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    String response = readFully(http.getResponseCode() >= 200 && http.getResponseCode() < 300 ? http.getInputStream() : http.getErrorStream());
    JSONObject data = new JSONObject(response == null || response.isEmpty() ? "{}" : response);
    if (http.getResponseCode() < 200 || http.getResponseCode() >= 300) {
      throw new IOException(data.optString("message", "HTTP " + http.getResponseCode()));
    }
    return data;
  }

  @Override
  String androidDeviceId() {
    // The ID is generated once as "android-" plus the UUID without dashes, persisted and returned
    // unchanged afterwards.
    String id = getPreferences(MODE_PRIVATE).getString("nelkano-device-id", "");
    if (id != null && !id.isEmpty()) {
      return id;
    }
    id = "android-" + UUID.randomUUID().toString().replace("-", "");
    getPreferences(MODE_PRIVATE).edit().putString("nelkano-device-id", id).apply();
    return id;
  }

  @Override
  String activityItemId(RomEntry entry) {
    if (entry == null) {
      return "";
    }
    // The account key is the lowercased email, so case differences map to one key; without an
    // email the device ID is used, making IDs device-specific.
    String accountKey = nelkanoAccountEmail == null || nelkanoAccountEmail.isEmpty()
        ? androidDeviceId()
        : nelkanoAccountEmail.toLowerCase(Locale.ROOT);
    String romHash = sha256File(entry == null || entry.path == null || entry.path.isEmpty()
        ? null
        : new File(entry.path));
    // The file-content hash is preferred, so renaming or moving an unchanged ROM keeps its ID;
    // without a readable file safeRomIdentity is used instead.
    String romIdentity = romHash.isEmpty() ? safeRomIdentity(entry) : romHash;
    return sha256Text(accountKey + ":" + entry.type.name() + ":" + romIdentity);
  }

  // Like activityItemId, but never hashes the ROM; returns "" while the hash is not cached yet.
  String cachedActivityItemId(RomEntry entry) {
    if (entry == null) {
      return "";
    }
    String accountKey = nelkanoAccountEmail == null || nelkanoAccountEmail.isEmpty()
        ? androidDeviceId()
        : nelkanoAccountEmail.toLowerCase(Locale.ROOT);
    File romFile = entry == null || entry.path == null || entry.path.isEmpty()
        ? null
        : new File(entry.path);
    String romIdentity;
    // The key must match sha256File's path:length:modified key; a file changed since it was hashed
    // misses and returns "". Only the memory cache is checked, not preferences.
    if (romFile != null && romFile.isFile()) {
      String cacheKey = romFile.getAbsolutePath() + ":" + romFile.length() + ":" + romFile.lastModified();
      synchronized (romHashCache) {
        romIdentity = romHashCache.get(cacheKey);
      }
      if (romIdentity == null || romIdentity.isEmpty()) {
        return "";
      }
    } else {
      // Without a file this uses the same fallback as activityItemId, so both methods give the
      // same ID.
      romIdentity = safeRomIdentity(entry);
    }
    return romIdentity == null || romIdentity.isEmpty()
        ? ""
        : sha256Text(accountKey + ":" + entry.type.name() + ":" + romIdentity);
  }

  @Override
  String legacyAndroidActivityItemId(RomEntry entry) {
    if (entry == null) {
      return "";
    }
    String accountKey = nelkanoAccountEmail == null || nelkanoAccountEmail.isEmpty()
        ? androidDeviceId()
        : nelkanoAccountEmail.toLowerCase(Locale.ROOT);
    File file = entry == null || entry.path == null || entry.path.isEmpty() ? null : new File(entry.path);
    long size = file == null || !file.isFile() ? 0L : file.length();
    long modified = file == null || !file.isFile() ? 0L : file.lastModified();
    // Uses name, size and modification time instead of content, so renaming or touching the file
    // changes this ID; a missing file contributes 0 for both numbers.
    return sha256Text(accountKey + ":" + entry.type.name() + ":" + entry.name + ":" + size + ":" + modified);
  }

  @Override
  String sha256File(File file) {
    // Looks in three places in order: the memory map, then the "nelkano-rom-hashes" preferences,
    // then a full read in 8 KB chunks. Length and modification time in the key make an edited file
    // miss the cache.
    if (file == null || !file.isFile()) {
      return "";
    }
    String cacheKey = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
    synchronized (romHashCache) {
      String cached = romHashCache.get(cacheKey);
      if (cached != null) {
        return cached;
      }
    }
    String prefsKey = "rom-hash-v1:" + cacheKey;
    String persisted = getSharedPreferences("nelkano-rom-hashes", MODE_PRIVATE).getString(prefsKey, "");
    // A persisted hash is copied into memory so later cachedActivityItemId calls can find it
    // without reading the file.
    if (persisted != null && !persisted.isEmpty()) {
      synchronized (romHashCache) {
        romHashCache.put(cacheKey, persisted);
      }
      return persisted;
    }
    try (InputStream input = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      String result = LibraryTextEncoding.hex(digest.digest());
      synchronized (romHashCache) {
        romHashCache.put(cacheKey, result);
      }
      getSharedPreferences("nelkano-rom-hashes", MODE_PRIVATE).edit().putString(prefsKey, result).apply();
      return result;
    } catch (Exception ignored) {
      // On a read failure nothing is cached, so the next call tries again.
      return "";
    }
  }

  @Override
  int saveCountForActivity(RomEntry entry) {
    // Counts one for an existing sync save file plus one for each save state whose ROM identity
    // matches this entry; errors from locating the sync save are ignored.
    int count = 0;
    try {
      File syncSave = saveFileForSync(entry);
      if (syncSave != null && syncSave.isFile()) {
        count++;
      }
    } catch (Exception ignored) {
    }
    for (SaveStateInfo state : allSaveStates()) {
      if (safeRomIdentity(state.entry).equals(safeRomIdentity(entry))) {
        count++;
      }
    }
    return count;
  }

  @Override
  String sha256Text(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return LibraryTextEncoding.hex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ignored) {
      return "";
    }
  }

  @Override
  String trimTrailingSlash(String value) {
    String trimmed = value;
    while (trimmed.endsWith("/") && trimmed.length() > 1) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed;
  }

  @Override
  String normalizeNelkanoApiBase(String apiBase) {
    // A blank base falls back to the built-in default; the result is trimmed and has no trailing
    // slash.
    String value = trimTrailingSlash(apiBase == null || apiBase.trim().isEmpty() ? "https://gamehub.example" : apiBase.trim());
    try {
      URL url = new URL(value);
      String host = url.getHost();
      // Loopback hosts point at the emulator's alias for the development machine, over plain HTTP.
      if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
        int port = url.getPort();
        return "http://10.0.2.2" + (port > 0 ? ":" + port : "");
      }
      // An https URL already pointing at the emulator alias is switched to http, keeping the port.
      if ("10.0.2.2".equals(host) && "https".equalsIgnoreCase(url.getProtocol())) {
        int port = url.getPort();
        return "http://10.0.2.2" + (port > 0 ? ":" + port : "");
      }
    } catch (Exception ignored) {
    }
    // Non-loopback and malformed values are returned as trimmed.
    return value;
  }

  @Override
  String readFully(InputStream input) throws IOException {
    // A null stream, such as a missing error body, yields "".
    if (input == null) {
      return "";
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
    // Reads to the end and decodes the bytes as UTF-8; the stream is not closed here.
    return output.toString(StandardCharsets.UTF_8.name());
  }

  @Override
  List<ActivityEvent> loadActivityEvents() {
    List<ActivityEvent> events = new ArrayList<>();
    // A missing or unparsable queue yields an empty list.
    String raw = getPreferences(MODE_PRIVATE).getString("nelkano-activity-events", "[]");
    try {
      JSONArray array = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
      for (int index = 0; index < array.length(); index++) {
        JSONObject object = array.optJSONObject(index);
        if (object == null) {
          continue;
        }
        ActivityEvent event = new ActivityEvent(
            object.optString("id", ""),
            object.optString("itemId", ""),
            object.optLong("startedAt", 0L),
            object.optLong("endedAt", 0L),
            object.optLong("durationMs", 0L)
        );
        // Events without an ID or item ID, or with a duration of 0 or less, are dropped.
        if (!event.id.isEmpty() && !event.itemId.isEmpty() && event.durationMs > 0L) {
          events.add(event);
        }
      }
    } catch (Exception ignored) {
    }
    return events;
  }

  @Override
  List<ActivityEvent> baselineActivityEvents() {
    // Contributes no extra events, so a sync sends exactly the queued events.
    return Collections.emptyList();
  }

  @Override
  List<ActivityItemSnapshot> activityItemSnapshots() {
    // Builds one snapshot per library entry under libraryLock so callers can iterate the result
    // without holding the lock.
    List<ActivityItemSnapshot> snapshots = new ArrayList<>();
    synchronized (libraryLock) {
      for (RomEntry entry : library) {
        snapshots.add(new ActivityItemSnapshot(entry));
      }
    }
    return snapshots;
  }

  @Override
  void endAccountPlayMillisRenderCache() {
  }

}
