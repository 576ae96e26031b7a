/*
 * Runs a one-at-a-time queue of Google Drive transfers that download a synced game or upload a
 * game and its saves. Public entry points build a DriveTransfer, add it to the shared
 * driveTransfers list with enqueueDriveTransfer, and call startDriveTransferQueue. That method
 * claims the first pending item under driveTransferLock and runs downloadOneWorker or
 * uploadOneWorker on driveExecutor. When the worker finishes it hops back to the UI thread to
 * start the next item. Downloads merge remote saves, states, covers and collections into the local
 * library. Uploads rewrite the Drive manifest.json catalog.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares driveTransfers, activeDriveTransfer and remoteDriveLibrary with its base class. The list
 * and activeDriveTransfer are read and changed under driveTransferLock. The remote catalog is read
 * under remoteDriveLibraryLock.
 */
abstract class MainActivityDriveQueueFeature extends MainActivityDriveFeature {

    @Override
    DriveTransfer driveTransferFor(DriveTransferKind kind, String targetId) {
        synchronized (driveTransferLock) {
            // Scans from the newest entry backwards, so a re-queued transfer wins over an older
            // finished one with the same kind and target.
            for (int i = driveTransfers.size() - 1; i >= 0; i--) {
                DriveTransfer transfer = driveTransfers.get(i);
                if (isAutoSaveDriveTransfer(transfer)) continue;
                // Matches a pending or running transfer, a failed one, or one that completed
                // normally. A finished entry whose status is anything else without the error flag
                // is ignored, and the method returns null.
                if (transfer.kind == kind && transfer.targetId.equals(targetId) && (!transfer.done || transfer.error || "Completado".equals(transfer.status))) {
                    return transfer;
                }
            }
        }
        return null;
    }

    // Keeps the list at 32 entries by dropping finished transfers, oldest first.
    @Override
    void trimCompletedDriveTransfersLocked() {
        // Example: with 35 entries, needed is 3, and the first three finished, idle, non-active
        // entries in list order are removed. If fewer qualify, the list stays above 32.
        if (driveTransfers.size() <= 32) return;
        int needed = driveTransfers.size() - 32;
        for (int i = 0; i < driveTransfers.size() && needed > 0; i++) {
            DriveTransfer transfer = driveTransfers.get(i);
            if (transfer.done && !transfer.running && transfer != activeDriveTransfer) {
                driveTransfers.remove(i);
                // Steps back after removal so the element shifted into slot i is not skipped.
                i--;
                needed--;
            }
        }
    }

    @Override
    void repaintDriveProgress() {
        long now = System.currentTimeMillis();
        // Throttles repaints to one per 250 ms. Calls at 1000 and 1100 ms paint once, and the next
        // paint is allowed at 1250 ms or later. Calls inside the window are dropped, not deferred.
        if (now - lastDriveProgressUiAt < 250L) return;
        lastDriveProgressUiAt = now;
        runOnUiThread(() -> {
            // Rebuilds the library page only when it is visible, since that page shows transfer
            // progress.
            if (currentPage == UiPage.LIBRARY) showLibrary();
        });
    }

    @Override
    void downloadOneFromGoogleDrive(RemoteDriveEntry entry) {
        // The single-argument form always requests a saves-only download.
        downloadOneFromGoogleDrive(entry, true);
    }

    void downloadOneFromGoogleDrive(RemoteDriveEntry entry, boolean savesOnly) {
        requestGoogleDriveToken(() -> {
            // The id prefix differs for saves-only and full downloads, so both kinds for the same
            // game can be queued side by side without tripping the duplicate check in
            // enqueueDriveTransfer.
            enqueueDriveTransfer(new DriveTransfer((savesOnly ? "download-force-" : "download-") + entry.id, entry.id, entry.name, DriveTransferKind.DOWNLOAD, savesOnly));
            startDriveTransferQueue();
        });
    }

    @Override
    void downloadOneFromLibrary(RomEntry entry) {
        if (entry == null) return;
        // Finds the remote entry using the same identity key that uploads use as the catalog id.
        // It searches the cached catalog, not Drive itself.
        String id = safeRomIdentity(entry);
        RemoteDriveEntry remote = null;
        synchronized (remoteDriveLibraryLock) {
            for (RemoteDriveEntry item : remoteDriveLibrary) {
                if (item.id.equals(id)) {
                    remote = item;
                    break;
                }
            }
        }
        if (remote == null) {
            showStatus(tr("This game is not synced in Drive", "Este juego no esta sincronizado en Drive"));
            return;
        }
        downloadOneFromGoogleDrive(remote, true);
    }

    @Override
    void uploadOneToGoogleDrive(RomEntry entry) {
        if (entry == null) {
            showStatus(tr("No game selected", "No hay juego seleccionado"));
            return;
        }
        String id = safeRomIdentity(entry);
        // Whether the game is already in the cached remote catalog decides between a full upload
        // and a saves-only upload.
        boolean existsInDrive = false;
        synchronized (remoteDriveLibraryLock) {
            for (RemoteDriveEntry item : remoteDriveLibrary) {
                if (item.id.equals(id)) {
                    existsInDrive = true;
                    break;
                }
            }
        }
        if (existsInDrive) {
            uploadOneSaveOnlyToGoogleDrive(entry);
            return;
        }
        requestGoogleDriveToken(() -> {
            // A full upload is queued only for games the cached catalog does not yet list.
            enqueueDriveTransfer(new DriveTransfer("upload-" + id, id, entry.name, DriveTransferKind.UPLOAD));
            startDriveTransferQueue();
        });
    }

    @Override
    void uploadOneSaveOnlyToGoogleDrive(RomEntry entry) {
        requestGoogleDriveToken(() -> {
            // Uses its own id prefix, so a saves-only upload and a full upload of the same game do
            // not collide.
            enqueueDriveTransfer(new DriveTransfer("upload-saves-" + safeRomIdentity(entry), safeRomIdentity(entry), entry.name, DriveTransferKind.UPLOAD, true));
            startDriveTransferQueue();
        });
    }

    @Override
    void enqueueDriveTransfer(DriveTransfer transfer) {
        synchronized (driveTransferLock) {
            for (DriveTransfer existing : driveTransfers) {
                // Drops the request when an unfinished transfer with the same id is already queued
                // or running. A finished one with that id does not block a new attempt.
                if (existing.id.equals(transfer.id) && !existing.done) return;
            }
            driveTransfers.add(transfer);
            trimCompletedDriveTransfersLocked();
        }
        // Autosave transfers stay off the library view, so adding them does not trigger a repaint.
        if (!isAutoSaveDriveTransfer(transfer) && currentPage == UiPage.LIBRARY) showLibrary();
    }

    @Override
    void startDriveTransferQueue() {
        DriveTransfer transfer = null;
        synchronized (driveTransferLock) {
            // Only one transfer runs at a time. Later calls return here until the finally block
            // below clears activeDriveTransfer.
            if (activeDriveTransfer != null) return;
            for (DriveTransfer item : driveTransfers) {
                // Picks the first pending item in list order, which makes the queue first in,
                // first out.
                if (!item.done && !item.running) {
                    transfer = item;
                    break;
                }
            }
            if (transfer == null) return;
            activeDriveTransfer = transfer;
            // Marking running and setting activeDriveTransfer inside the lock stops a concurrent
            // call from claiming the same item.
            transfer.running = true;
            transfer.status = transfer.kind == DriveTransferKind.DOWNLOAD ? "Preparando descarga" : "Preparando subida";
        }
        DriveTransfer runningTransfer = transfer;
        boolean silentAutoSave = isAutoSaveDriveTransfer(runningTransfer);
        // Autosave transfers show only the small autosave indicator instead of the progress
        // banner, and the finally block undoes whichever one was shown.
        if (!silentAutoSave) {
            beginDriveProgress((runningTransfer.kind == DriveTransferKind.DOWNLOAD ? "Descargando " : "Subiendo ") + runningTransfer.label);
        } else {
            setAutoSaveIndicatorVisible(true);
        }
        driveExecutor.execute(() -> {
            try {
                if (runningTransfer.kind == DriveTransferKind.DOWNLOAD) {
                    RemoteDriveEntry remote = null;
                    synchronized (remoteDriveLibraryLock) {
                        for (RemoteDriveEntry item : remoteDriveLibrary) {
                            // Has no break, so if ids repeat in the catalog, the last matching
                            // entry is used.
                            if (item.id.equals(runningTransfer.targetId)) remote = item;
                        }
                    }
                    if (remote == null) throw new IOException("No existe en catalogo remoto");
                    downloadOneWorker(remote, runningTransfer);
                } else {
                    RomEntry local = null;
                    // Uploads look up the game in a snapshot of the local library by identity. If
                    // it was removed after queueing, the transfer fails with an IOException.
                    for (RomEntry item : driveLibrarySnapshot()) {
                        if (safeRomIdentity(item).equals(runningTransfer.targetId)) {
                            local = item;
                            break;
                        }
                    }
                    if (local == null) throw new IOException("No existe en biblioteca local");
                    uploadOneWorker(local, runningTransfer);
                }
                runningTransfer.progress = 1.0;
                runningTransfer.status = "Completado";
            } catch (Throwable error) {
                runningTransfer.error = true;
                // The exception message becomes the status shown to the user, with a generic
                // fallback when it is null.
                runningTransfer.status = error.getMessage() == null ? "Error" : error.getMessage();
                logDriveError(runningTransfer.kind == DriveTransferKind.DOWNLOAD ? "downloadOneWorker" : "uploadOneWorker", "Transferencia " + runningTransfer.label + ": " + describeDriveError(error), error);
            } finally {
                // Runs on success and on failure, so the queue never stays blocked on a finished
                // transfer.
                runningTransfer.running = false;
                runningTransfer.done = true;
                synchronized (driveTransferLock) {
                    if (activeDriveTransfer == runningTransfer) activeDriveTransfer = null;
                    if (silentAutoSave) {
                        // Autosave entries are removed outright once done, keeping them out of
                        // driveTransfers. Other entries stay for display until trimming drops
                        // them.
                        driveTransfers.remove(runningTransfer);
                    } else {
                        trimCompletedDriveTransfersLocked();
                    }
                }
                if (silentAutoSave) setAutoSaveIndicatorVisible(false); else endDriveProgress();
                // The next transfer starts from the UI thread, chaining the queue until no pending
                // item remains or the activity is finishing.
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (!silentAutoSave && currentPage == UiPage.LIBRARY) showLibrary();
                    startDriveTransferQueue();
                });
            }
        });
    }

    @Override
    boolean isAutoSaveDriveTransfer(DriveTransfer transfer) {
        // Only transfers whose id starts with the autosave prefix count as autosaves. A null
        // transfer or a null id is never one.
        return transfer != null && transfer.id != null && transfer.id.startsWith("autosave-saves-");
    }

    @Override
    void downloadOneWorker(RemoteDriveEntry entry, DriveTransfer transfer) throws Exception {
        boolean savesOnly = transfer.savesOnly;
        if (entry == null) throw new IOException("Entrada remota vacia");
        if (entry.id == null || entry.id.isEmpty()) throw new IOException("Identificador remoto vacio");
        // Every sync path is resolved relative to this folder at the Drive root, created if
        // needed. Its id is kept in googleDriveFolderId.
        String syncId = ensureGoogleDriveFolder("Nelkano Sync", "root");
        googleDriveFolderId = syncId;
        List<String> paths = new ArrayList<>();
        Set<String> allowMissing = new HashSet<>();
        // A PS1 state-only entry carries no ROM. It downloads only the states that match the local
        // game plus memory cards with a valid slot.
        if (entry.isPs1StateOnly()) {
            for (String path : entry.statePaths) {
                if (isSyncStatePath(path, findLocalByIdentity(entry.id))) {
                    paths.add(path);
                    String screenshot = driveStateScreenshotPath(path);
                    if (!screenshot.isEmpty()) {
                        paths.add(screenshot);
                        // State screenshots are optional. A missing one is skipped instead of
                        // failing the whole download.
                        allowMissing.add(screenshot);
                    }
                }
            }
            for (String path : entry.memoryCardPaths) {
                if (ps1MemoryCardSlotForPath(entry.id, path) >= 0) paths.add(path);
            }
        } else {
            // A full entry needs a ROM path. Save, cover and states follow when present, and only
            // states under a "/states/" directory are taken.
            if (entry.romPath == null || entry.romPath.isEmpty()) throw new IOException("Falta romPath del juego remoto");
            paths.add(entry.romPath);
            if (!entry.savePath.isEmpty()) paths.add(entry.savePath);
            if (entry.coverPath != null && !entry.coverPath.isEmpty()) paths.add(entry.coverPath);
            if (entry.statePaths != null) {
                for (String path : entry.statePaths) {
                    if (path != null && !path.isEmpty() && path.replace('\\', '/').contains("/states/")) {
                        paths.add(path);
                        String screenshot = driveStateScreenshotPath(path);
                        if (!screenshot.isEmpty()) {
                            paths.add(screenshot);
                            allowMissing.add(screenshot);
                        }
                    }
                }
            }
        }
        long totalBytes = 0;
        // Each file counts at least 1 byte, so a zero or unknown size still moves progress and
        // totalBytes never stays 0.
        for (String path : paths) totalBytes += Math.max(1, googleDrivePathSize(syncId, path));
        // The cache folder is resolved through resolveInsideDirectory, so a remote id cannot
        // escape the drive-one directory. Old contents are cleared before downloading.
        File dir = resolveInsideDirectory(new File(getCacheDir(), "drive-one"), entry.id);
        deleteDirectoryQuietly(dir);
        long doneBytes = 0;
        for (String path : paths) {
            transfer.status = "Bajando " + new File(path).getName();
            setDriveProgressMessage(transfer.status);
            // Each remote path is checked in the same way, so a path such as "../x" throws instead
            // of writing outside dir.
            File out = resolveInsideDirectory(dir, path);
            out.getParentFile().mkdirs();
            // RPG Maker ROM archives are streamed straight to disk. Every other file is read fully
            // into memory first.
            if (entry.type == RomType.RPG_MAKER && path.equals(entry.romPath)) {
                if (!downloadGoogleDrivePathToFile(syncId, path, out)) throw new IOException("No existe " + path);
            } else {
                byte[] data = downloadGoogleDrivePath(syncId, path);
                if (data == null) {
                    if (allowMissing.contains(path)) {
                        // A skipped optional file still counts its 1-byte share, so progress can
                        // reach 1.0.
                        doneBytes += 1;
                        continue;
                    }
                    throw new IOException("No existe " + path);
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(data);
                }
            }
            doneBytes += Math.max(1, out.length());
            // Example: a 1000-byte ROM plus a missing screenshot gives totalBytes 1001. After the
            // ROM, progress is 1000/1001.
            transfer.progress = Math.min(1.0, doneBytes / (double) Math.max(1, totalBytes));
            repaintDriveProgress();
        }
        RomEntry target = findLocalByIdentity(entry.id);
        boolean downloadedSaveOnly = false;
        if (target == null) {
            // With no local match, a state-only PS1 entry has nothing to attach to. Other entries
            // are imported from the downloaded ROM.
            if (entry.isPs1StateOnly()) throw new IOException("Los datos PS1 requieren que el disco este importado localmente");
            File romFile = resolveInsideDirectory(dir, entry.romPath);
            target = entry.type == RomType.RPG_MAKER
                    ? importRemoteRpgMakerArchive(entry, romFile)
                    : importRemoteRom(entry, readFile(romFile));
        } else if (!savesOnly && target.lastPlayedAt > entry.lastPlayedAt && entry.lastPlayedAt > 0) {
            downloadedSaveOnly = true;
            transfer.status = "Local mas reciente; no se pisan guardados";
            setDriveProgressMessage(transfer.status);
        } else {
            // Saves-only downloads take the remote play time and timestamp as they are. Otherwise
            // they only move forward: local 100 and remote 200 give 200.
            if (savesOnly || entry.lastPlayedAt > target.lastPlayedAt) target.lastPlayedAt = entry.lastPlayedAt;
            if (savesOnly || entry.playMillis > target.playMillis) target.playMillis = entry.playMillis;
            if (entry.isPs1StateOnly()) {
                String identity = romIdentity(target);
                for (String path : entry.memoryCardPaths) {
                    int slot = ps1MemoryCardSlotForPath(identity, path);
                    if (slot < 0) continue;
                    // Memory cards are written only for PS1 state-only entries, keyed by slot.
                    // Paths with no valid slot are skipped.
                    writePs1MemoryCardBytes(target, identity, slot, readFile(resolveInsideDirectory(dir, path)));
                }
            }
        }
        // Collections are always replaced by the remote set, even when local saves are kept. They
        // pass through the string form and are parsed back.
        target.collections.clear();
        target.collections.addAll(parseCollectionsValue(collectionsValue(entry.collections)));
        mergeCollectionsCatalog(target.collections);
        if (!downloadedSaveOnly && !entry.savePath.isEmpty()) {
            writeSyncSaveBytes(target, readFile(resolveInsideDirectory(dir, entry.savePath)));
        }
        // When local data is kept, the remote cover is still written if the local game has no
        // valid cover.
        if (entry.coverPath != null && !entry.coverPath.isEmpty() && (!downloadedSaveOnly || !hasValidCoverPath(target))) {
            writeSyncCoverBytes(target, readFile(resolveInsideDirectory(dir, entry.coverPath)), entry.coverPath);
        }
        if (!downloadedSaveOnly) {
            for (int i = 0; i < entry.statePaths.size(); i++) {
                String statePath = entry.statePaths.get(i);
                if (isSyncStatePath(statePath, target)) {
                    byte[] stateData = readFile(resolveInsideDirectory(dir, statePath));
                    // Downloaded states get local names numbered from 1 in remote order.
                    String localStateName = driveStateLocalName(statePath, i + 1, target);
                    writeSyncStateBytes(target, localStateName, stateData);
                    String screenshotPath = driveStateScreenshotPath(statePath);
                    File screenshot = screenshotPath.isEmpty() ? null : resolveInsideDirectory(dir, screenshotPath);
                    // Screenshots are optional, so a missing one is skipped after its state is
                    // written.
                    if (screenshot != null && screenshot.isFile()) {
                        writeSyncStateScreenshotFile(target, localStateName, screenshot);
                    }
                }
            }
        }
        saveLibrary();
        saveGoogleDrivePreferences();
        // The temporary folder is deleted only at the end of a successful run. After a failure it
        // stays until the next download of the same id clears it.
        deleteDirectoryQuietly(dir);
    }

    private static File resolveInsideDirectory(File base, String child) throws IOException {
        // Compares canonical paths, so "..", and links the platform resolves, are judged by their
        // real location. The base folder itself is also refused, because a separator must follow
        // the base path.
        File resolved = new File(base, child);
        String basePath = base.getCanonicalPath();
        String resolvedPath = resolved.getCanonicalPath();
        if (!resolvedPath.startsWith(basePath + File.separator)) {
            throw new IOException("Ruta remota no valida: " + child);
        }
        return resolved;
    }

    @Override
    void uploadOneWorker(RomEntry entry, DriveTransfer transfer) throws Exception {
        String syncId = ensureGoogleDriveFolder("Nelkano Sync", "root");
        googleDriveFolderId = syncId;
        transfer.status = (transfer.savesOnly ? "Subiendo guardados de " : "Subiendo ") + entry.name;
        boolean silentAutoSave = isAutoSaveDriveTransfer(transfer);
        if (!silentAutoSave) setDriveProgressMessage(transfer.status);
        // Reads the remote catalog fresh from Drive instead of using the cached copy, so the
        // conflict check and the rewritten manifest use the current state.
        List<RemoteDriveEntry> remoteList = readRemoteDriveEntries(syncId);
        String entryId = romIdentity(entry);
        RemoteDriveEntry previous = null;
        for (RemoteDriveEntry remote : remoteList) {
            if (remote.id.equals(entryId)) {
                previous = remote;
                break;
            }
        }
        // If Drive was played more recently and the user declines, the upload fails before
        // anything is exported.
        if (previous != null && previous.lastPlayedAt > entry.lastPlayedAt && !confirmUploadOlderLocal(entry.name, previous.lastPlayedAt, entry.lastPlayedAt)) {
            throw new IOException("Drive tiene una version mas reciente de " + entry.name);
        }
        JSONObject uploaded = exportGoogleDriveEntry(syncId, entry, previous == null);
        if (uploaded == null) throw new IOException("No se pudo preparar " + entry.name);
        // Fills fields the export left empty from the previous catalog entry, so a partial upload
        // does not drop remote data.
        uploaded = mergeDriveEntry(uploaded, previous, transfer.savesOnly);
        transfer.progress = 0.75;
        if (!silentAutoSave) repaintDriveProgress();
        if (!silentAutoSave) setDriveProgressMessage(tr("Updating Drive catalog...", "Actualizando catálogo de Drive..."));
        JSONObject manifest = new JSONObject();
        manifest.put("version", 1);
        manifest.put("updatedAt", System.currentTimeMillis());
        // The whole manifest is rewritten with the current local collections catalog.
        manifest.put("collections", collectionsJsonArray(collectionsCatalogSnapshot()));
        JSONArray library = new JSONArray();
        for (RemoteDriveEntry remote : remoteList) {
            // Keeps every other game and replaces this game's entry, which moves it to the end of
            // the library array.
            if (!remote.id.equals(entryId)) library.put(remoteToJson(remote));
        }
        library.put(uploaded);
        manifest.put("library", library);
        uploadGoogleDriveFile(syncId, "manifest.json", manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        transfer.progress = 1.0;
        // Reloads the cached catalog so later lookups in uploadOneToGoogleDrive see the new entry.
        refreshRemoteDriveCatalog(true);
    }

    @Override
    JSONObject remoteToJson(RemoteDriveEntry entry) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", entry.id);
        // The system is stored as the enum constant name.
        json.put("system", entry.type.name());
        json.put("name", entry.name);
        json.put("syncKind", entry.syncKind);
        json.put("romPath", entry.romPath);
        json.put("savePath", entry.savePath);
        // A null cover path is written as an empty string. The other fields are written as they
        // are.
        json.put("coverPath", entry.coverPath == null ? "" : entry.coverPath);
        JSONArray states = new JSONArray();
        for (String state : entry.statePaths) states.put(state);
        json.put("statePaths", states);
        JSONArray cards = new JSONArray();
        for (String card : entry.memoryCardPaths) cards.put(card);
        json.put("memoryCardPaths", cards);
        json.put("collections", collectionsJsonArray(entry.collections));
        json.put("addedAt", entry.addedAt);
        json.put("lastPlayedAt", entry.lastPlayedAt);
        json.put("playMillis", entry.playMillis);
        return json;
    }

    @Override
    int indexOfRemoteEntry(List<RemoteDriveEntry> list, String id) {
        // Returns -1 for a null list, a null or empty id, or no match. Null list items are
        // skipped.
        if (list == null || id == null || id.isEmpty()) return -1;
        for (int i = 0; i < list.size(); i++) {
            RemoteDriveEntry entry = list.get(i);
            if (entry != null && id.equals(entry.id)) return i;
        }
        return -1;
    }

    @Override
    JSONObject mergeDriveEntry(JSONObject uploaded, RemoteDriveEntry previous, boolean savesOnly) throws Exception {
        // With nothing uploaded, the previous entry is returned as JSON, or an empty object if
        // there is none.
        if (uploaded == null) return previous == null ? new JSONObject() : remoteToJson(previous);
        if (previous == null) return uploaded;
        if (uploaded.optString("romPath", "").isEmpty() && previous.romPath != null && !previous.romPath.isEmpty()) {
            uploaded.put("romPath", previous.romPath);
        }
        if (savesOnly && uploaded.optString("romPath", "").isEmpty()
                && previous.romPath != null && !previous.romPath.isEmpty()) {
            uploaded.put("romPath", previous.romPath);
        }
        // State paths are a union that keeps order: uploaded ones first, then previous ones not
        // yet seen. Uploaded [a,b] and previous [b,c] give [a,b,c].
        JSONArray states = new JSONArray();
        Set<String> seenStates = new LinkedHashSet<>();
        JSONArray uploadedStates = uploaded.optJSONArray("statePaths");
        if (uploadedStates != null) {
            for (int i = 0; i < uploadedStates.length(); i++) {
                String value = uploadedStates.optString(i, "");
                if (value != null && !value.isEmpty() && seenStates.add(value)) states.put(value);
            }
        }
        if (previous.statePaths != null) {
            for (String value : previous.statePaths) {
                if (value != null && !value.isEmpty() && seenStates.add(value)) states.put(value);
            }
        }
        uploaded.put("statePaths", states);
        // Memory card paths are merged in the same way, with empty values dropped.
        JSONArray cards = new JSONArray();
        Set<String> seenCards = new LinkedHashSet<>();
        JSONArray uploadedCards = uploaded.optJSONArray("memoryCardPaths");
        if (uploadedCards != null) {
            for (int i = 0; i < uploadedCards.length(); i++) {
                String value = uploadedCards.optString(i, "");
                if (!value.isEmpty() && seenCards.add(value)) cards.put(value);
            }
        }
        for (String value : previous.memoryCardPaths) {
            if (value != null && !value.isEmpty() && seenCards.add(value)) cards.put(value);
        }
        uploaded.put("memoryCardPaths", cards);
        if (uploaded.optString("syncKind", "").isEmpty() && previous.syncKind != null && !previous.syncKind.isEmpty()) {
            uploaded.put("syncKind", previous.syncKind);
        }
        if (uploaded.optString("savePath", "").isEmpty() && previous.savePath != null && !previous.savePath.isEmpty()) {
            uploaded.put("savePath", previous.savePath);
        }
        // Play time never goes down. The larger of the uploaded and previous values is kept.
        if (uploaded.optLong("playMillis", 0L) < previous.playMillis) {
            uploaded.put("playMillis", previous.playMillis);
        }
        if (uploaded.optString("coverPath", "").isEmpty() && previous.coverPath != null && !previous.coverPath.isEmpty()) {
            uploaded.put("coverPath", previous.coverPath);
        }
        JSONArray uploadedCollections = uploaded.optJSONArray("collections");
        // Previous collections are carried over only in saves-only uploads that bring none of
        // their own. A full upload with no collections clears them.
        if (savesOnly && (uploadedCollections == null || uploadedCollections.length() == 0)
                && previous.collections != null && !previous.collections.isEmpty()) {
            uploaded.put("collections", collectionsJsonArray(previous.collections));
        }
        return uploaded;
    }

    // Blocks the calling worker thread until the user answers; on the UI thread the upload proceeds without asking.
    @Override
    boolean confirmUploadOlderLocal(String name, long remoteLastPlayed, long localLastPlayed) throws InterruptedException {
        // Runs on a worker thread. The dialog is built on the UI thread while this thread waits on
        // the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) return true;
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the click lambda hand back the answer. It stays false unless
        // "Subir local" is pressed, so cancelling or closing the dialog any other way declines.
        boolean[] result = new boolean[]{false};
        runOnUiThread(() -> {
            AndroidSettingsDialogChrome.DialogView shell = AndroidSettingsDialogChrome.buildCompact(this, titleText("Conflicto Drive"));
            Dialog dialog = shell.dialog;
            LinearLayout panel = shell.panel;
            TextView text = mutedText("Drive tiene una version mas reciente de " + name + ".\nDrive: " + relativeTime(remoteLastPlayed) + "\nLocal: " + relativeTime(localLastPlayed) + "\nSubir local igualmente?");
            text.setTextSize(14);
            text.setTextColor(DesignTokens.COLOR_TEXT_MUTED);
            panel.addView(text, new LinearLayout.LayoutParams(-1, -2));
            addVerticalGap(panel, 16);
            LinearLayout buttons = horizontal();
            TextView cancel = modalButton("Cancelar");
            cancel.setOnClickListener(view -> dialog.dismiss());
            TextView proceed = modalButton("Subir local");
            proceed.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_ACTION_PRIMARY_BG, 8));
            proceed.setOnClickListener(view -> {
                result[0] = true;
                dialog.dismiss();
            });
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1));
            LinearLayout.LayoutParams proceedParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            proceedParams.setMargins(dp(12), 0, 0, 0);
            buttons.addView(proceed, proceedParams);
            panel.addView(buttons, new LinearLayout.LayoutParams(-1, dp(44)));
            // The callback passed here is the only thing that counts down the latch. The await
            // below returns only after it runs.
            attachGamepadDialog(dialog, shell.scroll, () -> latch.countDown());
            AndroidSettingsDialogChrome.show(this, dialog, 440, 300);
        });
        latch.await();
        return result[0];
    }

}
