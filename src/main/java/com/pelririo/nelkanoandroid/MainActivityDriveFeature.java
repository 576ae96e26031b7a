package com.pelririo.nelkanoandroid;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync layer under Google Drive: remote import into the library, the files each game syncs
 * and where they sit, and the same layout in a local sync folder chosen through the Storage Access
 * Framework.
 *
 * <p>Layout (Drive folder "Nelkano Sync", or the sync folder's root):
 * manifest.json, then Nelkano_sync/roms/&lt;system&gt;/&lt;name&gt;--&lt;id&gt;.&lt;ext&gt;,
 * saves/&lt;system&gt;/&lt;name&gt;--&lt;id&gt;.sav (RPG Maker: .save.zip),
 * saves/ps1/&lt;id&gt;/slotN.mcr, states/&lt;system&gt;/&lt;name&gt;--&lt;id&gt;--&lt;state file&gt;,
 * images/&lt;system&gt;/&lt;name&gt;--&lt;id&gt;--cover.&lt;ext&gt; and
 * images/&lt;system&gt;/&lt;name&gt;--&lt;id&gt;--&lt;state stem&gt;.png for state screenshots.
 * &lt;system&gt; is the RomType name in lower case and &lt;id&gt; the ROM identity.</p>
 */
abstract class MainActivityDriveFeature extends MainActivitySaveStateFeature {
    static final String SYNC_ROOT = "Nelkano_sync";
    static final String SYNC_MANIFEST = "manifest.json";
    static final String PREF_SYNC_TREE_URI = "sync-tree-uri";
    static final String PREF_LAST_SYNC_AT = "last-sync-at";

    // ================= LIBRARY AND REMOTE IMPORT =================

    /**
     * The games that sync: a copy of the library taken under its lock, without the games the
     * library hides (GameRuntimePolicy).
     */
    List<RomEntry> driveLibrarySnapshot() {
        List<RomEntry> snapshot = new ArrayList<>();
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                if (GameRuntimePolicy.forEntry(entry).visibleInLibrary()) snapshot.add(entry);
            }
        }
        return snapshot;
    }

    @Override
    RomEntry findLocalByIdentity(String identity) {
        if (identity == null || identity.isEmpty()) return null;
        List<RomEntry> snapshot;
        synchronized (libraryLock) {
            snapshot = new ArrayList<>(library);
        }
        // Identities may need the ROM hashed once, so they are compared outside the lock.
        for (RomEntry entry : snapshot) {
            if (identity.equals(safeRomIdentity(entry))) return entry;
        }
        return null;
    }

    /** Stores the downloaded ROM under the remote game's file name (with the remote extension if it has none). */
    @Override
    File copyRemoteRom(RemoteDriveEntry entry, byte[] bytes) throws IOException {
        String name = entry.name == null || entry.name.trim().isEmpty() ? "game" : entry.name.trim();
        String remoteName = entry.romPath == null ? "" : entry.romPath.substring(entry.romPath.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') <= 0 && remoteName.lastIndexOf('.') > 0) {
            name += remoteName.substring(remoteName.lastIndexOf('.'));
        }
        return copyRom(name, bytes);
    }

    /**
     * Adds a game downloaded from Drive to the library with the remote identity, play record and
     * collections. The caller saves the library.
     */
    @Override
    RomEntry importRemoteRom(RemoteDriveEntry entry, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("ROM remota vacia: " + entry.name);
        File file = copyRemoteRom(entry, bytes);
        RomEntry local = new RomEntry(entry.name, file.getAbsolutePath(), entry.type,
                entry.addedAt > 0 ? entry.addedAt : System.currentTimeMillis(), entry.lastPlayedAt, entry.playMillis,
                entry.id, null, -1, null, false, new ArrayList<>(entry.collections));
        local.favorite = isFavoriteEntry(local);
        synchronized (libraryLock) {
            library.add(0, local);
        }
        mergeCollectionsCatalog(local.collections);
        return local;
    }

    /**
     * Extracts a synced RPG Maker project archive into its own runtime folder
     * ("rpgmaker-runtime/&lt;name&gt;--&lt;id&gt;") and adds it to the library under the remote identity.
     */
    @Override
    RomEntry importRemoteRpgMakerArchive(RemoteDriveEntry entry, File archive) throws IOException {
        if (archive == null || !archive.isFile() || archive.length() == 0) {
            throw new IOException("proyecto RPG Maker remoto vacio: " + entry.name);
        }
        File runtimeDir = new File(getFilesDir(), "rpgmaker-runtime/" + sanitizeName(stripExtension(entry.name)) + "--" + sanitizeName(entry.id));
        File dir = prepareRpgMakerRuntimeArchive(runtimeDir, archive, null);
        RomEntry local = importRpgMakerRuntimeDirectory(entry.name, dir, entry.lastPlayedAt, entry.playMillis);
        // A project folder's own identity comes from its folder name, so the remote one is kept.
        local.identity = entry.id;
        for (String collection : entry.collections) {
            if (!containsIgnoreCase(local.collections, collection)) local.collections.add(collection);
        }
        local.favorite = isFavoriteEntry(local);
        mergeCollectionsCatalog(local.collections);
        return local;
    }

    // ================= FILES OF A SYNCED GAME =================

    /**
     * Letters and spaces stay; characters Drive and file systems dislike become '_', and "--" (the
     * separator of the layout) shrinks to "-". At most 80 characters, never empty.
     */
    @Override
    String safeDriveFileName(String name) {
        String value = name == null ? "" : name.trim();
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String result = out.toString().replaceAll("\\s+", " ").replaceAll("-{2,}", "-");
        if (result.length() > 80) result = result.substring(0, 80);
        result = result.replaceAll("^[.\\s]+|[-\\s]+$", "");
        return result.isEmpty() ? "game" : result;
    }

    /** "Game.GBA" gives "gba"; a name without extension gives "bin". */
    @Override
    String extensionOf(String name) {
        String leaf = name == null ? "" : name.substring(name.replace('\\', '/').lastIndexOf('/') + 1);
        int dot = leaf.lastIndexOf('.');
        return dot > 0 && dot < leaf.length() - 1 ? leaf.substring(dot + 1).toLowerCase(Locale.ROOT) : "bin";
    }

    /**
     * The one file that holds a game's cartridge save, or null when the system keeps none that
     * way: CHIP-8 has no save, PS1 syncs memory cards, 3DS keeps shared user data, RPG Maker a
     * save folder.
     */
    @Override
    File saveFileForSync(RomEntry entry) throws IOException {
        if (entry == null || entry.type == null) return null;
        switch (entry.type) {
            case GAME_BOY: return gameBoySaveFile(entry);
            case GBA: return gbaSaveFile(entry);
            case NDS: return ndsSaveFile(entry);
            case NES:
            case FAMICOM: return nesSaveFile(entry);
            case MEGADRIVE: return megaDriveSaveFile(entry);
            case MASTER_SYSTEM: return masterSystemSaveFile(entry);
            case GAME_GEAR: return gameGearSaveFile(entry);
            case NEO_GEO_POCKET: return neoGeoPocketSaveFile(entry);
            default: return null;
        }
    }

    /**
     * The Game Boy core saves through AndroidSaveStore under the key localDataStem(entry); a save
     * still named after the title is moved there first, as for the other systems.
     */
    File gameBoySaveFile(RomEntry entry) throws IOException {
        AndroidSaveStore store = new AndroidSaveStore(this);
        File file = store.fileFor(localDataStem(entry));
        migrateLegacyFile(store.fileFor(sanitizeName(entry.displayName())), file);
        migrateLegacyStableDataFile(store.dir, entry, file, ".sav");
        return file;
    }

    /**
     * A synced state path: under "/states/" and, when the local game is known, ending in one of
     * its state extensions (this also keeps names like ".." out of the state folder).
     */
    boolean isSyncStatePath(String path, RomEntry entry) {
        if (path == null || path.isEmpty()) return false;
        String normalized = path.replace('\\', '/');
        if (!normalized.contains("/states/")) return false;
        if (entry == null) return true;
        String name = normalized.substring(normalized.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        for (String extension : stateExtensions(entry)) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * The screenshot uploaded with a state: "Nelkano_sync/states/gba/Game--id--slot-1.gbastate"
     * gives "Nelkano_sync/images/gba/Game--id--slot-1.png". "" when the path is not a state path.
     */
    String driveStateScreenshotPath(String statePath) {
        if (statePath == null) return "";
        String normalized = statePath.replace('\\', '/');
        int states = normalized.lastIndexOf("/states/");
        int slash = normalized.lastIndexOf('/');
        if (states < 0) return "";
        String name = normalized.substring(slash + 1);
        int separator = name.lastIndexOf("--");
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot <= separator + 2) return "";
        return normalized.substring(0, states) + "/images/" + normalized.substring(states + "/states/".length(), slash + 1)
                + name.substring(0, dot) + ".png";
    }

    /** Copies a synced screenshot beside the local state, where SaveStateInfo.screenshot() looks. */
    void writeSyncStateScreenshotFile(RomEntry entry, String localStateName, File source) throws IOException {
        if (source == null || !source.isFile()) return;
        try (InputStream input = new FileInputStream(source)) {
            writeSyncStateScreenshot(entry, localStateName, input);
        }
    }

    void writeSyncStateScreenshot(RomEntry entry, String localStateName, InputStream input) throws IOException {
        File target = new SaveStateInfo(entry, new File(stateDirFor(entry), localStateName)).screenshot();
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
        try (OutputStream output = new FileOutputStream(target)) {
            copyStream(input, output);
        }
        invalidateSaveStateIndex();
    }

    /** "Nelkano_sync/saves/ps1/&lt;id&gt;/slot2.mcr" gives slot 1 (0-based); any other path gives -1. */
    int ps1MemoryCardSlotForPath(String id, String path) {
        if (id == null || id.isEmpty() || path == null) return -1;
        String prefix = SYNC_ROOT + "/saves/ps1/" + id + "/slot";
        String normalized = path.replace('\\', '/');
        if (!normalized.startsWith(prefix) || !normalized.endsWith(".mcr")) return -1;
        String number = normalized.substring(prefix.length(), normalized.length() - ".mcr".length());
        if (!number.matches("[0-9]{1,2}")) return -1;
        int slot = Integer.parseInt(number);
        return slot >= 1 && slot <= Ps1MemoryCardStore.CARD_SLOTS ? slot - 1 : -1;
    }

    /**
     * Writes a synced memory card into the PS1 game's card slot (the files Ps1AndroidSession
     * plays), after backing up the local one. Only a whole 128 KiB card is written.
     */
    boolean writePs1MemoryCardBytes(RomEntry entry, String id, int slot, byte[] bytes) throws IOException {
        if (entry == null || entry.type != RomType.PS1 || slot < 0 || slot >= Ps1MemoryCardStore.CARD_SLOTS) return false;
        if (!Ps1MemoryCardStore.isValid(bytes)) return false;
        File card = Ps1MemoryCardStore.filesFor(getFilesDir(), Ps1MemoryCardStore.identityFor(entry))[slot];
        backupExistingSyncFile(entry, card);
        Ps1MemoryCardStore.writeAtomically(card, bytes);
        return true;
    }

    /** "cover.JPG" gives "jpg"; anything that is not a known image type gives "png". */
    String coverFileExtension(String name) {
        String extension = extensionOf(name);
        switch (extension) {
            case "png":
            case "jpg":
            case "jpeg":
            case "webp":
            case "gif":
                return extension;
            default:
                return "png";
        }
    }

    File coverFileForEntry(RomEntry entry) {
        if (entry == null || entry.coverPath == null || entry.coverPath.isEmpty()) return null;
        File cover = new File(entry.coverPath);
        return cover.isFile() ? cover : null;
    }

    boolean hasValidCoverPath(RomEntry entry) {
        File cover = coverFileForEntry(entry);
        return cover != null && cover.length() > 0;
    }

    /**
     * Stores a synced cover as "covers/&lt;localDataStem&gt;.&lt;ext&gt;" and points the game at it. A
     * previous synced cover of another type is removed.
     */
    void writeSyncCoverBytes(RomEntry entry, byte[] bytes, String remotePath) throws IOException {
        if (entry == null || bytes == null || bytes.length == 0) return;
        File dir = new File(getFilesDir(), "covers");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de portadas");
        File cover = new File(dir, localDataStem(entry) + "." + coverFileExtension(remotePath));
        try (OutputStream output = new FileOutputStream(cover)) {
            output.write(bytes);
        }
        File previous = coverFileForEntry(entry);
        if (previous != null && !previous.equals(cover) && dir.equals(previous.getParentFile())) deleteFileQuietly(previous);
        entry.coverPath = cover.getAbsolutePath();
    }

    /** A fresh temporary file in the cache for one sync transfer, named after the game and its use. */
    File rpgMakerSyncTempFile(String id, String suffix) throws IOException {
        File dir = new File(getCacheDir(), "drive-sync");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta temporal de Drive");
        File file = new File(dir, sanitizeName(id) + suffix);
        deleteFileQuietly(file);
        return file;
    }

    /**
     * Saves of MV/MZ games live in "rpgmaker-saves/&lt;localDataStem&gt;"; RGSS games write "Save"
     * inside their project root.
     */
    File rpgMakerSaveDirectory(RomEntry entry) {
        File root = new File(entry.path);
        if (root.isDirectory()) {
            try {
                RpgMakerAndroidInfo info = inspectRpgMakerRuntime(root);
                if (info.rgss && info.rgssRoot != null) return new File(info.rgssRoot, "Save");
            } catch (IOException notRecognised) {
                // Not a recognised project: the app's own save folder is used.
            }
        }
        return new File(getFilesDir(), "rpgmaker-saves/" + localDataStem(entry));
    }

    /** The project folder as a ZIP, without its saves (they sync on their own). The caller deletes it. */
    File createRpgMakerProjectSyncArchive(RomEntry entry, String id) throws IOException {
        File archive = rpgMakerSyncTempFile(id, ".project.zip");
        RpgMakerSyncArchive.writeProjectArchive(new File(entry.path), rpgMakerSaveDirectory(entry), archive);
        return archive;
    }

    /** The save folder as a ZIP, or null when the game has no save yet. The caller deletes it. */
    File createRpgMakerSaveSyncArchive(RomEntry entry, String id) throws IOException {
        File archive = rpgMakerSyncTempFile(id, ".save.zip");
        if (RpgMakerSyncArchive.writeSaveArchive(rpgMakerSaveDirectory(entry), archive)) return archive;
        deleteFileQuietly(archive);
        return null;
    }

    // ================= SYNC FOLDER (Storage Access Framework) =================

    @Override
    void saveSyncPreferences() {
        getPreferences(MODE_PRIVATE).edit()
                .putString(PREF_SYNC_TREE_URI, syncTreeUri == null ? "" : syncTreeUri.toString())
                .putLong(PREF_LAST_SYNC_AT, lastSyncAt)
                .apply();
    }

    @Override
    String syncStatusLabel() {
        Uri tree = syncTreeUri;
        if (tree == null) return tr("No sync folder", "Sin carpeta de sincronizacion");
        String folder;
        try {
            String documentId = DocumentsContract.getTreeDocumentId(tree);
            folder = documentId.substring(documentId.lastIndexOf(':') + 1);
            if (folder.isEmpty()) folder = documentId;
        } catch (IllegalArgumentException notTree) {
            folder = tree.toString();
        }
        String last = lastSyncAt > 0 ? relativeTime(lastSyncAt) : tr("never", "nunca");
        return folder + " · " + tr("last sync ", "ultima sincronizacion ") + last;
    }

    @Override
    void onSyncFolderSelected(Uri uri) {
        if (uri == null) return;
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException error) {
            Log.w("NelkanoAndroid", "Sync folder permission not persisted", error);
        }
        syncTreeUri = uri;
        saveSyncPreferences();
        showStatus(tr("Sync folder: ", "Carpeta de sincronizacion: ") + syncStatusLabel());
        if (currentPage == UiPage.SETTINGS) refreshSettingsData();
    }

    @Override
    Uri rootSyncDocument() {
        Uri tree = syncTreeUri;
        if (tree == null) return null;
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    @Override
    Uri findSyncChild(Uri parent, String name) {
        Uri tree = syncTreeUri;
        if (tree == null || parent == null || name == null || name.isEmpty()) return null;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(children, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
            }
        } catch (RuntimeException error) {
            Log.w("NelkanoAndroid", "Sync folder listing failed", error);
        }
        return null;
    }

    @Override
    Uri ensureSyncDir(Uri parent, String name) throws Exception {
        Uri existing = findSyncChild(parent, name);
        if (existing != null) return existing;
        Uri created = DocumentsContract.createDocument(getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (created == null) throw new IOException("no se pudo crear carpeta " + name);
        return created;
    }

    /** Creates the folders of a relative path ("Nelkano_sync/saves/gba/x.sav") and returns the last one. */
    @Override
    Uri ensureSyncParent(String fileName) throws Exception {
        Uri current = rootSyncDocument();
        if (current == null) throw new IOException(tr("No sync folder selected", "No hay carpeta de sincronizacion"));
        String[] parts = fileName.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parts[i].isEmpty()) current = ensureSyncDir(current, parts[i]);
        }
        return current;
    }

    @Override
    Uri findSyncFile(String fileName) throws Exception {
        Uri current = rootSyncDocument();
        if (current == null || fileName == null || fileName.trim().isEmpty()) return null;
        for (String part : fileName.split("/")) {
            if (part.isEmpty()) continue;
            current = findSyncChild(current, part);
            if (current == null) return null;
        }
        return current;
    }

    /** An existing document keeps its id and is rewritten from the start ("wt"); otherwise one is created. */
    @Override
    Uri createOrReplaceSyncFile(String fileName, String mimeType) throws Exception {
        Uri parent = ensureSyncParent(fileName);
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        Uri existing = findSyncChild(parent, name);
        if (existing != null) return existing;
        Uri created = DocumentsContract.createDocument(getContentResolver(), parent, mimeType, name);
        if (created == null) throw new IOException("no se pudo crear " + fileName);
        return created;
    }

    @Override
    byte[] readSyncFile(String fileName) throws Exception {
        Uri uri = findSyncFile(fileName);
        return uri == null ? null : readAll(uri);
    }

    @Override
    void writeSyncText(String folder, String fileName, String text) throws Exception {
        Uri uri = createOrReplaceSyncFile(syncPath(folder, fileName), "application/json");
        try (OutputStream output = openSyncOutput(uri)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    void copyLocalFileToSync(File source, String folder, String fileName) throws Exception {
        Uri uri = createOrReplaceSyncFile(syncPath(folder, fileName), "application/octet-stream");
        try (InputStream input = new FileInputStream(source); OutputStream output = openSyncOutput(uri)) {
            copyStream(input, output);
        }
    }

    String syncPath(String folder, String fileName) {
        return folder == null || folder.isEmpty() ? fileName : folder + "/" + fileName;
    }

    OutputStream openSyncOutput(Uri uri) throws IOException {
        OutputStream output = getContentResolver().openOutputStream(uri, "wt");
        if (output == null) throw new IOException("no se pudo escribir " + uri);
        return output;
    }

    /** Runs sync-folder work on the Drive worker behind the progress overlay, reporting the outcome. */
    void runSyncFolderTask(String successMessage, DriveRunnable task) {
        if (syncTreeUri == null) {
            showStatus(tr("Choose a sync folder first", "Elige antes una carpeta de sincronizacion"));
            return;
        }
        beginDriveProgress(tr("Syncing folder...", "Sincronizando carpeta..."));
        driveExecutor.execute(() -> {
            try {
                task.run();
                runOnUiThread(() -> showStatus(successMessage));
            } catch (Throwable error) {
                String message = error.getMessage() == null ? error.toString() : error.getMessage();
                logDriveError("syncFolder", message, error);
                runOnUiThread(() -> showStatus(tr("Sync folder: ", "Carpeta de sincronizacion: ") + message));
            } finally {
                endDriveProgress();
            }
        });
    }

    /** Writes every synced game into the sync folder, then its manifest, in the Drive layout. */
    @Override
    void exportSyncFolder() {
        runSyncFolderTask(tr("Library exported to the sync folder.", "Biblioteca exportada a la carpeta de sincronizacion."), () -> {
            List<RomEntry> entries = driveLibrarySnapshot();
            JSONArray library = new JSONArray();
            for (int i = 0; i < entries.size(); i++) {
                RomEntry entry = entries.get(i);
                setDriveProgressMessage(tr("Exporting ", "Exportando ") + (i + 1) + "/" + entries.size() + ": " + entry.name);
                try {
                    JSONObject json = exportSyncEntry(entry);
                    if (json != null) library.put(json);
                } catch (Exception error) {
                    logDriveError("exportSyncFolder", "No se pudo exportar " + entry.name, error);
                }
            }
            JSONObject manifest = new JSONObject();
            manifest.put("version", 1);
            manifest.put("updatedAt", System.currentTimeMillis());
            manifest.put("collections", collectionsJsonArray(collectionsCatalogSnapshot()));
            manifest.put("library", library);
            writeSyncText("", SYNC_MANIFEST, manifest.toString(2));
            lastSyncAt = System.currentTimeMillis();
            saveSyncPreferences();
        });
    }

    @Override
    JSONObject exportSyncEntry(RomEntry entry) throws Exception {
        return exportSyncEntry(entry, true);
    }

    /**
     * One game into the sync folder, with the manifest row that lists its files. PS1 discs stay
     * local (as on Drive): the row carries states and memory cards only.
     */
    @Override
    JSONObject exportSyncEntry(RomEntry entry, boolean includeRom) throws Exception {
        if (entry == null) return null;
        File rom = new File(entry.path);
        boolean rpgMakerProject = entry.type == RomType.RPG_MAKER && rom.isDirectory();
        if (!rom.isFile() && !rpgMakerProject) return null;
        String id = romIdentity(entry);
        String system = entry.type.name().toLowerCase(Locale.ROOT);
        String stem = safeDriveFileName(entry.displayName()) + "--" + id;
        boolean ps1 = entry.type == RomType.PS1;
        String romPath = "";
        if (includeRom && !ps1) {
            String folder = SYNC_ROOT + "/roms/" + system;
            String name = stem + "." + (rpgMakerProject ? "zip" : extensionOf(rom.getName()));
            File upload = rpgMakerProject ? createRpgMakerProjectSyncArchive(entry, id) : rom;
            try {
                copyLocalFileToSync(upload, folder, name);
            } finally {
                if (upload != rom) deleteFileQuietly(upload);
            }
            romPath = folder + "/" + name;
        }
        String coverPath = "";
        File cover = coverFileForEntry(entry);
        if (!ps1 && cover != null) {
            String name = stem + "--cover." + coverFileExtension(cover.getName());
            copyLocalFileToSync(cover, SYNC_ROOT + "/images/" + system, name);
            coverPath = SYNC_ROOT + "/images/" + system + "/" + name;
        }
        JSONArray cards = new JSONArray();
        if (ps1) {
            File[] cardFiles = Ps1MemoryCardStore.filesFor(getFilesDir(), Ps1MemoryCardStore.identityFor(entry));
            for (int slot = 0; slot < cardFiles.length; slot++) {
                if (!cardFiles[slot].isFile() || !Ps1MemoryCardStore.isValid(Ps1MemoryCardStore.read(cardFiles[slot]))) continue;
                String folder = SYNC_ROOT + "/saves/ps1/" + id;
                copyLocalFileToSync(cardFiles[slot], folder, "slot" + (slot + 1) + ".mcr");
                cards.put(folder + "/slot" + (slot + 1) + ".mcr");
            }
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("system", entry.type.name());
        json.put("name", entry.name);
        json.put("syncKind", ps1 ? RemoteDriveEntry.SYNC_KIND_PS1_STATE_ONLY : "");
        json.put("romPath", romPath);
        json.put("savePath", ps1 ? "" : exportSyncSave(entry, stem));
        json.put("coverPath", coverPath);
        json.put("statePaths", exportSyncStates(entry, stem));
        json.put("memoryCardPaths", cards);
        json.put("collections", collectionsJsonArray(entry.collections));
        json.put("addedAt", entry.addedAt);
        json.put("lastPlayedAt", entry.lastPlayedAt);
        json.put("playMillis", entry.playMillis);
        return json;
    }

    /** Copies the game's save as "saves/&lt;system&gt;/&lt;stem&gt;.sav" (RPG Maker: a .save.zip); "" without one. */
    @Override
    String exportSyncSave(RomEntry entry, String stem) throws Exception {
        String folder = SYNC_ROOT + "/saves/" + entry.type.name().toLowerCase(Locale.ROOT);
        if (entry.type == RomType.RPG_MAKER && new File(entry.path).isDirectory()) {
            File archive = createRpgMakerSaveSyncArchive(entry, safeRomIdentity(entry));
            if (archive == null) return "";
            try {
                copyLocalFileToSync(archive, folder, stem + ".save.zip");
            } finally {
                deleteFileQuietly(archive);
            }
            return folder + "/" + stem + ".save.zip";
        }
        File save = saveFileForSync(entry);
        if (save == null || !save.isFile()) return "";
        copyLocalFileToSync(save, folder, stem + ".sav");
        return folder + "/" + stem + ".sav";
    }

    /** Copies each state as "states/&lt;system&gt;/&lt;stem&gt;--&lt;state file&gt;" with its screenshot. */
    @Override
    JSONArray exportSyncStates(RomEntry entry, String stem) throws Exception {
        JSONArray paths = new JSONArray();
        List<String> extensions = stateExtensions(entry);
        if (extensions.isEmpty()) return paths;
        File[] files = stateDirFor(entry).listFiles((dir, name) -> {
            for (String extension : extensions) {
                if (name.endsWith("." + extension)) return true;
            }
            return false;
        });
        if (files == null) return paths;
        Arrays.sort(files, Comparator.comparing(File::getName));
        String system = entry.type.name().toLowerCase(Locale.ROOT);
        for (File state : files) {
            String name = stem + "--" + state.getName();
            copyLocalFileToSync(state, SYNC_ROOT + "/states/" + system, name);
            paths.put(SYNC_ROOT + "/states/" + system + "/" + name);
            File image = new SaveStateInfo(entry, state).screenshot();
            if (image.isFile()) copyLocalFileToSync(image, SYNC_ROOT + "/images/" + system, stem + "--" + image.getName());
        }
        return paths;
    }

    /**
     * Reads the sync folder's manifest: games missing here are imported, then saves, states and
     * memory cards are restored, unless the local game was played after the synced copy.
     */
    @Override
    void importSyncFolder() {
        runSyncFolderTask(tr("Library imported from the sync folder.", "Biblioteca importada de la carpeta de sincronizacion."), () -> {
            byte[] bytes = readSyncFile(SYNC_MANIFEST);
            if (bytes == null) throw new IOException(tr("The sync folder has no manifest.json", "La carpeta de sincronizacion no tiene manifest.json"));
            JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONArray library = manifest.optJSONArray("library");
            if (library == null) throw new IOException("manifest.json no contiene biblioteca");
            int imported = 0;
            int restored = 0;
            for (int i = 0; i < library.length(); i++) {
                JSONObject item = library.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                RomType type = parseRomType(item.optString("system", ""));
                if (id.isEmpty() || type == null) continue;
                long lastPlayedAt = item.optLong("lastPlayedAt", 0L);
                long playMillis = item.optLong("playMillis", 0L);
                setDriveProgressMessage(tr("Importing ", "Importando ") + (i + 1) + "/" + library.length() + ": " + item.optString("name", "game"));
                RomEntry local = findLocalByIdentity(id);
                if (local == null) {
                    String romPath = item.optString("romPath", "");
                    Uri romUri = romPath.isEmpty() ? null : findSyncFile(romPath);
                    if (romUri == null) continue;
                    List<String> collections = parseCollectionsValue(item.optJSONArray("collections") == null ? item.optString("collections", "") : item.optJSONArray("collections").toString());
                    RemoteDriveEntry remote = new RemoteDriveEntry(id, type, item.optString("name", "game"), romPath,
                            item.optString("savePath", ""), new ArrayList<>(), item.optString("coverPath", ""),
                            item.optLong("addedAt", lastPlayedAt), lastPlayedAt, playMillis, collections);
                    if (type == RomType.RPG_MAKER) {
                        File archive = rpgMakerSyncTempFile(id, ".project.zip");
                        try {
                            try (InputStream input = getContentResolver().openInputStream(romUri); OutputStream output = new FileOutputStream(archive)) {
                                if (input == null) throw new IOException("no se pudo leer " + romPath);
                                copyStream(input, output);
                            }
                            local = importRemoteRpgMakerArchive(remote, archive);
                        } finally {
                            deleteFileQuietly(archive);
                        }
                    } else {
                        local = importRemoteRom(remote, readAll(romUri));
                    }
                    imported++;
                } else if (local.lastPlayedAt > lastPlayedAt && lastPlayedAt > 0L) {
                    continue;
                } else {
                    local.lastPlayedAt = Math.max(local.lastPlayedAt, lastPlayedAt);
                    local.playMillis = Math.max(local.playMillis, playMillis);
                }
                if (importSyncSave(item, local)) restored++;
                restored += importSyncStates(item, local);
                JSONArray cards = item.optJSONArray("memoryCardPaths");
                String identity = romIdentity(local);
                for (int c = 0; cards != null && c < cards.length(); c++) {
                    int slot = ps1MemoryCardSlotForPath(identity, cards.optString(c, ""));
                    if (slot >= 0 && writePs1MemoryCardBytes(local, identity, slot, readSyncFile(cards.optString(c, "")))) restored++;
                }
                String coverPath = item.optString("coverPath", "");
                byte[] cover = coverPath.isEmpty() ? null : readSyncFile(coverPath);
                if (cover != null) writeSyncCoverBytes(local, cover, coverPath);
            }
            saveLibrary();
            lastSyncAt = System.currentTimeMillis();
            saveSyncPreferences();
            int finalImported = imported;
            int finalRestored = restored;
            runOnUiThread(() -> {
                showStatus(tr("Sync folder: ", "Carpeta de sincronizacion: ") + finalImported + tr(" games, ", " juegos, ") + finalRestored + tr(" saves", " guardados"));
                if (currentPage == UiPage.LIBRARY) showLibrary();
            });
        });
    }

    @Override
    boolean importSyncSave(JSONObject json, RomEntry entry) throws Exception {
        String savePath = json == null ? "" : json.optString("savePath", "");
        if (entry == null || savePath.isEmpty()) return false;
        byte[] data = readSyncFile(savePath);
        return data != null && writeSyncSaveBytes(entry, data);
    }

    @Override
    int importSyncStates(JSONObject json, RomEntry entry) throws Exception {
        JSONArray states = json == null ? null : json.optJSONArray("statePaths");
        if (entry == null || states == null) return 0;
        int restored = 0;
        for (int i = 0; i < states.length(); i++) {
            String path = states.optString(i, "");
            if (!isSyncStatePath(path, entry)) continue;
            byte[] data = readSyncFile(path);
            if (data == null) continue;
            // Same local names as a Drive download: the part after the last "--", 1-based otherwise.
            String localName = driveStateLocalName(path, i + 1, entry);
            writeSyncStateBytes(entry, localName, data);
            Uri screenshot = findSyncFile(driveStateScreenshotPath(path));
            if (screenshot != null) {
                try (InputStream input = getContentResolver().openInputStream(screenshot)) {
                    if (input != null) writeSyncStateScreenshot(entry, localName, input);
                }
            }
            restored++;
        }
        return restored;
    }
}
