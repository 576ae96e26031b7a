/*
 * Adds Google Drive sync to the main activity: it gets an OAuth access token, then runs Drive work
 * on driveExecutor against a "Nelkano Sync" folder whose manifest.json lists the remote library.
 * Every public action goes through requestGoogleDriveToken first, which either runs the action at
 * once with a cached token or holds it in pendingGoogleDriveAction until the account-picker result
 * arrives. Tasks then resolve slash-separated relative paths folder by folder from that root to
 * upload or download ROMs, saves, states, PS1 memory cards and covers. The parsed manifest is
 * mirrored in remoteDriveLibrary, which is only touched under remoteDriveLibraryLock.
 */
package com.pelririo.nelkanoandroid;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class MainActivityGoogleDriveFeature extends MainActivityDriveQueueFeature {
    @Override
    void connectGoogleDrive() {
        // Token first, then a background task that finds or creates the root folder, persists its
        // id and reloads the remote catalog quietly. Because the token is cached by then, the
        // nested refresh runs its own executor job without opening login again.
        requestGoogleDriveToken(() -> runDriveTask("Google Drive conectado.", () -> {
            googleDriveFolderId = ensureGoogleDriveFolder("Nelkano Sync", "root");
            saveGoogleDrivePreferences();
            refreshRemoteDriveCatalog(true);
        }));
    }

    /**
     * Throws an IOException with a localized message for any relativePath. Callers let it
     * propagate, so runDriveTask reports it as the task's failure.
     */
    void deleteGoogleDrivePath(String rootFolderId, String relativePath) throws Exception {
        throw new IOException(tr(
                "Drive API path delete is unavailable.",
                "No está disponible el borrado de rutas de Drive."));
    }

    @Override
    void deleteOneFromGoogleDrive(RomEntry entry, boolean savesOnly) {
        // Without a selected entry there is no identity to look up, so it only shows a status and
        // never asks for a token.
        if (entry == null) {
            showStatus(tr("No game selected", "No hay juego seleccionado"));
            return;
        }
        // The success message depends on whether only saves or the whole game are being removed.
        requestGoogleDriveToken(() -> runDriveTask(tr(savesOnly ? "Drive saves deleted from Drive." : "Drive game deleted.", savesOnly ? "Guardados borrados de Drive." : "Juego borrado de Drive."), () -> {
            String id = safeRomIdentity(entry);
            String rootId = ensureGoogleDriveFolder("Nelkano Sync", "root");
            googleDriveFolderId = rootId;
            List<RemoteDriveEntry> library = readRemoteDriveEntries(rootId);
            // Linear search by identity over the manifest entries; -1 means the game is absent,
            // which ends the task with an error.
            int index = -1;
            for (int i = 0; i < library.size(); i++) {
                if (library.get(i).id.equals(id)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new IOException(tr("Game is not in Drive", "El juego no está en Drive"));
            }
            RemoteDriveEntry remote = library.get(index);
            // Saves-only mode deletes the save, every state and every memory card path. It then
            // replaces the entry with a copy that keeps ROM, cover, timestamps, play time and
            // collections but has an empty savePath and empty state and card lists.
            if (savesOnly) {
                deleteGoogleDrivePath(rootId, remote.savePath);
                if (remote.statePaths != null) {
                    for (String path : remote.statePaths) {
                        deleteGoogleDrivePath(rootId, path);
                    }
                }
                // Entries built by parseRemoteDriveManifest always carry a non-null memory card
                // list, so only statePaths gets a null check.
                for (String path : remote.memoryCardPaths) {
                    deleteGoogleDrivePath(rootId, path);
                }
                library.set(index, new RemoteDriveEntry(id, remote.type, remote.name, remote.romPath, "", new ArrayList<>(), new ArrayList<>(), remote.syncKind, remote.coverPath, remote.addedAt, remote.lastPlayedAt, remote.playMillis, remote.collections));
            } else {
                deleteGoogleDrivePath(rootId, remote.romPath);
                deleteGoogleDrivePath(rootId, remote.savePath);
                if (remote.statePaths != null) {
                    for (String path : remote.statePaths) {
                        deleteGoogleDrivePath(rootId, path);
                    }
                }
                for (String path : remote.memoryCardPaths) {
                    deleteGoogleDrivePath(rootId, path);
                }
                // Full deletion also removes the ROM path and drops the entry from the manifest
                // list entirely.
                library.remove(index);
            }
            // The manifest is rebuilt in full from the edited list plus the current collections
            // catalog, with the same version 1 layout that uploadToGoogleDrive writes.
            JSONObject manifest = new JSONObject();
            manifest.put("version", 1);
            manifest.put("updatedAt", System.currentTimeMillis());
            manifest.put("collections", collectionsJsonArray(collectionsCatalogSnapshot()));
            JSONArray array = new JSONArray();
            for (RemoteDriveEntry remoteEntry : library) {
                array.put(remoteToJson(remoteEntry));
            }
            manifest.put("library", array);
            // The manifest upload comes after all path deletions, so a deletion that throws leaves
            // manifest.json unchanged.
            uploadGoogleDriveFile(rootId, "manifest.json", manifest.toString(2).getBytes(StandardCharsets.UTF_8));
            // The in-memory mirror is swapped only after the upload succeeded, under the same lock
            // that refreshRemoteDriveCatalog uses.
            synchronized (remoteDriveLibraryLock) {
                remoteDriveLibrary.clear();
                remoteDriveLibrary.addAll(library);
            }
            // Showing the library again is needed only when it is the visible page, since it
            // displays remote entries.
            runOnUiThread(() -> {
                if (currentPage == UiPage.LIBRARY) {
                    showLibrary();
                }
            });
        }));
    }

    @Override
    void logoutGoogleDrive() {
        // Logout only clears in-memory state and persisted preferences; no request is sent to
        // Google. Clearing googleDriveAuthInProgress also lets a new login start at once.
        googleDriveAccessToken = "";
        googleDriveFolderId = "";
        pendingGoogleDriveAction = null;
        googleDriveAuthInProgress = false;
        synchronized (remoteDriveLibraryLock) {
            remoteDriveLibrary.clear();
        }
        saveGoogleDrivePreferences();
        showStatus("Google Drive desconectado.");
        refreshSettingsScreenOrOpen();
    }

    @Override
    void refreshRemoteDriveCatalog(boolean quiet) {
        // Drive work runs on driveExecutor. Progress started once the token is available is ended
        // in the finally block there.
        requestGoogleDriveToken(() -> {
            // Progress starts only after a token exists, so a cancelled login never leaves a
            // progress indicator running.
            beginDriveProgress("Actualizando Drive...");
            driveExecutor.execute(() -> {
            try {
                String rootId = ensureGoogleDriveFolder("Nelkano Sync", "root");
                googleDriveFolderId = rootId;
                // A missing manifest is not an error here: a folder with no manifest.json yet
                // yields an empty remote library.
                byte[] bytes = downloadGoogleDrivePath(rootId, "manifest.json");
                List<RemoteDriveEntry> loaded = bytes == null ? new ArrayList<>() : parseRemoteDriveManifest(new String(bytes, StandardCharsets.UTF_8));
                // Persists googleDriveFolderId, which may have just been created by
                // ensureGoogleDriveFolder.
                saveGoogleDrivePreferences();
                runOnUiThread(() -> {
                    // The swap happens on the UI thread so the list is consistent when showLibrary
                    // redraws.
                    synchronized (remoteDriveLibraryLock) {
                        remoteDriveLibrary.clear();
                        remoteDriveLibrary.addAll(loaded);
                    }
                    if (currentPage == UiPage.LIBRARY) {
                        showLibrary();
                    }
                    if (!quiet) {
                        showStatus("Drive: " + loaded.size() + " juegos remotos.");
                    }
                });
            } catch (Throwable t) {
                // Unlike runDriveTask, a failure here is only logged and shown; the token is never
                // cleared and there is no login retry.
                String message = t.getMessage() != null ? t.getMessage() : "Error";
                logDriveError("refreshRemoteDriveCatalog", message, t);
                runOnUiThread(() -> showStatus("Drive catalogo: " + message));
            } finally {
                // Pairs with the beginDriveProgress call above, whether the refresh succeeds or
                // fails.
                endDriveProgress();
            }
            });
        });
    }

    @Override
    void uploadToGoogleDrive() {
        // The snapshot is taken on the calling thread before login, so games added while the token
        // is pending are not part of this upload.
        List<RomEntry> localEntries = driveLibrarySnapshot();
        int totalEntries = localEntries.size();
        if (totalEntries == 0) {
            showStatus("No hay juegos en la biblioteca para subir.");
            return;
        }
        // Reports the count at once, before the possibly slow token request.
        showOnUi("Subiendo " + totalEntries + " juegos a Drive...");
        requestGoogleDriveToken(() -> runDriveTask("Biblioteca subida a Google Drive.", () -> {
            String rootId = ensureGoogleDriveFolder("Nelkano Sync", "root");
            googleDriveFolderId = rootId;
            List<RemoteDriveEntry> remoteLibrary = readRemoteDriveEntries(rootId);
            List<JSONObject> manifestLibrary = new ArrayList<>();
            // Marks which remote entries matched a local game, so the unmatched ones can be
            // carried into the new manifest after the loop.
            boolean[] remoteUsed = new boolean[remoteLibrary.size()];
            int uploadedCount = 0;
            int skippedCount = 0;
            for (RomEntry local : localEntries) {
                try {
                    int remoteIndex = indexOfRemoteEntry(remoteLibrary, romIdentity(local));
                    RemoteDriveEntry remote = remoteIndex >= 0 ? remoteLibrary.get(remoteIndex) : null;
                    if (remote != null) {
                        remoteUsed[remoteIndex] = true;
                        // Conflict rule: a remote entry played more recently wins and is kept
                        // unchanged. For example, remote 2000 against local 1500 keeps the remote
                        // entry; equal values fall through and the local copy is exported.
                        if (remote.lastPlayedAt > local.lastPlayedAt) {
                            manifestLibrary.add(remoteToJson(remote));
                            skippedCount++;
                            continue;
                        }
                    }
                    // The ROM is sent only when Drive has no record of one for this game;
                    // otherwise exportGoogleDriveEntry is called with false.
                    boolean uploadRom = remote == null || remote.romPath == null || remote.romPath.isEmpty();
                    JSONObject json = exportGoogleDriveEntry(rootId, local, uploadRom);
                    // A null export keeps the old remote entry if there is one, so a failed export
                    // never drops a game from the manifest.
                    if (json != null) {
                        manifestLibrary.add(mergeDriveEntry(json, remote, false));
                        uploadedCount++;
                    } else if (remote != null) {
                        manifestLibrary.add(remoteToJson(remote));
                        skippedCount++;
                    } else {
                        skippedCount++;
                    }
                } catch (Exception error) {
                    skippedCount++;
                    logDriveError("uploadToGoogleDrive", "No se pudo preparar " + local.name, error);
                    Log.w("NelkanoAndroid", "Drive: bulk upload skip " + local.name, error);
                }
            }
            // Remote-only games, which have no local counterpart, are copied over unchanged so the
            // upload does not remove them from Drive's manifest.
            for (int i = 0; i < remoteLibrary.size(); i++) {
                if (!remoteUsed[i]) {
                    manifestLibrary.add(remoteToJson(remoteLibrary.get(i)));
                }
            }
            // Refuses to write an empty manifest. For example, an empty remote library and three
            // local games that all fail gives "(3 omitidos)" and leaves manifest.json as it was.
            if (manifestLibrary.isEmpty()) {
                throw new IOException("No se pudo preparar ninguna entrada para subir (" + skippedCount + " omitidos).");
            }
            JSONObject manifest = new JSONObject();
            manifest.put("version", 1);
            manifest.put("updatedAt", System.currentTimeMillis());
            manifest.put("collections", collectionsJsonArray(collectionsCatalogSnapshot()));
            JSONArray array = new JSONArray();
            for (JSONObject json : manifestLibrary) {
                array.put(json);
            }
            manifest.put("library", array);
            uploadGoogleDriveFile(rootId, "manifest.json", manifest.toString(2).getBytes(StandardCharsets.UTF_8));
            // The sync time is recorded only after the manifest upload succeeded.
            lastSyncAt = System.currentTimeMillis();
            saveSyncPreferences();
            saveGoogleDrivePreferences();
            // Effectively final copies so the UI lambda can capture the counters.
            int finalUploaded = uploadedCount;
            int finalSkipped = skippedCount;
            Log.i("NelkanoAndroid", "Drive bulk upload completed. uploaded=" + finalUploaded + " skipped=" + finalSkipped);
            runOnUiThread(() -> showStatus("Drive: " + finalUploaded + " juegos subidos, " + finalSkipped + " omitidos."));
        }));
    }

    @Override
    void downloadFromGoogleDrive() {
        showOnUi("Iniciando descarga masiva desde Drive...");
        requestGoogleDriveToken(() -> runDriveTask("Biblioteca bajada desde Google Drive.", () -> {
            // Turns on the per-task cache of folder listings for the many path lookups below;
            // runDriveTask's finally turns it off and clears it again.
            googleDriveChildrenCache.clear();
            googleDriveBulkReadCacheEnabled = true;
            showOnUi(tr("Downloading Drive catalog...", "Descargando catálogo de Drive..."));
            String rootId = ensureGoogleDriveFolder("Nelkano Sync", "root");
            googleDriveFolderId = rootId;
            Log.i("NelkanoAndroid", "Drive bulk download start root=" + rootId);
            byte[] bytes = downloadGoogleDrivePath(rootId, "manifest.json");
            // Unlike the catalog refresh, a bulk download with no manifest is an error, since
            // there is nothing to restore.
            if (bytes == null) {
                throw new IOException("No existe manifest.json en Google Drive");
            }
            JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONArray library = manifest.optJSONArray("library");
            if (library == null) {
                throw new IOException("manifest.json no contiene biblioteca");
            }
            int imported = 0;
            int restored = 0;
            int skippedLocalNewer = 0;
            int pendingPs1BoundToDisc = 0;
            // Items without an id or with an unknown system are skipped silently.
            for (int i = 0; i < library.length(); i++) {
                JSONObject item = library.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String id = item.optString("id", "");
                RomType type = parseRomType(item.optString("system", ""));
                if (id.isEmpty() || type == null) {
                    continue;
                }
                // PS1 entries of kind "ps1_state_only" carry saves and states but no disc image.
                boolean stateOnlyPs1 = type == RomType.PS1 && "ps1_state_only".equals(item.optString("syncKind", ""));
                final int chunkNumber = i + 1;
                final int totalChunks = library.length();
                final String gameName = item.optString("name", "game");
                // Progress counter is 1-based, e.g. "3/10" for the third of ten manifest items.
                setDriveProgressMessage(tr("Downloading from Drive ", "Descargando de Drive ") + chunkNumber + "/" + totalChunks + ": " + gameName);
                boolean preserveExisting = false;
                RomEntry local = findLocalByIdentity(id);
                String coverPath = item.optString("coverPath", "");
                // Older manifests may lack addedAt, so it falls back to lastPlayedAt and then to
                // 0.
                long addedAt = item.optLong("addedAt", item.optLong("lastPlayedAt", 0L));
                long lastPlayedAt = item.optLong("lastPlayedAt", 0L);
                long playMillis = item.optLong("playMillis", 0L);
                // No local game with this identity: it has to be imported before its saves can be
                // written.
                if (local == null) {
                    if (stateOnlyPs1) {
                        // PS1 state-only data needs a local disc to attach to
                        pendingPs1BoundToDisc++;
                        continue;
                    } else {
                        String romPath = item.optString("romPath", "");
                        // Without a ROM path there is nothing to import, so the item is skipped.
                        if (romPath == null || romPath.isEmpty()) {
                            continue;
                        }
                        RemoteDriveEntry remote = new RemoteDriveEntry(id, type,
                                item.optString("name", "game"), romPath,
                                item.optString("savePath", ""), new ArrayList<>(), coverPath, addedAt, lastPlayedAt, playMillis, parseCollectionsValue(item.optJSONArray("collections") == null ? item.optString("collections", "") : item.optJSONArray("collections").toString()));
                        // RPG Maker projects are streamed to a temp zip instead of held in memory;
                        // the temp file is deleted in every case, including when the download
                        // finds nothing.
                        if (type == RomType.RPG_MAKER) {
                            File projectArchive = rpgMakerSyncTempFile(id, ".project.zip");
                            try {
                                if (!downloadGoogleDrivePathToFile(rootId, romPath, projectArchive)) {
                                    continue;
                                }
                                local = importRemoteRpgMakerArchive(remote, projectArchive);
                            } finally {
                                deleteFileQuietly(projectArchive);
                            }
                        } else {
                            byte[] romBytes = downloadGoogleDrivePath(rootId, romPath);
                            if (romBytes == null) {
                                continue;
                            }
                            local = importRemoteRom(remote, romBytes);
                        }
                        // Counts only games that were newly imported, not games that already
                        // existed locally.
                        imported++;
                    }
                } else {
                    // Conflict rule for existing games: local data is kept when it was played
                    // later and the remote time is known. Local 5000 against remote 4000 preserves
                    // local; remote 0 never blocks. Otherwise the larger lastPlayedAt and
                    // playMillis are kept.
                    if (local.lastPlayedAt > lastPlayedAt && lastPlayedAt > 0L) {
                        skippedLocalNewer++;
                        preserveExisting = true;
                    } else {
                        if (lastPlayedAt > local.lastPlayedAt) {
                            local.lastPlayedAt = lastPlayedAt;
                        }
                        if (playMillis > local.playMillis) {
                            local.playMillis = playMillis;
                        }
                    }
                }
                String savePath = item.optString("savePath", "");
                // When local data is newer, saves, states and memory cards are all left alone.
                if (!preserveExisting && savePath != null && !savePath.isEmpty()) {
                    File saveTemp = rpgMakerSyncTempFile(id, ".drive-save");
                    try {
                        // A save counts as restored only when both the download and the local
                        // write succeed.
                        if (downloadGoogleDrivePathToFile(rootId, savePath, saveTemp) && writeSyncSaveFile(local, saveTemp)) {
                            restored++;
                        }
                    } finally {
                        deleteFileQuietly(saveTemp);
                    }
                }
                JSONArray stateArray = item.optJSONArray("statePaths");
                if (!preserveExisting && stateArray != null) {
                    for (int si = 0; si < stateArray.length(); si++) {
                        String statePath = stateArray.optString(si, "");
                        // Only paths that isSyncStatePath accepts for this game are restored; each
                        // state gets its own temp file named with its index.
                        if (statePath != null && !statePath.isEmpty() && isSyncStatePath(statePath, local)) {
                            File stateTemp = rpgMakerSyncTempFile(id + "-state-" + si, ".drive-state");
                            try {
                                if (downloadGoogleDrivePathToFile(rootId, statePath, stateTemp)) {
                                    // The local slot name comes from the Drive path, with the
                                    // 1-based position as fallback input.
                                    String stateName = driveStateLocalName(statePath, si + 1, local);
                                    writeSyncStateFile(local, stateName, stateTemp);
                                    // An empty screenshot path means the state has no picture; a
                                    // missing picture does not stop the state from counting as
                                    // restored.
                                    String screenshotPath = driveStateScreenshotPath(statePath);
                                    if (!screenshotPath.isEmpty()) {
                                        File screenshotTemp = rpgMakerSyncTempFile(id + "-state-image-" + si, ".png");
                                        try {
                                            if (downloadGoogleDrivePathToFile(rootId, screenshotPath, screenshotTemp)) {
                                                writeSyncStateScreenshotFile(local, stateName, screenshotTemp);
                                            }
                                        } finally {
                                            deleteFileQuietly(screenshotTemp);
                                        }
                                    }
                                    restored++;
                                }
                            } finally {
                                deleteFileQuietly(stateTemp);
                            }
                        }
                    }
                }
                if (!preserveExisting) {
                    // Adds the number of PS1 memory cards written; it is 0 for other systems.
                    restored += importGoogleDrivePs1MemoryCards(rootId, item, local);
                }
                // A cover is fetched unless local data is being preserved and already has a valid
                // cover, so a preserved game without one still gets the remote cover.
                if (!coverPath.isEmpty() && (!preserveExisting || !hasValidCoverPath(local))) {
                    byte[] coverBytes = downloadGoogleDrivePath(rootId, coverPath);
                    if (coverBytes != null) {
                        writeSyncCoverBytes(local, coverBytes, coverPath);
                    }
                }
            }
            // Saved once after the loop, because imports and timestamp merges have changed library
            // entries.
            saveLibrary();
            lastSyncAt = System.currentTimeMillis();
            saveSyncPreferences();
            saveGoogleDrivePreferences();
            int finalImported = imported;
            int finalRestored = restored;
            int finalSkippedLocalNewer = skippedLocalNewer;
            int finalPendingPs1BoundToDisc = pendingPs1BoundToDisc;
            runOnUiThread(() -> showStatus("Google Drive: " + finalImported + " juegos, " + finalRestored + " guardados, " + finalSkippedLocalNewer + " locales mas recientes." + (finalPendingPs1BoundToDisc == 0 ? "" : " Datos PS1 pendientes de un disco local: " + finalPendingPs1BoundToDisc)));
        }));
    }

    @Override
    void deleteGoogleDriveCloudData() {
        // Only the Delete button starts the token request and the task; Cancel does nothing.
        showThemedActionDialog(
                tr("Delete cloud data", "Eliminar datos en la nube"),
                tr("Delete all Nelkano cloud data from Google Drive?\nLocal files, saves and states will NOT be deleted.", "Eliminar todos los datos de Nelkano en Google Drive?\nLos archivos locales, saves y estados NO se borraran."),
                modalAction(tr("Cancel", "Cancelar"), false, null),
                modalAction(tr("Delete", "Eliminar"), true, () -> requestGoogleDriveToken(() -> runDriveTask("Datos en la nube eliminados. Local intacto.", () -> {
                    // Looks up the folder without creating it, so deleting when no cloud data
                    // exists does not make a new empty folder.
                    String rootId = findGoogleDriveChild("root", "Nelkano Sync", "application/vnd.google-apps.folder");
                    if (rootId != null && !rootId.isEmpty()) {
                        // The whole root folder is removed with one files DELETE request instead
                        // of file by file.
                        googleDriveRequest("DELETE", "https://www.googleapis.com/drive/v3/files/" + urlEncode(rootId), null, null);
                    }
                    // Clearing the folder id makes the next Drive action look up or create a fresh
                    // folder.
                    googleDriveFolderId = "";
                    synchronized (remoteDriveLibraryLock) { remoteDriveLibrary.clear(); }
                    saveGoogleDrivePreferences();
                    // Refreshes whichever of the two pages that show Drive data is visible.
                    runOnUiThread(() -> { if (currentPage == UiPage.LIBRARY) showLibrary(); if (currentPage == UiPage.SETTINGS) refreshSettingsData(); });
                }))));
    }

    @Override
    void requestGoogleDriveToken(Runnable after) {
        // A null action makes the call a no-op, so no login starts without work to resume.
        if (after == null) {
            return;
        }
        // Guards against overlapping logins. An attempt older than 15000 ms is treated as stale:
        // one started 20000 ms ago is reset and replaced, while one started 5000 ms ago makes this
        // call give up with a wait message.
        if (googleDriveAuthInProgress) {
            long now = System.currentTimeMillis();
            if (googleDriveAuthStartedAt != 0L && now - googleDriveAuthStartedAt > 15000L) {
                Log.w("NelkanoAndroid", "Drive: auth timeout, reset pending state");
                googleDriveAuthInProgress = false;
                googleDriveAccessToken = "";
                pendingGoogleDriveAction = null;
            } else {
                showStatus("Espera a que termine el acceso de Google Drive...");
                return;
            }
        }
        Log.i("NelkanoAndroid", "Drive: request token");
        // The action is stored before either branch so both the cached-token path and the OAuth
        // callbacks resume the same runnable.
        pendingGoogleDriveAction = after;
        googleDriveAuthInProgress = true;
        googleDriveAuthStartedAt = System.currentTimeMillis();
        // With a cached token the action runs synchronously on the calling thread, with the flags
        // already reset so nested token requests pass straight through.
        if (googleDriveAccessToken != null && !googleDriveAccessToken.isEmpty()) {
            Log.i("NelkanoAndroid", "Drive: using cached token");
            Runnable pending = pendingGoogleDriveAction;
            pendingGoogleDriveAction = null;
            googleDriveAuthInProgress = false;
            googleDriveAuthStartedAt = 0L;
            if (pending != null) {
                pending.run();
            }
            return;
        }
        showStatus("Abriendo login de Google Drive...");
        // The drive.file scope limits access to files this app created or opened, which is enough
        // for its own sync folder.
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Arrays.asList(new Scope("https://www.googleapis.com/auth/drive.file")))
                .build();
        Identity.getAuthorizationClient(this)
                .authorize(request)
                .addOnSuccessListener(result -> {
                    Log.i("NelkanoAndroid", "Drive: authorize success");
                    // A resolution means the user must pick an account or consent. The in-progress
                    // flag stays set until onGoogleDriveAuthResolution receives the launcher
                    // result and runs the pending action.
                    if (result.hasResolution()) {
                        try {
                            showStatus("Selecciona tu cuenta de Google...");
                            googleDriveAuthResolution.launch(new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender()).build());
                        } catch (Exception error) {
                            pendingGoogleDriveAction = null;
                            logDriveError("requestGoogleDriveToken", "No se pudo abrir la resolucion OAuth Drive", error);
                            Log.e("NelkanoAndroid", "No se pudo abrir la resolucion OAuth Drive", error);
                            googleDriveAuthInProgress = false;
                            googleDriveAuthStartedAt = 0L;
                            googleDriveAccessToken = "";
                            showStatus("No se pudo abrir Google OAuth: " + describeException(error));
                        }
                        return;
                    }
                    // Without a resolution the token comes straight back from authorize.
                    googleDriveAccessToken = result.getAccessToken();
                    if (googleDriveAccessToken == null || googleDriveAccessToken.isEmpty()) {
                        pendingGoogleDriveAction = null;
                        googleDriveAuthInProgress = false;
                        googleDriveAuthStartedAt = 0L;
                        googleDriveAccessToken = "";
                        showStatus("Google OAuth no devolvio token. Revisa el cliente OAuth Android.");
                        return;
                    }
                    Runnable pending = pendingGoogleDriveAction;
                    pendingGoogleDriveAction = null;
                    googleDriveAuthInProgress = false;
                    googleDriveAuthStartedAt = 0L;
                    if (pending != null) {
                        pending.run();
                    }
                })
                .addOnFailureListener(error -> {
                    // Any failure to start authorization clears every auth field so the next
                    // request starts fresh.
                    pendingGoogleDriveAction = null;
                    logDriveError("requestGoogleDriveToken", "No se pudo iniciar OAuth Drive", error);
                    Log.e("NelkanoAndroid", "No se pudo iniciar OAuth Drive", error);
                    googleDriveAuthInProgress = false;
                    googleDriveAuthStartedAt = 0L;
                    googleDriveAccessToken = "";
                    showStatus("No se pudo iniciar OAuth Drive: " + describeException(error));
                });
    }

    @Override
    void onGoogleDriveAuthResolution(ActivityResult result) {
        try {
            // Cancelling the account picker, or getting no data back, drops the pending action
            // instead of leaving it to run on a later login.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                pendingGoogleDriveAction = null;
                googleDriveAuthInProgress = false;
                googleDriveAuthStartedAt = 0L;
                googleDriveAccessToken = "";
                logDriveError("onGoogleDriveAuthResolution", "OAuth Drive cancelado o sin resultado", null);
                showStatus("OAuth Drive cancelado.");
                return;
            }
            AuthorizationResult authorizationResult =
                    Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.getData());
            // Reads the token from the returned intent; an empty one is handled like a failure.
            googleDriveAccessToken = authorizationResult.getAccessToken();
            Log.i("NelkanoAndroid", "Drive: auth result token present=" + (googleDriveAccessToken != null && !googleDriveAccessToken.isEmpty()));
            if (googleDriveAccessToken == null || googleDriveAccessToken.isEmpty()) {
                pendingGoogleDriveAction = null;
                googleDriveAuthInProgress = false;
                googleDriveAuthStartedAt = 0L;
                googleDriveAccessToken = "";
                logDriveError("onGoogleDriveAuthResolution", "Token vacio en resultado OAuth", null);
                showStatus("Google OAuth no devolvio token. Revisa package/SHA-1 en Google Cloud.");
                return;
            }
            Runnable pending = pendingGoogleDriveAction;
            pendingGoogleDriveAction = null;
            googleDriveAuthInProgress = false;
            googleDriveAuthStartedAt = 0L;
            // With no pending action left, a successful login still connects and loads the
            // catalog.
            if (pending != null) {
                pending.run();
            } else {
                connectGoogleDrive();
            }
        } catch (Exception error) {
            pendingGoogleDriveAction = null;
            googleDriveAuthInProgress = false;
            googleDriveAuthStartedAt = 0L;
            googleDriveAccessToken = "";
            logDriveError("onGoogleDriveAuthResolution", "OAuth Drive cancelado", error);
            Log.e("NelkanoAndroid", "OAuth Drive cancelado", error);
            showStatus("OAuth Drive cancelado: " + describeException(error));
        }
    }

    @Override
    String describeException(Exception error) {
        // Builds messages like "IOException: HTTP 401", or just "IOException" when the message is
        // null or blank.
        String message = error.getMessage();
        String type = error.getClass().getSimpleName();
        if (message == null || message.trim().isEmpty()) {
            return type;
        }
        return type + ": " + message;
    }

    @Override
    void runDriveTask(String successMessage, DriveRunnable task) {
        // A first attempt, so one login retry is still allowed on token errors.
        runDriveTask(successMessage, task, false);
    }

    @Override
    void runDriveTask(String successMessage, DriveRunnable task, boolean retried) {
        // Progress starts on the caller's thread and always ends in the finally block of the
        // executor job.
        beginDriveProgress("Sincronizando Drive...");
        driveExecutor.execute(() -> {
            try {
                Log.i("NelkanoAndroid", "Drive task start");
                // Runs the task body on driveExecutor; UI changes inside it must go through
                // runOnUiThread.
                task.run();
                runOnUiThread(() -> {
                    if (currentPage == UiPage.SETTINGS) {
                        refreshSettingsData();
                    }
                    showStatus(successMessage);
                });
            } catch (Throwable error) {
                // Falls back to toString so the status line is never empty.
                String message = error.getMessage();
                if (message == null || message.trim().isEmpty()) {
                    message = error.toString();
                }
                logDriveError("runDriveTask", message, error);
                Log.e("NelkanoAndroid", "Drive task failed: " + message, error);
                // Retries at most once: the token is cleared so requestGoogleDriveToken opens
                // OAuth, and the rerun passes retried=true so a second token error is only
                // reported.
                if (!retried && needsDriveTokenRefresh(message)) {
                    googleDriveAccessToken = "";
                    // Login is started on the UI thread because it uses the activity's result
                    // launcher.
                    runOnUiThread(() -> {
                        showStatus("Sesion de Drive expirada. Reintentando login...");
                        requestGoogleDriveToken(() -> runDriveTask(successMessage, task, true));
                    });
                } else {
                    String finalMessage = message;
                    runOnUiThread(() -> showStatus("Drive OAuth: " + finalMessage));
                }
            } finally {
                // Always turns off and empties the folder-listing cache so later tasks never reuse
                // stale listings.
                googleDriveBulkReadCacheEnabled = false;
                googleDriveChildrenCache.clear();
                endDriveProgress();
            }
        });
    }

    @Override
    boolean needsDriveTokenRefresh(String message) {
        if (message == null) {
            return false;
        }
        // Plain substring matching on the lowercased message. "HTTP 401" and "Sin token OAuth
        // Drive" both trigger a token refresh, and so does any message containing "token" or "bad
        // request"; "HTTP 404" does not.
        String text = message.toLowerCase(Locale.ROOT);
        return text.contains("401") || text.contains("unauthorized") || text.contains("unauth") || text.contains("token") || text.contains("invalid credentials") || text.contains("sin token oauth drive") || text.contains("bad request");
    }

    @Override
    void showOnUi(String message) {
        runOnUiThread(() -> showStatus(message));
    }

    int importGoogleDrivePs1MemoryCards(String rootId, JSONObject item, RomEntry local) throws Exception {
        // Memory cards apply only to a local PS1 game, so any other entry restores none.
        if (local == null || local.type != RomType.PS1) {
            return 0;
        }
        JSONArray array = item.optJSONArray("memoryCardPaths");
        if (array == null) {
            return 0;
        }
        String gameId = romIdentity(local);
        int restored = 0;
        for (int i = 0; i < array.length(); i++) {
            String path = array.optString(i, "");
            // A negative slot means the path is not a card for this game, so it is skipped without
            // a download.
            int slot = ps1MemoryCardSlotForPath(gameId, path);
            if (slot < 0) {
                continue;
            }
            byte[] bytes = downloadGoogleDrivePath(rootId, path);
            // The downloaded bytes, which may be null, go to writePs1MemoryCardBytes; only writes
            // that report success are counted.
            if (writePs1MemoryCardBytes(local, gameId, slot, bytes)) {
                restored++;
            }
        }
        return restored;
    }

    @Override
    List<RemoteDriveEntry> parseRemoteDriveManifest(String json) throws Exception {
        // Keyed by game id, so a duplicate id keeps its first position in the list but takes the
        // later item's data.
        Map<String, RemoteDriveEntry> library = new LinkedHashMap<>();
        JSONObject manifest = new JSONObject(json);
        // Collection names from the manifest are normalized and merged into the local catalog as a
        // side effect of parsing.
        JSONArray collectionsArray = manifest.optJSONArray("collections");
        if (collectionsArray != null) {
            List<String> manifestCollections = new ArrayList<>();
            for (int ci = 0; ci < collectionsArray.length(); ci++) {
                manifestCollections.add(normalizeCollectionName(collectionsArray.optString(ci, "")));
            }
            mergeCollectionsCatalog(manifestCollections);
        }
        JSONArray array = manifest.optJSONArray("library");
        if (array == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            RomType type = parseRomType(item.optString("system", ""));
            String id = item.optString("id", "");
            String romPath = item.optString("romPath", "");
            String syncKind = item.optString("syncKind", "");
            boolean stateOnlyPs1 = type == RomType.PS1 && "ps1_state_only".equals(syncKind);
            // Entries need a known system and an id, plus a ROM path unless they are PS1
            // state-only entries.
            if (type == null || id.isEmpty() || (romPath.isEmpty() && !stateOnlyPs1)) {
                continue;
            }
            List<String> stateRelatives = new ArrayList<>();
            JSONArray states = item.optJSONArray("statePaths");
            if (states != null) {
                for (int si = 0; si < states.length(); si++) {
                    String statePath = states.optString(si, "");
                    // Only paths inside a "states" folder are kept; backslashes are turned into
                    // slashes first so "a\states\b" also matches.
                    if (statePath.replace('\\', '/').contains("/states/")) {
                        stateRelatives.add(statePath);
                    }
                }
            }
            List<String> memoryCardPaths = new ArrayList<>();
            JSONArray cards = item.optJSONArray("memoryCardPaths");
            if (cards != null) {
                for (int ci = 0; ci < cards.length(); ci++) {
                    String cardPath = cards.optString(ci, "");
                    // Card paths are kept only if they map to a slot for this game id, the same
                    // check used when importing cards.
                    if (ps1MemoryCardSlotForPath(id, cardPath) >= 0) {
                        memoryCardPaths.add(cardPath);
                    }
                }
            }
            // Collections may be stored as a JSON array or as a plain string; both forms go
            // through parseCollectionsValue.
            List<String> remoteCollections = parseCollectionsValue(item.optJSONArray("collections") == null ? item.optString("collections", "") : item.optJSONArray("collections").toString());
            mergeCollectionsCatalog(remoteCollections);
            long lastPlayedAt = item.optLong("lastPlayedAt", 0L);
            // addedAt defaults to lastPlayedAt when absent, matching the fallback used by the bulk
            // download.
            long addedAt = item.optLong("addedAt", lastPlayedAt);
            library.put(id, new RemoteDriveEntry(id, type, item.optString("name", "game"), romPath, item.optString("savePath", ""), stateRelatives, memoryCardPaths, syncKind, item.optString("coverPath", ""), addedAt, lastPlayedAt, item.optLong("playMillis", 0L), remoteCollections));
        }
        return new ArrayList<>(library.values());
    }

    @Override
    List<RemoteDriveEntry> readRemoteDriveEntries(String rootId) throws Exception {
        // A missing manifest gives an empty list, so callers can treat a new folder as an empty
        // library.
        byte[] bytes = downloadGoogleDrivePath(rootId, "manifest.json");
        if (bytes == null) {
            return new ArrayList<>();
        }
        return parseRemoteDriveManifest(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    byte[] downloadGoogleDrivePath(String rootId, String relativePath) throws Exception {
        // Blank paths resolve to nothing, which lets callers pass empty manifest fields straight
        // through.
        if (relativePath == null || relativePath.trim().isEmpty()) {
            return null;
        }
        // Each segment is looked up by name under the previous folder. Empty segments are skipped:
        // "saves//a.srm" resolves saves then a.srm, while "///" splits to no segments and returns
        // null.
        String[] parts = relativePath.split("/");
        String parent = rootId;
        if (parent == null || parent.isEmpty()) {
            return null;
        }
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Segments before the last must be folders; the final one may be any type.
            String mime = i < parts.length - 1 ? "application/vnd.google-apps.folder" : null;
            String id = findGoogleDriveChild(parent, name, mime);
            // Any missing segment makes the whole path resolve to null, never to an exception.
            if (id == null) {
                return null;
            }
            if (i == parts.length - 1) {
                // alt=media returns the file content rather than its metadata.
                return googleDriveBytes("https://www.googleapis.com/drive/v3/files/" + urlEncode(id) + "?alt=media");
            }
            parent = id;
        }
        return null;
    }

    @Override
    boolean downloadGoogleDrivePathToFile(String rootId, String relativePath, File output) throws Exception {
        if (relativePath == null || relativePath.trim().isEmpty()) {
            return false;
        }
        // Same segment walk as downloadGoogleDrivePath, but the body is streamed to a file and
        // success is returned as a boolean.
        String[] parts = relativePath.split("/");
        String parent = rootId;
        if (parent == null || parent.isEmpty()) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            if (name == null || name.isEmpty()) {
                continue;
            }
            String mime = i < parts.length - 1 ? "application/vnd.google-apps.folder" : null;
            String id = findGoogleDriveChild(parent, name, mime);
            if (id == null) {
                return false;
            }
            if (i == parts.length - 1) {
                googleDriveToFile("https://www.googleapis.com/drive/v3/files/" + urlEncode(id) + "?alt=media", output);
                return true;
            }
            parent = id;
        }
        return false;
    }

    void googleDriveToFile(String url, File output) throws Exception {
        // Creates the temp folder if needed; failing to create it aborts before any network
        // request.
        if (output.getParentFile() != null && !output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
            throw new IOException("no se pudo crear la carpeta temporal de Drive");
        }
        HttpURLConnection connection = openGoogleDrive("GET", url, null);
        try {
            int code = connection.getResponseCode();
            // Any non-2xx status becomes "HTTP <code>", which needsDriveTokenRefresh checks for
            // 401.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream input = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                copyStream(input, stream);
            }
        } catch (Exception error) {
            deleteFileQuietly(output);
            throw error;
        } finally {
            // The connection is always released, whether the download succeeds or fails.
            connection.disconnect();
        }
    }

    @Override
    byte[] googleDriveBytes(String url) throws Exception {
        // Reads the whole body into memory, so it suits small files such as manifests, saves and
        // covers.
        HttpURLConnection connection = openGoogleDrive("GET", url, null);
        InputStream input = null;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            input = connection.getInputStream();
            return readAll(input);
        } finally {
            if (input != null) {
                try {
                    // A failure while closing is ignored so it cannot hide the result or the
                    // original error.
                    input.close();
                } catch (IOException ignored) {
                }
            }
            connection.disconnect();
        }
    }

    @Override
    HttpURLConnection openGoogleDrive(String method, String url, String contentType) throws Exception {
        // Fails before any network I/O when no token is held; the message contains "token", so
        // runDriveTask treats it as a reason to log in again.
        if (googleDriveAccessToken == null || googleDriveAccessToken.isEmpty()) {
            throw new IOException("Sin token OAuth Drive");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect timeout 30 s, read timeout 120 s, which leaves room for large ROM transfers.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + googleDriveAccessToken);
        // A content type marks a request that has a body, so output is enabled; the caller writes
        // the body and reads the response.
        if (contentType != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
        }
        return connection;
    }
}
