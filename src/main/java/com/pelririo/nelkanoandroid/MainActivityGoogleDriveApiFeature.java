/*
 * Uploads an emulator library entry's files to Google Drive and writes synced saves and states
 * back to local storage, with backups. exportGoogleDriveEntry builds folders under Nelkano_sync
 * through ensureGoogleDrivePath. It then uploads the ROM, save, cover and state files and returns
 * a JSON record of their remote paths. PS1 entries take a separate route that syncs only states
 * and memory cards. All lookups go through findGoogleDriveChildInfo, which can answer from
 * googleDriveChildrenCache when bulk-read caching is on. Every upload finds an existing file by
 * name first, then replaces its content in place or creates a new one.
 */
package com.pelririo.nelkanoandroid;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class MainActivityGoogleDriveApiFeature extends MainActivityGoogleDriveFeature {

    JSONObject exportGoogleDriveEntry(String folderId, RomEntry entry) throws Exception {
        return exportGoogleDriveEntry(folderId, entry, true);
    }

    /**
     * Returns null when the entry has no ROM file and is not an RPG Maker project folder, so no
     * record is made for it. Every remote name has the form "<safe name>--<identity>..." and lives
     * in a per-system folder such as "Nelkano_sync/saves/gba". The returned JSON holds these paths
     * relative to folderId. A path is empty when that part was not uploaded, for example romPath
     * when includeRom is false.
     */
    JSONObject exportGoogleDriveEntry(String folderId, RomEntry entry, boolean includeRom) throws Exception {
        if (entry != null && entry.type == RomType.PS1) return exportPs1GoogleDriveEntry(folderId, entry);
        File rom = new File(entry.path);
        boolean rpgMakerProject = entry.type == RomType.RPG_MAKER && rom.isDirectory();
        if (!rom.isFile() && !rpgMakerProject) return null;
        String id = romIdentity(entry);
        String systemFolder = entry.type.name().toLowerCase(Locale.ROOT);
        String safeName = safeDriveFileName(entry.displayName());
        // An RPG Maker project is a folder, so it is uploaded as a zip built by
        // createRpgMakerProjectSyncArchive rather than as the raw file.
        String extension = rpgMakerProject ? "zip" : extensionOf(rom.getName());
        String romPath = "";
        String coverPath = "";
        if (includeRom) {
            romPath = "Nelkano_sync/roms/" + systemFolder + "/" + safeName + "--" + id + "." + extension;
        }
        if (includeRom) {
            String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/roms/" + systemFolder);
            File romUpload = rpgMakerProject ? createRpgMakerProjectSyncArchive(entry, id) : rom;
            try {
                uploadGoogleDriveFile(targetFolder, romPath.substring(romPath.lastIndexOf('/') + 1), romUpload);
            } finally {
                // Only the temporary project archive is removed, and it is removed even if the
                // upload throws. The user's own ROM file is never deleted here.
                if (romUpload != rom) deleteFileQuietly(romUpload);
            }
        }
        String savePath = "";
        if (rpgMakerProject) {
            // RPG Maker saves are a folder too, so they are zipped into a ".save.zip". A null
            // archive means nothing is uploaded and savePath stays empty.
            File saveArchive = createRpgMakerSaveSyncArchive(entry, id);
            if (saveArchive != null) {
                try {
                    String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/saves/" + systemFolder);
                    savePath = "Nelkano_sync/saves/" + systemFolder + "/" + safeName + "--" + id + ".save.zip";
                    uploadGoogleDriveFile(targetFolder, savePath.substring(savePath.lastIndexOf('/') + 1), saveArchive);
                } finally {
                    deleteFileQuietly(saveArchive);
                }
            }
        } else {
            // Other systems sync a single save file. A missing file leaves savePath empty and
            // creates no saves folder on Drive.
            File save = saveFileForSync(entry);
            if (save != null && save.isFile()) {
                String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/saves/" + systemFolder);
                savePath = "Nelkano_sync/saves/" + systemFolder + "/" + safeName + "--" + id + ".sav";
                uploadGoogleDriveFile(targetFolder, savePath.substring(savePath.lastIndexOf('/') + 1), save);
            }
        }
        // The screenshot of the selected save slot takes priority as the cover. The entry's normal
        // cover art is used only when no such image file exists.
        File cover = selectedSaveSlotImage(entry);
        if (cover == null || !cover.isFile()) cover = coverFileForEntry(entry);
        if (cover != null && cover.isFile()) {
            String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/images/" + systemFolder);
            coverPath = "Nelkano_sync/images/" + systemFolder + "/" + safeName + "--" + id + "--cover." + coverFileExtension(cover.getName());
            uploadGoogleDriveFile(targetFolder, coverPath.substring(coverPath.lastIndexOf('/') + 1), cover);
        }
        JSONArray statePaths = new JSONArray();
        List<String> stateExtensions = stateExtensions(entry);
        if (!stateExtensions.isEmpty()) {
            // The filter keeps only files whose name ends in one of the entry's state extensions.
            // For example, with the extension "st", "slot1.st" passes and "slot1.png" does not.
            File[] files = stateDirFor(entry).listFiles((dir, name) -> {
                for (String stateExtension : stateExtensions) {
                    if (name.endsWith("." + stateExtension)) return true;
                }
                return false;
            });
            if (files != null) {
                List<File> stateFiles = new ArrayList<>();
                Collections.addAll(stateFiles, files);
                // Sorting by name makes the order of statePaths the same on every export, whatever
                // order listFiles returned.
                stateFiles.sort(Comparator.comparing(File::getName));
                String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/states/" + systemFolder);
                // State screenshots go into the same images folder as the cover. They keep their
                // local file name after the "<safe name>--<identity>--" prefix.
                String stateImageFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/images/" + systemFolder);
                for (int i = 0; i < stateFiles.size(); i++) {
                    String driveName = safeName + "--" + id + "--" + stateFiles.get(i).getName();
                    uploadGoogleDriveFile(targetFolder, driveName, stateFiles.get(i));
                    statePaths.put("Nelkano_sync/states/" + systemFolder + "/" + driveName);
                    File image = new SaveStateInfo(entry, stateFiles.get(i)).screenshot();
                    if (image != null && image.isFile()) {
                        uploadGoogleDriveFile(stateImageFolder, safeName + "--" + id + "--" + image.getName(), image);
                    }
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("system", entry.type.name());
        json.put("name", entry.name);
        json.put("romPath", romPath);
        json.put("savePath", savePath);
        json.put("coverPath", coverPath);
        json.put("statePaths", statePaths);
        json.put("collections", collectionsJsonArray(entry.collections));
        json.put("addedAt", entry.addedAt);
        json.put("lastPlayedAt", entry.lastPlayedAt);
        json.put("playMillis", entry.playMillis);
        return json;
    }

    /**
     * Walks the slash-separated path one segment at a time, finding or creating each folder under
     * the previous one. It returns the id of the last folder. Empty segments from leading or
     * doubled slashes are skipped. An empty path returns parentId unchanged.
     */
    String ensureGoogleDrivePath(String parentId, String path) throws Exception {
        String current = parentId;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            current = ensureGoogleDriveFolder(part, current);
        }
        return current;
    }

    String ensureGoogleDriveFolder(String name, String parentId) throws Exception {
        if (name == null || name.trim().isEmpty()) throw new IOException(tr("Invalid Drive folder name", "Nombre de carpeta de Drive inválido"));
        if (parentId == null || parentId.trim().isEmpty()) throw new IOException(tr("Invalid Drive parent id", "Id padre de Drive inválido"));
        // Reuses a folder of the same name under the parent, so repeated exports do not create
        // duplicate folders. A new folder is made only when the lookup finds none.
        String existing = findGoogleDriveChild(parentId, name, "application/vnd.google-apps.folder");
        if (existing != null) return existing;
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("mimeType", "application/vnd.google-apps.folder");
        body.put("parents", new JSONArray().put(parentId));
        // Only the id field is requested, which is all the caller needs to go one level deeper.
        JSONObject created = new JSONObject(googleDriveRequest("POST", "https://www.googleapis.com/drive/v3/files?fields=id", "application/json", body.toString().getBytes(StandardCharsets.UTF_8)));
        return created.getString("id");
    }

    String findGoogleDriveChild(String parentId, String name, String mimeType) throws Exception {
        JSONObject info = findGoogleDriveChildInfo(parentId, name, mimeType);
        // Gives null both when no child matches and when the match carries no id.
        return info == null ? null : info.optString("id", null);
    }

    /**
     * PS1 entries sync only save states and memory cards. The ROM, save and cover paths in the
     * record are left empty, and syncKind marks the record so a reader can tell it apart.
     */
    JSONObject exportPs1GoogleDriveEntry(String folderId, RomEntry entry) throws Exception {
        String id = romIdentity(entry);
        String safeName = safeDriveFileName(entry.displayName());
        JSONArray statePaths = new JSONArray();
        File[] files = stateDirFor(entry).listFiles((dir, name) -> name.endsWith(".ps1state"));
        if (files != null && files.length > 0) {
            List<File> stateFiles = new ArrayList<>();
            Collections.addAll(stateFiles, files);
            stateFiles.sort(Comparator.comparing(File::getName));
            // The Drive folders are created only when at least one ".ps1state" file exists.
            String targetFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/states/ps1");
            String stateImageFolder = ensureGoogleDrivePath(folderId, "Nelkano_sync/images/ps1");
            for (File state : stateFiles) {
                String driveName = safeName + "--" + id + "--" + state.getName();
                uploadGoogleDriveFile(targetFolder, driveName, state);
                statePaths.put("Nelkano_sync/states/ps1/" + driveName);
                File image = new SaveStateInfo(entry, state).screenshot();
                if (image.isFile()) uploadGoogleDriveFile(stateImageFolder, safeName + "--" + id + "--" + image.getName(), image);
            }
        }
        JSONArray cardPaths = new JSONArray();
        File[] cardFiles = Ps1MemoryCardStore.filesFor(getFilesDir(), Ps1MemoryCardStore.identityFor(entry));
        // Memory cards get a folder per game identity, not the flat "<name>--<id>" naming used for
        // other saves. This lets each slot keep a fixed name.
        String cardRemoteFolder = "Nelkano_sync/saves/ps1/" + id;
        String cardTargetFolder = ensureGoogleDrivePath(folderId, cardRemoteFolder);
        // Slots are numbered from one on Drive, so array index 0 becomes "slot1.mcr". Cards that
        // are missing or fail isValid are skipped. memoryCardPaths can therefore list, say, only
        // slot1 and slot3.
        for (int slot = 0; slot < cardFiles.length; slot++) {
            File card = cardFiles[slot];
            if (card.isFile() && Ps1MemoryCardStore.isValid(Ps1MemoryCardStore.read(card))) {
                String remoteName = "slot" + (slot + 1) + ".mcr";
                uploadGoogleDriveFile(cardTargetFolder, remoteName, card);
                cardPaths.put(cardRemoteFolder + "/" + remoteName);
            }
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("system", RomType.PS1.name());
        json.put("name", entry.name);
        json.put("syncKind", "ps1_state_only");
        json.put("romPath", "");
        json.put("savePath", "");
        json.put("coverPath", "");
        json.put("statePaths", statePaths);
        json.put("memoryCardPaths", cardPaths);
        json.put("collections", collectionsJsonArray(entry.collections));
        json.put("addedAt", entry.addedAt);
        json.put("lastPlayedAt", entry.lastPlayedAt);
        json.put("playMillis", entry.playMillis);
        return json;
    }

    /**
     * Returns the first child of parentId with this exact name, or null. When mimeType is non-null
     * it also has to match, which lets callers insist on a folder. A null or empty parent or name
     * returns null without any request.
     */
    JSONObject findGoogleDriveChildInfo(String parentId, String name, String mimeType) throws Exception {
        if (parentId == null || parentId.isEmpty() || name == null || name.isEmpty()) return null;
        // In bulk-read mode the parent's whole listing is fetched once and kept. Later name
        // lookups under the same parent are then answered from memory with no further requests.
        if (googleDriveBulkReadCacheEnabled) {
            Map<String, JSONObject> children = googleDriveChildrenCache.get(parentId);
            if (children == null) {
                children = listGoogleDriveChildren(parentId);
                googleDriveChildrenCache.put(parentId, children);
            }
            JSONObject cached = children.get(name);
            if (cached == null) return null;
            // A cached entry with a different type counts as not found. Without the cache, the
            // same rule is enforced by the query's mimeType clause.
            if (mimeType != null && !mimeType.equals(cached.optString("mimeType", ""))) return null;
            return cached;
        }
        // Drive query literals escape backslashes and single quotes
        String query = "'" + parentId + "' in parents and name='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed=false";
        if (mimeType != null) query += " and mimeType='" + mimeType + "'";
        String url = "https://www.googleapis.com/drive/v3/files?q=" + urlEncode(query) + "&fields=files(id,name,mimeType,size)&pageSize=10";
        JSONObject response = new JSONObject(googleDriveRequest("GET", url, null, null));
        JSONArray files = response.optJSONArray("files");
        // Only the first returned match is used. Duplicates with the same name in one folder are
        // not told apart.
        return files == null || files.length() == 0 ? null : files.optJSONObject(0);
    }

    /**
     * A null array is uploaded as an empty file rather than rejected.
     */
    void uploadGoogleDriveFile(String parentId, String name, byte[] bytes) throws Exception {
        byte[] data = bytes == null ? new byte[0] : bytes;
        try (ByteArrayInputStream input = new ByteArrayInputStream(data)) {
            uploadGoogleDriveFile(parentId, name, input);
        }
    }

    void uploadGoogleDriveFile(String parentId, String name, File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            uploadGoogleDriveFile(parentId, name, input);
        }
    }

    void uploadGoogleDriveFile(String parentId, String name, InputStream input) throws Exception {
        // The name lookup decides between updating the file's content in place, which keeps its
        // Drive id, and creating a new file.
        String existing = findGoogleDriveChild(parentId, name, null);
        if (name == null || name.trim().isEmpty()) throw new IOException(tr("Invalid Drive file name", "Nombre de fichero Drive inválido"));
        if (existing != null) {
            uploadExistingGoogleDriveFile(existing, input);
            return;
        }
        // The nanoTime suffix makes each multipart boundary different from the last. The boundary
        // text must not appear inside the metadata or the file bytes.
        String boundary = "nelkano-" + System.nanoTime();
        JSONObject metadata = new JSONObject();
        metadata.put("name", name);
        metadata.put("parents", new JSONArray().put(parentId));
        // This is the first half of a multipart/related body: a JSON part with the name and
        // parent, then the header of the binary part. The file bytes follow, and then the closing
        // boundary in end.
        byte[] metadataBytes = ("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = openGoogleDrive("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id", "multipart/related; boundary=" + boundary);
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // Chunked streaming sends the body in 1 MiB pieces. HttpURLConnection then does not have
        // to buffer the whole file in memory to work out a Content-Length.
        connection.setChunkedStreamingMode(1048576);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(metadataBytes);
            copyStream(input, output);
            output.write(end);
        }
        // A non-2xx status is raised as an IOException that carries the status code and Drive's
        // error body.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            InputStream error = connection.getErrorStream();
            String body = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8);
            throw new IOException("HTTP " + code + ": " + body);
        }
        // The success body is read fully and thrown away before the connection is disconnected.
        try (InputStream success = connection.getInputStream()) {
            readAll(success);
        } finally { connection.disconnect(); }
    }

    /**
     * Replaces only the content of an existing Drive file, so its id, name and parents stay the
     * same.
     */
    void uploadExistingGoogleDriveFile(String fileId, InputStream input) throws Exception {
        HttpURLConnection connection = openGoogleDrive("POST", "https://www.googleapis.com/upload/drive/v3/files/" + urlEncode(fileId) + "?uploadType=media&fields=id", "application/octet-stream");
        // HttpURLConnection does not accept PATCH as a request method. The request is therefore
        // sent as POST, and the header asks Drive to treat it as the PATCH that a media update
        // needs.
        connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setChunkedStreamingMode(1048576);
        OutputStream output = connection.getOutputStream();
        // If copying fails, the stream is still closed and any close error is attached to the
        // first error. This way the original cause is the one that reaches the caller.
        try { copyStream(input, output); }
        catch (Throwable e) {
            try { output.close(); } catch (Throwable closeError) { e.addSuppressed(closeError); }
            throw e;
        }
        // The request body has to be closed before getResponseCode, which is the point where the
        // response is read.
        output.close();
        invalidateSaveStateIndex();
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            InputStream error = connection.getErrorStream();
            String body = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8);
            throw new IOException("HTTP " + code + ": " + body);
        }
        try (InputStream success = connection.getInputStream()) {
            readAll(success);
        } finally { connection.disconnect(); }
    }

    /**
     * Follows the path from parentId and returns the last item's size in bytes. Every segment
     * except the last must be a folder. It returns 0 when any segment is missing or Drive reports
     * no size. For example, "Nelkano_sync/saves/gba/x.sav" takes three folder lookups and then one
     * lookup of any type.
     */
    long googleDrivePathSize(String parentId, String path) throws Exception {
        if (path == null || path.trim().isEmpty() || parentId == null || parentId.isEmpty()) return 0L;
        String[] parts = path.split("/");
        String currentParent = parentId;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part == null || part.isEmpty()) continue;
            JSONObject child = findGoogleDriveChildInfo(currentParent, part, i < parts.length - 1 ? "application/vnd.google-apps.folder" : null);
            if (child == null) return 0L;
            if (i == parts.length - 1) return child.optLong("size", 0L);
            currentParent = child.optString("id", "");
        }
        return 0L;
    }

    /**
     * Follows the path the same way as googleDrivePathSize and deletes only the last item, by id.
     * A missing segment at any level makes it return quietly without deleting anything.
     */
    void deleteGoogleDrivePath(String parentId, String path) throws Exception {
        if (path == null || path.trim().isEmpty() || parentId == null || parentId.isEmpty()) return;
        String[] parts = path.split("/");
        String currentParent = parentId;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part == null || part.isEmpty()) continue;
            JSONObject child = findGoogleDriveChildInfo(currentParent, part, i < parts.length - 1 ? "application/vnd.google-apps.folder" : null);
            if (child == null) return;
            String id = child.optString("id", "");
            if (i == parts.length - 1) {
                if (!id.isEmpty()) googleDriveRequest("DELETE", "https://www.googleapis.com/drive/v3/files/" + urlEncode(id), null, null);
                return;
            }
            currentParent = id;
        }
    }

    /**
     * Restores Drive save data that was already loaded into memory. For RPG Maker the bytes are a
     * save archive that is unpacked into the save folder. Other systems get the bytes written
     * straight into their save file. The current local save is backed up first in both cases.
     * Returns false when the entry has no save location.
     */
    boolean writeSyncSaveBytes(RomEntry entry, byte[] data) throws Exception {
        if (entry != null && entry.type == RomType.RPG_MAKER) {
            File saveDir = rpgMakerSaveDirectory(entry);
            backupExistingRpgMakerSave(entry, saveDir);
            RpgMakerSyncArchive.restoreSaveArchive(data, saveDir);
            return true;
        }
        File save = saveFileForSync(entry);
        if (save == null) return false;
        if (!save.getParentFile().isDirectory()) {
            if (!save.getParentFile().mkdirs()) throw new IOException("no se pudo crear carpeta de guardados");
        }
        backupExistingSyncFile(entry, save);
        // The file is overwritten only after the backup copy has been made.
        try (FileOutputStream output = new FileOutputStream(save)) { output.write(data); }
        return true;
    }

    /**
     * Lists every non-trashed child of parentId, 1000 per request, following nextPageToken until
     * Drive sends none. Results are keyed by name in the order received.
     */
    Map<String, JSONObject> listGoogleDriveChildren(String parentId) throws Exception {
        Map<String, JSONObject> children = new LinkedHashMap<>();
        String pageToken = "";
        do {
            String query = "'" + parentId + "' in parents and trashed=false";
            String url = "https://www.googleapis.com/drive/v3/files?q=" + urlEncode(query) + "&fields=nextPageToken,files(id,name,mimeType,size)&pageSize=1000";
            if (!pageToken.isEmpty()) url += "&pageToken=" + urlEncode(pageToken);
            JSONObject response = new JSONObject(googleDriveRequest("GET", url, null, null));
            JSONArray files = response.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject child = files.optJSONObject(i);
                    if (child == null) continue;
                    String name = child.optString("name", "");
                    // Drive allows several items with the same name. Only the first one seen for
                    // each name is kept, and children with no name are dropped.
                    if (!name.isEmpty() && !children.containsKey(name)) children.put(name, child);
                }
            }
            pageToken = response.optString("nextPageToken", "");
        } while (!pageToken.isEmpty());
        return children;
    }

    /**
     * Does the same as writeSyncSaveBytes but takes its data from a downloaded file, so nothing
     * has to be held in memory. A missing source returns false before any backup is made.
     */
    boolean writeSyncSaveFile(RomEntry entry, File source) throws Exception {
        if (source == null || !source.isFile()) return false;
        if (entry != null && entry.type == RomType.RPG_MAKER) {
            File saveDir = rpgMakerSaveDirectory(entry);
            backupExistingRpgMakerSave(entry, saveDir);
            RpgMakerSyncArchive.restoreSaveArchive(source, saveDir);
            return true;
        }
        File save = saveFileForSync(entry);
        if (save == null) return false;
        if (save.getParentFile() != null && !save.getParentFile().isDirectory() && !save.getParentFile().mkdirs()) throw new IOException("no se pudo crear carpeta de guardados");
        backupExistingSyncFile(entry, save);
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(save)) { copyStream(input, output); }
        return true;
    }

    /**
     * Zips the current RPG Maker save folder into the entry's Drive backup folder before it is
     * overwritten. If writeSaveArchive reports failure, the partial zip is removed. A missing
     * folder means there is nothing to back up.
     */
    void backupExistingRpgMakerSave(RomEntry entry, File saveDir) throws IOException {
        if (saveDir == null || !saveDir.isDirectory()) return;
        String id = safeRomIdentity(entry);
        File backupRoot = new File(getFilesDir(), "backups/drive/" + sanitizeName(id));
        if (!backupRoot.isDirectory() && !backupRoot.mkdirs()) throw new IOException("no se pudo crear carpeta de backups Drive");
        // The millisecond stamp sorts by time and keeps two backups made within the same second
        // from sharing a name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File backup = new File(backupRoot, stamp + "-Save.zip");
        if (!RpgMakerSyncArchive.writeSaveArchive(saveDir, backup)) deleteFileQuietly(backup);
    }

    /**
     * Writes a downloaded state under localName in the entry's state folder and backs up any state
     * with that name first. The save-state index is then invalidated so its list is rebuilt.
     */
    void writeSyncStateBytes(RomEntry entry, String localName, byte[] data) throws Exception {
        File stateDir = stateDirFor(entry);
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
        File output = new File(stateDir, localName);
        backupExistingSyncFile(entry, output);
        try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(data); }
        invalidateSaveStateIndex();
    }

    /**
     * Copies a state downloaded to a file into the entry's state folder, backing up any existing
     * state with that name first. A missing source is an error rather than an empty state.
     */
    void writeSyncStateFile(RomEntry entry, String localName, File source) throws Exception {
        if (source == null || !source.isFile()) throw new IOException("estado de Drive vacio");
        File stateDir = stateDirFor(entry);
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
        File output = new File(stateDir, localName);
        backupExistingSyncFile(entry, output);
        try (InputStream input = new FileInputStream(source); OutputStream stream = new FileOutputStream(output)) { copyStream(input, stream); }
    }

    /**
     * Copies an existing local file to "backups/drive/<identity>/<stamp>-<name>" under the app's
     * files folder before a sync overwrites it. A missing file is skipped with no error.
     */
    void backupExistingSyncFile(RomEntry entry, File file) throws IOException {
        if (file == null || !file.isFile()) return;
        String id = safeRomIdentity(entry);
        File backupRoot = new File(getFilesDir(), "backups/drive/" + sanitizeName(id));
        if (!backupRoot.isDirectory() && !backupRoot.mkdirs()) throw new IOException("no se pudo crear carpeta de backups Drive");
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        File backup = new File(backupRoot, stamp + "-" + sanitizeName(file.getName()));
        try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(backup)) { copyStream(input, output); }
    }

    /**
     * Turns a remote state path back into its local name by taking the text after the last "--".
     * For example, "Game--abc--slot2.st" gives "slot2.st". When there is no "--", or nothing
     * follows it, the name is built from the index instead, such as "sync-3.<state extension>".
     */
    String driveStateLocalName(String remotePath, int index, RomEntry entry) {
        String remoteName = remotePath == null ? "" : remotePath.substring(remotePath.lastIndexOf('/') + 1);
        int separator = remoteName.lastIndexOf("--");
        if (separator >= 0 && separator + 2 < remoteName.length()) return remoteName.substring(separator + 2);
        return "sync-" + index + "." + stateExtension(entry);
    }

    /**
     * Sends one Drive API request, with an optional body, and returns the response body as text.
     * Any non-2xx status throws an IOException that holds the code and Drive's error text. The
     * stream and connection are released on every path.
     */
    String googleDriveRequest(String method, String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = openGoogleDrive(method, url, contentType);
        if (body != null) {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        }
        int code = connection.getResponseCode();
        InputStream input = null;
        try {
            input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = input == null ? "" : new String(readAll(input), StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + ": " + text);
            return text;
        } finally {
            if (input != null) try { input.close(); } catch (IOException ignored) {}
            connection.disconnect();
        }
    }

    /**
     * URLEncoder uses form encoding, so spaces become "+" and quotes, slashes and other reserved
     * characters are percent-escaped.
     */
    String urlEncode(String value) throws Exception { return java.net.URLEncoder.encode(value, "UTF-8"); }

    /**
     * A null folder id is stored as an empty string, so later reads always find a string under
     * this key.
     */
    void saveGoogleDrivePreferences() {
        getPreferences(MODE_PRIVATE).edit().putString("google-drive-folder-id", googleDriveFolderId == null ? "" : googleDriveFolderId).apply();
    }

}
