/*
 * Keeps per-game save-state slots, cartridge battery-save paths and slot screenshots for an
 * emulator activity that runs many systems. Slot 0 is the automatic slot and slots 1 to 5 are
 * manual; a slot file is found by a name prefix plus a per-system extension inside a per-game
 * state directory, and the path helpers first pull matching legacy files into the current
 * location. Saves come from the slot dialog or the one-minute auto-save timer and reach
 * saveActiveStateToSlot, which dispatches by system: native cores write under coreLock, 3DS splits
 * a snapshot across locked and unlocked steps, NDS stages and renames, and RPG Maker goes through
 * either a WebView script or a queued RGSS action written on a worker thread. After a state is
 * written, a PNG screenshot is written beside it and the save-state index is invalidated. Shared
 * fields such as activeEntry, running, coreLock and the RGSS operation flags coordinate these
 * paths.
 */
package com.pelririo.nelkanoandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import core.gameboy.shared.cartridge.Cartridge;
import core.rpgmaker.backends.rgss.runtime.RgssRuntimeStateCapture;
import core.rpgmaker.backends.rgss.runtime.RgssStateCapability;
import core.rpgmaker.backends.rgss.runtime.RgssStateRestoreObserver;
import core.rpgmaker.backends.rgss.runtime.RgssStateRestorePhase;
import core.rpgmaker.backends.rgss.runtime.RgssXpPlayableScene;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class MainActivitySaveStateFeature extends MainActivityRuntimeFeature {
    /**
     * Slot numbering used throughout: slot 0 is only written by auto-save and is named
     * slot-0-auto, while manual slots are 1 through 5 inclusive, which is why the save dialog
     * builds five rows.
     */
    static final int AUTO_SAVE_STATE_SLOT = 0;
    static final int FIRST_MANUAL_SAVE_STATE_SLOT = 1;
    static final int LAST_SAVE_STATE_SLOT = 5;

    /**
     * Asks latestStatesFor for at most one state and unwraps it, so the caller gets either the
     * single newest state or null when the list is empty.
     */
    @Override
    SaveStateInfo latestStateFor(RomEntry entry) {
        List<SaveStateInfo> states = latestStatesFor(entry, 1);
        return states.isEmpty() ? null : states.get(0);
    }

    /**
     * Returns the newest file in the entry's state directory that matches the logical slot. More
     * than one file can match, because the auto slot accepts two base names and an entry can have
     * several extensions, so lastModified picks the winner. A null entry, a missing directory or
     * no match gives null. Calling stateDirFor here also runs its legacy directory migration.
     */
    @Override
    SaveStateInfo slotStateFor(RomEntry entry, int slot) {
        if (entry == null) return null;
        File dir = stateDirFor(entry);
        if (!dir.isDirectory()) return null;
        // listFiles returns null on an I/O error, which is handled on the next line rather than
        // treated as an empty slot.
        File[] files = dir.listFiles((ignored, name) -> isStateFileForLogicalSlot(name, slot, entry));
        if (files == null) return null;
        SaveStateInfo latest = null;
        for (File file : files) {
            if (!file.isFile()) continue;
            SaveStateInfo state = new SaveStateInfo(entry, file);
            // Strict greater-than means that, on equal timestamps, the file listed first is kept,
            // and File.listFiles gives no ordering guarantee.
            if (latest == null || state.file.lastModified() > latest.file.lastModified()) {
                latest = new SaveStateInfo(entry, file);
            }
        }
        return latest;
    }

    /**
     * Only manual slots count as a selection. A stored value of 0 (the auto slot), a negative
     * value or anything above 5 yields -1, so callers can test for a positive result.
     */
    @Override
    int selectedSaveStateSlotForEntry(RomEntry entry) {
        if (entry == null) return -1;
        int slot = entry.selectedSaveStateSlot;
        if (slot >= FIRST_MANUAL_SAVE_STATE_SLOT && slot <= LAST_SAVE_STATE_SLOT) return slot;
        return -1;
    }

    @Override
    File saveSlotScreenshot(RomEntry entry, int slot) {
        SaveStateInfo state = slotStateFor(entry, slot);
        return state == null ? null : state.screenshot();
    }

    /**
     * Maps a file back to its logical slot by trying slots 0 through 5 in order. For example,
     * slot-3.nesstate for a NES entry gives 3, and slot-1-auto.gbastate for a GBA entry gives 0. A
     * name that fits no slot, or a null argument, gives -1.
     */
    @Override
    int saveSlotForStateFile(RomEntry entry, File file) {
        if (entry == null || file == null) return -1;
        String name = file.getName();
        for (int slot = AUTO_SAVE_STATE_SLOT; slot <= LAST_SAVE_STATE_SLOT; slot++) {
            if (isStateFileForLogicalSlot(name, slot, entry)) return slot;
        }
        return -1;
    }

    /**
     * Case-insensitive exact match: the whole name must be the slot name, a dot and one of the
     * entry's state extensions. SLOT-2.GBCSTATE therefore matches slot-2 when gbcstate is among
     * the extensions, but slot-2.gbcstate.stage or slot-2.gbcstate.tmp do not, so staging and
     * temporary files written next to slots are never taken for slots.
     */
    @Override
    boolean isStateFileForSlot(String name, String slotName, RomEntry entry) {
        if (name == null || slotName == null || entry == null) return false;
        String lowerName = name.toLowerCase(Locale.ROOT);
        String prefix = slotName.toLowerCase(Locale.ROOT) + ".";
        if (!lowerName.startsWith(prefix)) return false;
        for (String extension : stateExtensions(entry)) {
            if (lowerName.equals(prefix + extension.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * The regular name comes from slotStateName, which is slot-0-auto for slot 0, so both
     * slot-0-auto.<ext> and slot-1-auto.<ext> resolve to the auto slot.
     */
    @Override
    boolean isStateFileForLogicalSlot(String name, int slot, RomEntry entry) {
        if (isStateFileForSlot(name, slotStateName(slot), entry)) return true;
        // The auto slot also matches files named slot-1-auto.
        return slot == AUTO_SAVE_STATE_SLOT && isStateFileForSlot(name, "slot-" + (AUTO_SAVE_STATE_SLOT + 1) + "-auto", entry);
    }

    /**
     * Image lookup order: the stored artwork copy, then the screenshot of the selected manual
     * slot, then the entry's cover file. The first one that exists as a file is returned, and null
     * means none exists. selectedSlot > 0 rules out both -1 and the auto slot.
     */
    @Override
    File selectedSaveSlotImage(RomEntry entry) {
        if (entry == null) return null;
        File cached = selectedSaveSlotImageCached(entry);
        if (cached != null) return cached;
        int selectedSlot = selectedSaveStateSlotForEntry(entry);
        if (selectedSlot > 0) {
            File screenshot = saveSlotScreenshot(entry, selectedSlot);
            if (screenshot != null && screenshot.isFile()) return screenshot;
        }
        String coverPath = entry == null ? null : entry.coverPath;
        File cover = coverPath != null && !coverPath.isEmpty() ? new File(coverPath) : null;
        if (cover != null && cover.isFile()) return cover;
        return null;
    }

    @Override
    File selectedSaveSlotImageCached(RomEntry entry) {
        // Only a non-empty stored path that still points to an existing file counts; a path left
        // behind after its file was removed is treated as no cache.
        if (entry == null || entry.selectedSaveStateImagePath == null || entry.selectedSaveStateImagePath.isEmpty()) return null;
        File stored = new File(entry.selectedSaveStateImagePath);
        return stored.isFile() ? stored : null;
    }

    /**
     * The target file is artwork/<name>.png under the app files directory, where name is the
     * sanitized path (or display name when path is null), type and addedAt joined by dashes. The
     * directory is created on demand, and null is returned if that fails.
     */
    @Override
    File selectedSaveSlotImageStoreFile(RomEntry entry) {
        if (entry == null) return null;
        File dir = new File(getFilesDir(), "artwork");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String safeName = sanitizeName((entry.path == null ? entry.name : entry.path) + "-" + entry.type.name() + "-" + entry.addedAt);
        return new File(dir, safeName + ".png");
    }

    /**
     * Copies the source in 8 KB chunks and returns the target only after the loop finishes. A null
     * or missing source, an unavailable target or any exception gives null. The entry's
     * selectedSaveStateImagePath is not updated here, so the caller has to store the returned
     * path.
     */
    @Override
    File copySelectedSlotImageToStore(RomEntry entry, File source) {
        if (entry == null || source == null || !source.isFile()) return null;
        File target = selectedSaveSlotImageStoreFile(entry);
        if (target == null) return null;
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return null;
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return target;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Deletes only the artwork copy the entry points to, never a slot screenshot or cover. The
     * stored path is cleared only when the delete succeeds, so a failed delete keeps the reference
     * for a later retry. Returns false when there is no stored file.
     */
    @Override
    boolean deleteEntrySavedArtworkFile(RomEntry entry) {
        if (entry == null || entry.selectedSaveStateImagePath == null || entry.selectedSaveStateImagePath.isEmpty()) return false;
        File stored = new File(entry.selectedSaveStateImagePath);
        if (!stored.isFile()) return false;
        boolean deleted = stored.delete();
        if (deleted) entry.selectedSaveStateImagePath = null;
        return deleted;
    }

    /**
     * If the chosen image exists but fails to decode, the cover path is decoded directly as a
     * second try. When nothing decodes, the poster is cleared and set to GONE so it takes no
     * layout space.
     */
    @Override
    void setLandingHeroImage(ImageView poster, RomEntry entry) {
        if (poster == null) return;
        File imageFile = selectedSaveSlotImage(entry);
        Bitmap bitmap = imageFile != null && imageFile.isFile() ? BitmapFactory.decodeFile(imageFile.getAbsolutePath()) : null;
        if (bitmap == null && entry != null && entry.coverPath != null && !entry.coverPath.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(entry.coverPath);
        }
        if (bitmap == null) {
            poster.setImageDrawable(null);
            poster.setVisibility(View.GONE);
            return;
        }
        poster.setVisibility(View.VISIBLE);
        poster.setImageBitmap(bitmap);
    }

    /**
     * States load only for the active entry and only when the runtime policy allows manual state
     * operations. An RPG Maker entry with a live RGSS scene restores in place; every other case
     * relaunches the ROM through launchRom with the state file, so loading is a full restart.
     * resetActiveRom uses the same call with a null state.
     */
    @Override
    void loadActiveState(File file) {
        RomEntry entry = activeEntry;
        if (entry == null || file == null || !file.isFile()) return;
        if (!GameRuntimePolicy.forEntry(entry).manualStateOperationsAllowed()) return;
        if (entry.type == RomType.RPG_MAKER && rpgMakerRgssScene != null) {
            restoreActiveRpgMakerRgssState(file);
        } else {
            launchRom(entry, file);
        }
    }

    @Override
    void resetActiveRom() {
        RomEntry entry = activeEntry;
        if (entry != null) launchRom(entry, null);
    }

    /**
     * Per-system extension used in slot file names, for example slot-2.mdstate for Mega Drive. All
     * NES-family types share nesstate, and types not listed get an empty extension.
     */
    @Override
    String stateExtension(RomType type) {
        if (type == RomType.GAME_BOY) return "gbstate";
        if (type == RomType.GBA) return "gbastate";
        if (type == RomType.NDS) return "ndsstate";
        if (type == RomType.N3DS) return "3dsstate";
        if (type == RomType.CHIP8) return "c8state";
        if (isNesFamily(type)) return "nesstate";
        if (type == RomType.MEGADRIVE) return "mdstate";
        if (type == RomType.MASTER_SYSTEM) return "smsstate";
        if (type == RomType.GAME_GEAR) return "ggstate";
        if (type == RomType.NEO_GEO_POCKET) return "ngpstate";
        if (type == RomType.PS1) return "ps1state";
        if (type == RomType.RPG_MAKER) return "rpgmstate";
        return "";
    }

    /**
     * Color hardware gets its own extension: a Game Boy entry whose cartridge reports CGB saves as
     * gbcstate, and a Color Neo Geo Pocket entry as ngcstate. isGameBoyColorRom reads the whole
     * ROM file on each call, and this method is reached from every slot-name check.
     */
    @Override
    String stateExtension(RomEntry entry) {
        if (entry.type == RomType.GAME_BOY && isGameBoyColorRom(entry)) return "gbcstate";
        if (entry.type == RomType.NEO_GEO_POCKET && isNeoGeoPocketColorRom(entry)) return "ngcstate";
        return stateExtension(entry.type);
    }

    /**
     * Parses the ROM bytes with Cartridge and asks it for the CGB flag. If reading or parsing
     * throws, the answer falls back to whether the entry name ends in .gbc.
     */
    @Override
    boolean isGameBoyColorRom(RomEntry entry) {
        if (entry.type != RomType.GAME_BOY) return false;
        try {
            Cartridge cartridge = new Cartridge(readFile(new File(entry.path)));
            return cartridge.isCgb();
        } catch (Exception ignored) {
            return entry.name.toLowerCase(Locale.ROOT).endsWith(".gbc");
        }
    }

    @Override
    String systemLabel(RomEntry entry) {
        if (entry.type == RomType.GAME_BOY && isGameBoyColorRom(entry)) return "Game Boy Color";
        if (entry.type == RomType.NEO_GEO_POCKET && isNeoGeoPocketColorRom(entry)) return "Neo Geo Pocket Color";
        return entry.type.label;
    }

    /**
     * Remote entries are not read from disk, so Color detection relies only on a .gbc or .ngc
     * suffix on either the name or the ROM path.
     */
    @Override
    String systemLabel(RemoteDriveEntry entry) {
        if (entry.type == RomType.GAME_BOY) {
            String name = entry.name.toLowerCase(Locale.ROOT);
            String romPath = entry.romPath.toLowerCase(Locale.ROOT);
            if (name.endsWith(".gbc") || romPath.endsWith(".gbc")) return "Game Boy Color";
        } else if (entry.type == RomType.NEO_GEO_POCKET) {
            String name = entry.name.toLowerCase(Locale.ROOT);
            String romPath = entry.romPath.toLowerCase(Locale.ROOT);
            if (name.endsWith(".ngc") || romPath.endsWith(".ngc")) return "Neo Geo Pocket Color";
        }
        return entry.type.label;
    }

    /**
     * Scans the sibling directories of target and migrates files out of every directory named
     * after the sanitized display name, or ending in "--" plus the sanitized ROM identity. For
     * example, with identity abc123, a directory named Old Title--abc123 is migrated. An empty
     * identity turns off the suffix test, so a bare "--" ending never matches. target itself is
     * skipped.
     */
    void migrateLegacyStableDataDirectory(File parent, RomEntry entry, File target) {
        if (parent == null || entry == null || target == null || !parent.isDirectory()) return;
        String romIdentity = sanitizeName(safeRomIdentity(entry));
        File[] dirs = parent.listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File dir : dirs) {
            String name = dir.getName();
            if (dir.equals(target)) continue;
            boolean sameTitle = name.equals(sanitizeName(entry.displayName()));
            boolean sameIdentity = !romIdentity.isEmpty() && name.endsWith("--" + romIdentity);
            if (sameTitle || sameIdentity) migrateLegacyDirectoryFiles(dir, target);
        }
    }

    /**
     * Same matching as the directory variant, applied to file stems after stripping suffix; the
     * current stem is excluded so the target is never its own source. Nothing runs when target
     * already exists. The loop stops as soon as a migration leaves target as a file, so any
     * further matching legacy files stay where they are.
     */
    void migrateLegacyStableDataFile(File parent, RomEntry entry, File target, String suffix) throws IOException {
        if (parent == null || entry == null || target == null || target.isFile() || !parent.isDirectory()) return;
        String currentStem = localDataStem(entry);
        String romIdentity = sanitizeName(safeRomIdentity(entry));
        File[] files = parent.listFiles((ignored, name) -> {
            if (name == null || !name.endsWith(suffix)) return false;
            String stem = name.substring(0, name.length() - suffix.length());
            if (stem.equals(currentStem)) return false;
            boolean sameTitle = stem.equals(sanitizeName(entry.displayName()));
            boolean sameIdentity = !romIdentity.isEmpty() && stem.endsWith("--" + romIdentity);
            return sameTitle || sameIdentity;
        });
        if (files == null) return;
        for (File legacy : files) {
            migrateLegacyFile(legacy, target);
            if (target.isFile()) return;
        }
    }

    /**
     * While a 3DS diagnostic session is open for the same identity, states go to the session's own
     * directory, and no migration runs. Otherwise the directory is states/<localDataStem>, and
     * every call first migrates from the display-name directory and then from any matching legacy
     * directories. The directory is not created here; each writer calls mkdirs before writing.
     */
    @Override
    File stateDirFor(RomEntry entry) {
        N3dsDiagnosticSession diagnostic = n3dsDiagnosticSession;
        if (diagnostic != null && entry != null && entry.type == RomType.N3DS && diagnostic.identity.equals(entry.identity)) return diagnostic.states;
        File dir = new File(getFilesDir(), "states/" + localDataStem(entry));
        migrateLegacyDirectoryFiles(new File(getFilesDir(), "states/" + sanitizeName(entry.displayName())), dir);
        migrateLegacyStableDataDirectory(new File(getFilesDir(), "states"), entry, dir);
        return dir;
    }

    /**
     * GBA battery saves live at saves/gba/<stem>.sav. The directory is created or an IOException
     * is thrown, then legacy files named by display name, followed by legacy stable names, are
     * migrated before the path is returned. The NDS, Mega Drive, Master System, Game Gear and Neo
     * Geo Pocket helpers below follow the same pattern with their own directory and suffix.
     */
    @Override
    File gbaSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/gba");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves GBA");
        File file = new File(dir, localDataStem(entry) + ".sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".sav");
        return file;
    }

    @Override
    File ndsSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/nds");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves NDS");
        File file = new File(dir, localDataStem(entry) + ".sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".sav");
        return file;
    }

    /**
     * Only NDS, Mega Drive and Neo Geo Pocket have a cartridge backup file through this method; a
     * null entry, a null type or any other system gives null.
     */
    @Override
    File cartridgeBackupFile(RomEntry entry) throws IOException {
        if (entry == null || entry.type == null) return null;
        switch (entry.type) {
            case NDS: return ndsSaveFile(entry);
            case MEGADRIVE: return megaDriveSaveFile(entry);
            case NEO_GEO_POCKET: return neoGeoPocketSaveFile(entry);
            default: return null;
        }
    }

    /**
     * NES-family directory, suffix and display name come from NesFamilySavePaths for each type. A
     * FAMICOM entry also pulls in older files from saves/nes with the .nes.sav suffix, trying the
     * stem name, then the display name, then the stable-identity scan.
     */
    @Override
    File nesSaveFile(RomEntry entry) throws IOException {
        String saveDir = NesFamilySavePaths.directory(entry.type);
        String extension = NesFamilySavePaths.suffix(entry.type);
        File dir = new File(getFilesDir(), saveDir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves " + NesFamilySavePaths.displayName(entry.type));
        File file = new File(dir, localDataStem(entry) + extension);
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + extension), file);
        migrateLegacyStableDataFile(dir, entry, file, extension);
        if (entry.type == RomType.FAMICOM) {
            File legacyDir = new File(getFilesDir(), "saves/nes");
            migrateLegacyFile(new File(legacyDir, localDataStem(entry) + ".nes.sav"), file);
            migrateLegacyFile(new File(legacyDir, sanitizeName(entry.displayName()) + ".nes.sav"), file);
            migrateLegacyStableDataFile(legacyDir, entry, file, ".nes.sav");
        }
        return file;
    }

    @Override
    File megaDriveSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/megadrive");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves Mega Drive");
        File file = new File(dir, localDataStem(entry) + ".md.sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".md.sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".md.sav");
        return file;
    }

    @Override
    File masterSystemSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/mastersystem");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves Master System");
        File file = new File(dir, localDataStem(entry) + ".sms.sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".sms.sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".sms.sav");
        return file;
    }

    @Override
    File gameGearSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/gamegear");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves Game Gear");
        File file = new File(dir, localDataStem(entry) + ".gg.sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".gg.sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".gg.sav");
        return file;
    }

    @Override
    File neoGeoPocketSaveFile(RomEntry entry) throws IOException {
        File dir = new File(getFilesDir(), "saves/neogeopocket");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de saves Neo Geo Pocket");
        File file = new File(dir, localDataStem(entry) + ".ngp.sav");
        migrateLegacyFile(new File(dir, sanitizeName(entry.displayName()) + ".ngp.sav"), file);
        migrateLegacyStableDataFile(dir, entry, file, ".ngp.sav");
        return file;
    }

    @Override
    File gbaBiosFile() {
        return new File(getFilesDir(), "bios/gba_bios.bin");
    }

    @Override
    File n3dsSystemFilesDirectory() {
        return N3dsSystemFilesManager.directory(this);
    }

    /**
     * gbaHandle is cleared before the save and destroy calls, so other code reading the field sees
     * 0 from that point. The battery save is written only when the active entry is GBA, and any
     * save error is swallowed so destroy always runs on the old handle.
     */
    @Override
    void saveAndDestroyGbaLocked() {
        long handle = gbaHandle;
        gbaHandle = 0;
        if (handle != 0) {
            RomEntry entry = activeEntry;
            if (entry != null && entry.type == RomType.GBA) {
                try {
                    GbaNative.saveSave(handle, gbaSaveFile(entry).getAbsolutePath());
                } catch (Exception ignored) {
                }
            }
            GbaNative.destroy(handle);
        }
    }

    /**
     * When saving is refused for an RPG Maker entry with a live RGSS scene, the scene's own
     * capability reason is shown; otherwise a generic message is shown. When saving is allowed,
     * the dialog gets one row for each manual slot 1 to 5 with an 8 dp gap between rows, four gaps
     * in all, and is wired for gamepad navigation.
     */
    @Override
    void saveActiveState() {
        RomEntry entry = activeEntry;
        if (entry == null) return;
        if (!supportsSaveStates(entry)) {
            String reason = null;
            if (entry.type == RomType.RPG_MAKER && rpgMakerRgssScene != null) reason = rpgMakerRgssScene.stateCapability().reason();
            showStatus(reason == null || reason.isEmpty() ? tr(entry.type.label + " does not use save states yet.", entry.type.label + " no usa save states todavía.") : tr("Could not save state: ", "No se pudo guardar estado: ") + reason);
            return;
        }

        AndroidSettingsDialogChrome.DialogView view = AndroidSettingsDialogChrome.build(this, titleText(tr("Save", "Guardar")));
        Dialog dialog = view.dialog;
        for (int slot = FIRST_MANUAL_SAVE_STATE_SLOT; slot <= LAST_SAVE_STATE_SLOT; slot++) {
            view.panel.addView(saveSlotSelectionRow(dialog, entry, slot), new LinearLayout.LayoutParams(-1, dp(64)));
            if (slot < LAST_SAVE_STATE_SLOT) addVerticalGap(view.panel, 8);
        }
        attachGamepadDialog(dialog, view.scroll, null);
        AndroidSettingsDialogChrome.show(this, dialog, 520, 420);
    }

    /**
     * The handle is checked once without the lock to report quickly, and again under coreLock
     * because it can be cleared in between. A false return from saveSave is reported as the ROM
     * having no cartridge backup. In automatic mode nothing is shown; only the indicator is turned
     * on and then hidden 700 ms later.
     */
    void saveMegaDriveBackupNow(RomEntry entry, boolean automatic) {
        if (entry == null || megaDriveHandle == 0) {
            if (!automatic) showStatus(tr("Mega Drive core is not running.", "El core Mega Drive no esta iniciado."));
            return;
        }
        if (automatic) setAutoSaveIndicatorVisible(true);
        try {
            synchronized (coreLock) {
                if (megaDriveHandle == 0) throw new IOException("core Mega Drive no iniciado");
                File backup = megaDriveSaveFile(entry);
                if (!MegaDriveNative.saveSave(megaDriveHandle, backup.getAbsolutePath())) throw new IOException("esta ROM no tiene backup de cartucho; save states Mega Drive pendientes");
            }
            if (!automatic) showStatus(tr("Cartridge save written.", "Guardado de cartucho escrito."));
        } catch (Exception error) {
            if (!automatic) showStatus(tr("Could not save cartridge data: ", "No se pudo guardar el cartucho: ") + error.getMessage());
        } finally {
            if (automatic) content.postDelayed(() -> setAutoSaveIndicatorVisible(false), 700);
        }
    }

    /**
     * Each row shows the slot's screenshot or a placeholder icon, the label Slot n, and either the
     * relative time of the state file's modification or Empty slot. Tapping closes the dialog
     * first and then saves manually into that slot, overwriting any existing state.
     */
    View saveSlotSelectionRow(Dialog dialog, RomEntry entry, int slot) {
        SaveStateInfo state = slotStateFor(entry, slot);
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_CARD_BG, 8));
        gamepadFocusable(row);

        ImageView shot = new ImageView(this);
        shot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (state != null && state.screenshot().isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(state.screenshot().getAbsolutePath());
            shot.setImageBitmap(bitmap);
        } else {
            shot.setImageResource(android.R.drawable.ic_menu_report_image);
            shot.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_THUMBNAIL_PLACEHOLDER_BG, 8, DesignTokens.COLOR_THUMBNAIL_PLACEHOLDER_BORDER));
        }
        row.addView(shot, new LinearLayout.LayoutParams(dp(76), dp(48)));

        LinearLayout text = vertical();
        text.setPadding(dp(12), 0, dp(12), 0);
        text.addView(text("Slot " + slot, DesignTokens.COLOR_TEXT, 14, DesignTokens.FONT_BOLD));
        text.addView(text(state == null ? tr("Empty slot", "Slot vacío") : relativeTime(state.file.lastModified()), DesignTokens.COLOR_TEXT_MUTED, 12, DesignTokens.FONT_REGULAR));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        row.addView(text(tr("Save", "Guardar"), DesignTokens.COLOR_PRIMARY, 13, DesignTokens.FONT_BOLD));
        row.setOnClickListener(v -> {
            dialog.dismiss();
            saveActiveStateToSlot(slot, false);
        });
        return row;
    }

    /**
     * Manual saving needs both the runtime policy and technical support. Auto-save calls
     * supportsSaveStatesTechnically directly and checks automaticStateSavesAllowed instead of this
     * policy.
     */
    @Override
    boolean supportsSaveStates(RomEntry entry) {
        return entry != null
                && GameRuntimePolicy.forEntry(entry).manualStateOperationsAllowed()
                && supportsSaveStatesTechnically(entry);
    }

    /**
     * RPG Maker is supported only for the active entry: always when the WebView runtime is up,
     * otherwise as the RGSS scene's capability reports, and never when neither runtime exists.
     * Every other listed system is supported unconditionally.
     */
    boolean supportsSaveStatesTechnically(RomEntry entry) {
        if (entry == null) return false;
        if (entry.type == RomType.RPG_MAKER) {
            if (entry != activeEntry) return false;
            if (rpgMakerWebView != null) return true;
            RgssXpPlayableScene scene = rpgMakerRgssScene;
            if (scene != null) return scene.stateCapability().isSupported();
            return false;
        }
        return entry.type == RomType.GAME_BOY
                || entry.type == RomType.GBA
                || entry.type == RomType.NDS
                || entry.type == RomType.N3DS
                || entry.type == RomType.CHIP8
                || isNesFamily(entry.type)
                || entry.type == RomType.MEGADRIVE
                || entry.type == RomType.MASTER_SYSTEM
                || entry.type == RomType.GAME_GEAR
                || entry.type == RomType.NEO_GEO_POCKET
                || entry.type == RomType.PS1;
    }

    /**
     * For example, slot 0 gives slot-0-auto and slot 3 gives slot-3; writers append a dot and the
     * extension, as in slot-3.nesstate.
     */
    @Override
    String slotStateName(int slot) {
        return slot == AUTO_SAVE_STATE_SLOT ? "slot-0-auto" : "slot-" + slot;
    }

    /**
     * Allows at most one attempt every 60 seconds. nextAutoSaveAtMs moves forward before the save
     * runs, so a failed or skipped save still waits a full minute before the next try.
     */
    @Override
    void maybeAutoSave(ActiveSystem system) {
        RomEntry entry = activeEntry;
        long now = System.currentTimeMillis();
        if (!autoSaveEnabled || entry == null || !GameRuntimePolicy.forEntry(entry).automaticStateSavesAllowed() || !supportsSaveStatesTechnically(entry) || now < nextAutoSaveAtMs) return;
        nextAutoSaveAtMs = now + 60000L;
        saveActiveStateToSlot(AUTO_SAVE_STATE_SLOT, true);
    }

    void autoSaveMegaDriveBackup(RomEntry entry) {
        saveMegaDriveBackupNow(entry, true);
    }

    /**
     * Central save path for manual and automatic saves. It does nothing while
     * gbCompatibilityIsolated is set, or when the policy or technical support refuses. RPG Maker
     * is handed off before any pause logic because both of its paths finish asynchronously. A
     * manual save clears running for its duration and restores the previous value in finally; an
     * automatic save leaves emulation running.
     */
    @Override
    void saveActiveStateToSlot(int slot, boolean automatic) {
        if (gbCompatibilityIsolated) return;
        RomEntry entry = activeEntry;
        if (entry == null || !GameRuntimePolicy.forEntry(entry).allowsStateSave(automatic) || !supportsSaveStatesTechnically(entry)) return;
        if (entry.type == RomType.RPG_MAKER) {
            if (rpgMakerWebView != null) {
                saveRpgMakerWebStateToSlot(entry, slot, automatic);
                return;
            }
            if (rpgMakerRgssScene != null) {
                saveRpgMakerRgssStateToSlot(entry, slot, automatic);
                return;
            }
            return;
        }
        boolean wasRunning = running;
        if (!automatic) running = false;
        if (automatic) setAutoSaveIndicatorVisible(true);
        try {
            // 3DS is saved outside the synchronized block so the slow disk write does not hold
            // coreLock; its screenshot is taken inside the helper.
            if (entry.type == RomType.N3DS) {
                File dir = stateDirFor(entry);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
                File file = new File(dir, slotStateName(slot) + "." + stateExtension(entry));
                saveN3dsStateWithShortCoreLock(entry, file);
            } else synchronized (coreLock) {
                // The Game Boy battery RAM is flushed before the state is captured, so both
                // reflect the same moment.
                if (entry.type == RomType.GAME_BOY) gameBoy.saveRam();
                File dir = stateDirFor(entry);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
                File file = new File(dir, slotStateName(slot) + "." + stateExtension(entry));
                // The GBA stability check runs before the output stream is opened, because opening
                // a FileOutputStream truncates the existing slot. When the core reports an
                // unstable state, the previous slot file stays untouched.
                if (entry.type == RomType.GBA && !GbaNative.isStateSaveSafe(gbaHandle)) throw new IOException("estado GBA inestable; no se sobrescribe el slot");
                // NDS never opens the target directly; the helper captures into a staging file and
                // swaps it in.
                if (entry.type == RomType.NDS) {
                    if (ndsHandle == 0) throw new IOException("core NDS no iniciado");
                    saveNdsStateReplacingExistingSlot(ndsHandle, file);
                } else try (FileOutputStream output = new FileOutputStream(file)) {
                    if (entry.type == RomType.GBA) {
                        if (gbaHandle == 0) throw new IOException("core GBA no iniciado");
                        // The GBA battery save is written to its .sav file before the state bytes
                        // go into the slot.
                        GbaNative.saveSave(gbaHandle, gbaSaveFile(entry).getAbsolutePath());
                        output.write(GbaNative.saveState(gbaHandle));
                    } else if (isNesFamily(entry.type)) {
                        // The NES battery file is written only when the cartridge has RAM, so
                        // cartridges without RAM never get an empty .sav file.
                        byte[] ram = nes.saveRam();
                        if (ram.length > 0) try (FileOutputStream ramOutput = new FileOutputStream(nesSaveFile(entry))) {
                            ramOutput.write(ram);
                        }
                        output.write(nes.saveState());
                    } else if (entry.type == RomType.CHIP8) {
                        output.write(chip8.saveState());
                    } else if (entry.type == RomType.MEGADRIVE) {
                        if (megaDriveHandle == 0) throw new IOException("core Mega Drive no iniciado");
                        byte[] state = MegaDriveNative.saveState(megaDriveHandle);
                        if (state == null || state.length == 0) throw new IOException("estado Mega Drive vacio");
                        output.write(state);
                    } else if (entry.type == RomType.PS1) {
                        Ps1AndroidSession session = ps1Session;
                        if (session == null) throw new IOException("core PS1 no iniciado");
                        byte[] state = session.saveState();
                        if (state == null || state.length == 0) throw new IOException("estado PS1 vacio");
                        // The raw PS1 state is wrapped together with the entry identity and the
                        // BIOS checksum before it is written.
                        output.write(Ps1StateEnvelope.wrap(entry.identity, session.biosChecksum(), state));
                    } else if (entry.type == RomType.MASTER_SYSTEM) {
                        // Master System, Game Gear and Neo Geo Pocket pass their battery RAM to
                        // the matching write...IfUseful helper before writing the state bytes.
                        writeMasterSystemSaveIfUseful(entry, masterSystem.saveRam());
                        output.write(masterSystem.saveState());
                    } else if (entry.type == RomType.GAME_GEAR) {
                        writeGameGearSaveIfUseful(entry, gameGear.saveRam());
                        output.write(gameGear.saveState());
                    } else if (entry.type == RomType.NEO_GEO_POCKET) {
                        writeNeoGeoPocketSaveIfUseful(entry, neoGeoPocket.saveRam());
                        output.write(neoGeoPocket.saveState());
                    } else {
                        output.write(gameBoy.saveState());
                    }
                }
                // A screenshot failure is only logged and does not fail the save. The frame is
                // read while coreLock is still held, so it matches the state just written.
                try {
                    writeSaveScreenshotLocked(entry, new SaveStateInfo(entry, file).screenshot());
                } catch (IOException error) {
                    Log.w("NelkanoSaveState", "state saved without screenshot", error);
                }
            }
            // For automatic saves the indicator is hidden after 5 seconds unless a Google Drive
            // access token is present. The finally block also schedules a hide 700 ms after every
            // automatic attempt.
            invalidateSaveStateIndex();
            if (!automatic) showStatus(tr("State saved.", "Estado guardado."));
            else {
                content.postDelayed(() -> {
                    if (googleDriveAccessToken != null && !googleDriveAccessToken.isEmpty()) return;
                    setAutoSaveIndicatorVisible(false);
                }, 5000L);
            }
        } catch (Exception error) {
            if (!automatic) showStatus(tr("Could not save state: ", "No se pudo guardar estado: ") + error.getMessage());
        } finally {
            if (!automatic) running = wasRunning;
            if (automatic) content.postDelayed(() -> setAutoSaveIndicatorVisible(false), 700);
        }
    }

    /**
     * The 3DS save runs in three steps: capture a snapshot under coreLock, persist it to disk
     * without the lock, then finish it under the lock. The handle and the launch generation are
     * recorded at capture, so if the core was replaced or relaunched meanwhile,
     * finishStateSnapshot receives 0 instead of a stale handle and no screenshot is taken. A throw
     * from persist still finishes the snapshot before it is rethrown.
     */
    void saveN3dsStateWithShortCoreLock(RomEntry entry, File file) throws IOException {
        long handle;
        long generation;
        long snapshot;
        synchronized (coreLock) {
            handle = n3dsHandle;
            generation = emulationLaunchGeneration;
            if (handle == 0) throw new IOException("core 3DS no iniciado");
            snapshot = N3dsNative.captureStateSnapshot(handle, file.getAbsolutePath());
            if (snapshot == 0) throw new IOException("no se pudo guardar estado 3DS");
        }
        boolean persisted;
        try {
            persisted = N3dsNative.persistStateSnapshot(snapshot);
        } catch (Throwable error) {
            synchronized (coreLock) {
                boolean current = n3dsHandle == handle && emulationLaunchGeneration == generation;
                N3dsNative.finishStateSnapshot(current ? handle : 0L, snapshot);
            }
            throw error;
        }
        boolean finalized;
        synchronized (coreLock) {
            boolean current = n3dsHandle == handle && emulationLaunchGeneration == generation;
            finalized = N3dsNative.finishStateSnapshot(current ? handle : 0L, snapshot);
            if (persisted && finalized && current) try {
                writeSaveScreenshotLocked(entry, new SaveStateInfo(entry, file).screenshot());
            } catch (IOException error) {
                Log.w("NelkanoSaveState", "state saved without screenshot", error);
            }
        }
        // The save fails unless both persisting and finishing succeeded. A save whose core was
        // replaced meanwhile can still succeed, but without a screenshot.
        if (!persisted || !finalized) throw new IOException("no se pudo guardar estado 3DS");
    }

    /**
     * Replaces an NDS slot through a staging file, for example slot-2.ndsstate.stage. Leftover
     * .stage, .stage.tmp, .tmp and .bak files are removed first. The core writes the stage, and an
     * empty or missing stage is rejected. The old target is renamed to .previous-<millis>, the
     * stage is renamed into place, and the previous copy is deleted.
     */
    void saveNdsStateReplacingExistingSlot(long handle, File target) throws IOException {
        File dir = target.getParentFile();
        File staged = new File(dir, target.getName() + ".stage");
        File stagedTmp = new File(dir, staged.getName() + ".tmp");
        File oldTmp = new File(dir, target.getName() + ".tmp");
        File oldBak = new File(dir, target.getName() + ".bak");
        File previous = new File(dir, target.getName() + ".previous-" + System.currentTimeMillis());
        boolean hadTarget = false;
        deleteFileQuietly(staged);
        deleteFileQuietly(stagedTmp);
        deleteFileQuietly(oldTmp);
        deleteFileQuietly(oldBak);
        Log.i("NelkanoNdsSaveState", "saving staged=" + staged.getName() + " target=" + target.getName() + " had_target=" + target.isFile());
        if (!NdsNative.saveState(handle, staged.getAbsolutePath())) {
            deleteFileQuietly(staged);
            deleteFileQuietly(stagedTmp);
            throw new IOException("no se pudo capturar estado NDS");
        }
        if (!staged.isFile() || staged.length() <= 0L) {
            deleteFileQuietly(staged);
            deleteFileQuietly(stagedTmp);
            throw new IOException("estado NDS capturado vacio");
        }
        Log.i("NelkanoNdsSaveState", "staged bytes=" + staged.length());
        try {
            if (target.isFile()) {
                // If the old state cannot be moved aside, nothing has changed yet; the catch block
                // only removes the staged capture.
                if (!target.renameTo(previous)) throw new IOException("no se pudo aislar el estado NDS anterior");
                hadTarget = true;
            }
            if (!staged.renameTo(target)) throw new IOException("no se pudo publicar estado NDS");
            if (hadTarget) deleteFileQuietly(previous);
            Log.i("NelkanoNdsSaveState", "published target=" + target.getName() + " bytes=" + target.length());
        } catch (Exception error) {
            deleteFileQuietly(staged);
            deleteFileQuietly(stagedTmp);
            deleteFileQuietly(oldTmp);
            deleteFileQuietly(oldBak);
            // The previous state is put back only when the target is missing, so a new state that
            // was already published is never replaced by the old one.
            if (hadTarget && !target.exists()) previous.renameTo(target);
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("no se pudo guardar estado NDS", error);
        }
    }

    /**
     * Checks that the scene exists, that it can save, and that no other RGSS operation is pending
     * or running, then marks an operation as running. The capture is stored as
     * pendingRpgMakerRgssStateAction instead of running here. When that action runs, it captures
     * the state and the viewport size, clones the frame so later rendering cannot change it, and
     * leaves the file writing to a lower-priority worker thread.
     */
    void saveRpgMakerRgssStateToSlot(RomEntry entry, int slot, boolean automatic) {
        RgssXpPlayableScene scene = rpgMakerRgssScene;
        if (scene == null) {
            if (!automatic) showStatus(tr("RPG Maker runtime is not ready.", "El runtime RPG Maker no esta listo."));
            return;
        }
        RgssStateCapability capability = scene.stateCapability();
        if (!capability.isSupported()) {
            if (!automatic) showStatus(tr("Could not save state: ", "No se pudo guardar estado: ") + capability.reason());
            return;
        }
        if (pendingRpgMakerRgssStateAction != null || rpgMakerRgssStateOperationRunning) {
            if (!automatic) showStatus(tr("A state operation is already running.", "Ya hay una operacion de estado en curso."));
            return;
        }
        rpgMakerRgssStateOperationRunning = true;
        if (automatic) setAutoSaveIndicatorVisible(true);
        pendingRpgMakerRgssStateAction = () -> {
            try {
                RgssRuntimeStateCapture capture = scene.captureState();
                int width = scene.viewportWidth();
                int height = scene.viewportHeight();
                int[] frame = scene.frameArgb().clone();
                Thread worker = new Thread(() -> writeRpgMakerRgssStateCapture(entry, slot, automatic, capture, frame, width, height),
                        "android-rpgmaker-state-writer");
                worker.setPriority(Thread.NORM_PRIORITY - 1);
                worker.start();
            } catch (Exception error) {
                // An automatic save refused for a deferral reason clears the running flag and the
                // indicator, then retries after one second, as long as the activity is alive and
                // an RPG Maker entry is still active. Manual saves and other errors are reported
                // instead.
                if (automatic && isDeferredRpgMakerStateReason(error.getMessage())) {
                    rpgMakerRgssStateOperationRunning = false;
                    setAutoSaveIndicatorVisible(false);
                    content.postDelayed(() -> {
                        if (!alive || activeEntry == null || activeEntry.type != RomType.RPG_MAKER) return;
                        saveRpgMakerRgssStateToSlot(entry, slot, true);
                    }, 1000L);
                    return;
                }
                finishRpgMakerStateOperation(automatic, false, error.getMessage());
            }
        };
    }

    /**
     * Matches on the runtime's exception message prefixes, so these strings must match the text
     * the RGSS runtime throws.
     */
    boolean isDeferredRpgMakerStateReason(String reason) {
        if (reason == null) return false;
        return reason.startsWith("RPGMState can only be saved")
                || reason.startsWith("RPGMState cannot be saved");
    }

    /**
     * Runs on the worker thread; try-with-resources closes the capture whatever happens. The state
     * is written to <slot>.tmp and synced to disk, then moved over the slot with ATOMIC_MOVE,
     * falling back to a plain replacing move when the file system refuses atomic moves, so the old
     * slot stays whole until the move. On any failure the temporary file is deleted and the
     * failure is reported.
     */
    void writeRpgMakerRgssStateCapture(RomEntry entry, int slot, boolean automatic,
                                       RgssRuntimeStateCapture capture, int[] frame, int width, int height) {
        File temporary = null;
        try (capture) {
            File dir = stateDirFor(entry);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
            File target = new File(dir, slotStateName(slot) + "." + stateExtension(entry));
            temporary = new File(dir, target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                capture.writeTo(output);
                output.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            writeRpgMakerRgssScreenshot(new SaveStateInfo(entry, target).screenshot(), frame, width, height);
            invalidateSaveStateIndex();
            finishRpgMakerStateOperation(automatic, true, null);
        } catch (Exception error) {
            if (temporary != null) temporary.delete();
            finishRpgMakerStateOperation(automatic, false, error.getMessage());
        }
    }

    /**
     * Rejects the restore while another RGSS operation is pending or running, then shows the
     * progress dialog and queues the load. The observer stops audio and updates the dialog on
     * every phase, and is polled for cancellation from the cancel button, the activity shutting
     * down or a thread interrupt. Success and failure both clear the input queues, resync the
     * snapshot and reapply audio immediately, so the scene resumes from a consistent input and
     * audio state.
     */
    void restoreActiveRpgMakerRgssState(File stateFile) {
        if (pendingRpgMakerRgssStateAction != null || rpgMakerRgssStateOperationRunning) {
            showStatus(tr("A state operation is already running.", "Ya hay una operacion de estado en curso."));
            return;
        }
        rpgMakerRgssStateOperationRunning = true;
        beginRpgMakerRgssRestoreProgress();
        pendingRpgMakerRgssStateAction = () -> {
            RgssXpPlayableScene scene = rpgMakerRgssScene;
            if (scene == null) {
                finishRpgMakerRgssRestore(false, tr("RPG Maker runtime is not ready.", "El runtime RPG Maker no esta listo."));
                return;
            }
            try (InputStream input = new BufferedInputStream(new FileInputStream(stateFile))) {
                scene.loadState(input, new RgssStateRestoreObserver() {
                    @Override public void onPhase(RgssStateRestorePhase phase) {
                        stopRpgMakerRgssAudio();
                        updateRpgMakerRgssRestorePhase(phase);
                    }

                    @Override public boolean isCancelled() {
                        return rpgMakerRgssRestoreCancelled || !alive || Thread.currentThread().isInterrupted();
                    }
                });
                rpgMakerRgssInputQueue.clear();
                rpgMakerRgssTextInputQueue.clear();
                syncRpgMakerRgssSnapshot();
                rpgMakerRgssAudioRestoreImmediate = true;
                applyRpgMakerRgssAudioCommands();
                finishRpgMakerRgssRestore(true, null);
            } catch (Exception error) {
                rpgMakerRgssInputQueue.clear();
                rpgMakerRgssTextInputQueue.clear();
                syncRpgMakerRgssSnapshot();
                rpgMakerRgssAudioRestoreImmediate = true;
                applyRpgMakerRgssAudioCommands();
                finishRpgMakerRgssRestore(false, error.getMessage());
            }
        };
    }

    /**
     * The cancel flag is reset on the calling thread before the dialog is posted, so a cancel left
     * over from an earlier restore cannot abort this one. The cancel button's listener is replaced
     * inside OnShowListener so pressing it does not close the dialog; it only raises the flag and
     * shows Cancelling, and the dialog is closed by finishRpgMakerRgssRestore.
     */
    void beginRpgMakerRgssRestoreProgress() {
        rpgMakerRgssRestoreCancelled = false;
        runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(tr("Restoring RPG Maker state", "Restaurando estado RPG Maker"))
                    .setMessage(tr("Checking state...", "Comprobando estado..."))
                    .setCancelable(false)
                    .setNegativeButton(tr("Cancel", "Cancelar"), null)
                    .create();
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(button -> {
                rpgMakerRgssRestoreCancelled = true;
                dialog.setMessage(tr("Cancelling...", "Cancelando..."));
            }));
            dialog.show();
            rpgMakerRgssRestoreDialog = dialog;
        });
    }

    void updateRpgMakerRgssRestorePhase(RgssStateRestorePhase phase) {
        runOnUiThread(() -> {
            String message = rgssRestorePhaseMessage(phase);
            AlertDialog dialog = rpgMakerRgssRestoreDialog;
            if (dialog != null) dialog.setMessage(message);
        });
    }

    /**
     * The running flag is cleared and the cancel flag read at once on the calling thread; the UI
     * post then picks a message in this order: success, then cancelled, then the error reason, or
     * unknown error when the reason is null.
     */
    void finishRpgMakerRgssRestore(boolean success, String reason) {
        rpgMakerRgssStateOperationRunning = false;
        boolean cancelled = rpgMakerRgssRestoreCancelled;
        runOnUiThread(() -> {
            AlertDialog dialog = rpgMakerRgssRestoreDialog;
            rpgMakerRgssRestoreDialog = null;
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (success) showStatus(tr("State loaded.", "Estado cargado."));
            else if (cancelled) showStatus(tr("State load cancelled.", "Carga de estado cancelada."));
            else showStatus(tr("Could not load state: ", "No se pudo cargar estado: ") + (reason == null ? "unknown error" : reason));
        });
    }

    /**
     * Save-side counterpart: clears the running flag immediately, then on the UI thread either
     * hides the auto-save indicator or shows the result message for a manual save.
     */
    void finishRpgMakerStateOperation(boolean automatic, boolean saved, String reason) {
        rpgMakerRgssStateOperationRunning = false;
        runOnUiThread(() -> {
            if (automatic) setAutoSaveIndicatorVisible(false);
            if (!automatic) showStatus(saved
                    ? tr("State saved.", "Estado guardado.")
                    : tr("Could not save state: ", "No se pudo guardar estado: ") + (reason == null ? "unknown error" : reason));
        });
    }

    /**
     * Maps the slot to the game's internal save ID and runs a script that calls onBeforeSave and
     * DataManager.saveGame, then returns JSON holding the outcome and a copy of every localStorage
     * key. The slot file therefore holds the whole localStorage snapshot plus metadata marked
     * version 2. A script result with saveOk false is raised as an error, and nothing is written.
     */
    @Override
    void saveRpgMakerWebStateToSlot(RomEntry entry, int slot, boolean automatic) {
        WebView web = rpgMakerWebView;
        if (web == null) {
            if (!automatic) showStatus(tr("RPG Maker runtime is not ready.", "El runtime RPG Maker no esta listo."));
            return;
        }
        if (automatic) setAutoSaveIndicatorVisible(true);
        // For example, slot 3 gives internal save ID 903, and the auto slot 0 gives 901.
        int internalSlot = rpgMakerInternalSavefileId(slot);
        String script = "(function(){"
                + "var savefileId=" + internalSlot + ";"
                + "var saveOk=false;"
                + "var saveError='';"
                + "try{"
                + "if(window.DataManager&&window.$gameSystem&&DataManager.saveGame){"
                + "if($gameSystem.onBeforeSave){$gameSystem.onBeforeSave();}"
                + "saveOk=!!DataManager.saveGame(savefileId);"
                + "}else{saveError='DataManager not ready';}"
                + "}catch(e){saveError=String(e&&e.message?e.message:e);}"
                + "var data={};"
                + "for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);data[k]=localStorage.getItem(k);}"
                + "return JSON.stringify({version:2,kind:'rpgmaker-web-storage',savefileId:savefileId,saveOk:saveOk,saveError:saveError,savedAt:Date.now(),localStorage:data});"
                + "})()";
        // evaluateJavascript hands back the result as JSON text, so the returned string arrives
        // quoted and escaped and has to be decoded before it is parsed as an object.
        web.evaluateJavascript(script, value -> {
            try {
                String json = decodeJavascriptString(value);
                if (json == null || json.trim().isEmpty()) throw new IOException("estado web vacio");
                JSONObject meta = new JSONObject(json);
                if (!meta.optBoolean("saveOk", false)) {
                    throw new IOException(meta.optString("saveError", "RPG Maker no pudo guardar la partida interna"));
                }
                File dir = stateDirFor(entry);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no se pudo crear carpeta de estados");
                File file = new File(dir, slotStateName(slot) + "." + stateExtension(entry));
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                }
                writeRpgMakerWebScreenshot(web, new SaveStateInfo(entry, file).screenshot());
                invalidateSaveStateIndex();
                if (!automatic) showStatus(tr("State saved.", "Estado guardado."));
            } catch (Exception error) {
                if (!automatic) showStatus(tr("Could not save state: ", "No se pudo guardar estado: ") + error.getMessage());
            } finally {
                if (automatic) content.postDelayed(() -> setAutoSaveIndicatorVisible(false), 700);
            }
        });
    }

    /**
     * Wrapping the raw result in brackets lets JSONArray parse the quoted literal and undo its
     * escaping; for example, the text "abc" including its quotes yields abc. A null or "null"
     * result becomes an empty string, which the caller rejects as an empty web state.
     */
    @Override
    String decodeJavascriptString(String raw) throws Exception {
        if (raw == null || raw.equals("null")) return "";
        return new JSONArray("[" + raw + "]").getString(0);
    }

    /**
     * On API 26 and later, with the WebView attached, PixelCopy reads the window region under the
     * WebView's on-screen bounds into a bitmap. The request is asynchronous, so this method
     * returns before the PNG is written; the result arrives on the main looper, and a failure
     * there falls back to View.draw. Older devices, or an exception while setting up the request,
     * go straight to the fallback.
     */
    @Override
    void writeRpgMakerWebScreenshot(WebView web, File file) {
        if (web == null || file == null || web.getWidth() <= 0 || web.getHeight() <= 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && web.isAttachedToWindow()) {
            try {
                final Bitmap bitmap = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
                int[] location = new int[2];
                web.getLocationInWindow(location);
                Rect sourceRect = new Rect(location[0], location[1], location[0] + web.getWidth(), location[1] + web.getHeight());
                PixelCopy.request(getWindow(), sourceRect, bitmap, result -> {
                    if (result == PixelCopy.SUCCESS) {
                        try (FileOutputStream output = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                        } catch (Exception ignored) {
                        }
                    } else {
                        writeRpgMakerWebScreenshotFallback(web, file);
                    }
                }, new Handler(Looper.getMainLooper()));
                return;
            } catch (Exception ignored) {
                // Fall through to View.draw fallback.
            }
        }
        writeRpgMakerWebScreenshotFallback(web, file);
    }

    @Override
    void writeRpgMakerWebScreenshotFallback(WebView web, File file) {
        // Draws the WebView into an offscreen ARGB bitmap of its current size; a zero-sized view
        // is skipped and any failure leaves no screenshot.
        if (web == null || file == null || web.getWidth() <= 0 || web.getHeight() <= 0) return;
        try {
            Bitmap bitmap = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
            web.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
            }
        } catch (Exception ignored) {
            // Screenshot failures are ignored.
        }
    }

    @Override
    void writeRpgMakerRgssScreenshot(File file) {
        if (file == null) return;
        try {
            // Renders the current RGSS frame and passes it to the overload below with the stored
            // viewport size.
            writeRpgMakerRgssScreenshot(file, renderRpgMakerRgssXpFrame(), rpgMakerRgssViewportWidth, rpgMakerRgssViewportHeight);
        } catch (Exception ignored) {
            // Screenshot failures are ignored.
        }
    }

    void writeRpgMakerRgssScreenshot(File file, int[] frame, int width, int height) {
        // The frame must hold exactly width times height pixels, for example 307200 ints for 640
        // by 480, otherwise nothing is written. The bitmap is recycled once compressed.
        if (file == null || frame == null || width <= 0 || height <= 0 || frame.length != width * height) return;
        try {
            Bitmap bitmap = Bitmap.createBitmap(frame, width, height, Bitmap.Config.ARGB_8888);
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, output);
            } finally {
                bitmap.recycle();
            }
        } catch (Exception ignored) {
            // Screenshot failures are ignored.
        }
    }

    /**
     * Screenshot size depends on the system: PS1 uses the session's current size, NDS and 3DS use
     * a layout that depends on the screen mode and on portrait orientation, and the rest use fixed
     * sizes, such as 240 by 160 for GBA, which is 38400 pixels. The default 160 by 144 is the Game
     * Boy screen. Unlike the RPG Maker paths, capture or compress failures throw here so the
     * caller can log them.
     */
    @Override
    void writeSaveScreenshotLocked(RomEntry entry, File file) throws IOException {
        Ps1AndroidSession ps1 = entry.type == RomType.PS1 ? ps1Session : null;
        if (entry.type == RomType.PS1 && ps1 == null) throw new IOException("core PS1 no iniciado para capturar imagen");
        boolean portraitDualScreen = (entry.type == RomType.NDS || entry.type == RomType.N3DS) && AndroidResponsiveUi.isPortrait(this);
        int width = entry.type == RomType.PS1 ? ps1.width()
                : entry.type == RomType.N3DS ? N3dsDisplayLayout.width(ndsScreenMode, portraitDualScreen)
                : entry.type == RomType.NDS ? NdsDisplayLayout.width(ndsScreenMode, portraitDualScreen)
                : entry.type == RomType.GBA ? 240
                : isNesFamily(entry.type) ? 256
                : entry.type == RomType.MEGADRIVE ? 320
                : entry.type == RomType.MASTER_SYSTEM ? 256
                : entry.type == RomType.GAME_GEAR ? 160
                : entry.type == RomType.NEO_GEO_POCKET ? NEO_GEO_POCKET_WIDTH
                : entry.type == RomType.CHIP8 ? 64 : 160;
        int height = entry.type == RomType.PS1 ? ps1.height()
                : entry.type == RomType.N3DS ? N3dsDisplayLayout.height(ndsScreenMode, portraitDualScreen)
                : entry.type == RomType.NDS ? NdsDisplayLayout.height(ndsScreenMode, portraitDualScreen)
                : entry.type == RomType.GBA ? 160
                : isNesFamily(entry.type) ? 240
                : entry.type == RomType.MEGADRIVE ? 224
                : entry.type == RomType.MASTER_SYSTEM ? 192
                : entry.type == RomType.GAME_GEAR ? 144
                : entry.type == RomType.NEO_GEO_POCKET ? NEO_GEO_POCKET_HEIGHT
                : entry.type == RomType.CHIP8 ? 32 : 144;
        int[] pixels = new int[width * height];
        if (entry.type == RomType.PS1) {
            if (!ps1.copyFrame(pixels)) throw new IOException("no se pudo capturar frame PS1");
        } else if (entry.type == RomType.NDS) {
            if (ndsHandle == 0 || !NdsNative.copyFramesArgb(ndsHandle, ndsTopFrame, ndsBottomFrame)) throw new IOException("no se pudo capturar frame NDS");
            NdsDisplayLayout.compose(ndsTopFrame, ndsBottomFrame, pixels, ndsScreenMode, portraitDualScreen);
        } else if (entry.type == RomType.N3DS) {
            // CPU frame capture is refused during pure Vulkan presentation; the throw makes the
            // caller keep the state and log it as saved without a screenshot.
            if (n3dsVulkanPresentationRequested) throw new IOException("captura 3DS CPU desactivada durante presentacion Vulkan pura");
            if (n3dsHandle == 0 || !N3dsNative.copyFramesArgb(n3dsHandle, n3dsTopFrame, n3dsBottomFrame)) throw new IOException("no se pudo capturar frame 3DS");
            N3dsDisplayLayout.compose(n3dsTopFrame, n3dsBottomFrame, pixels, ndsScreenMode, portraitDualScreen);
        } else if (entry.type == RomType.GBA) {
            // When the GBA or Mega Drive native copy is unavailable or fails, the shared
            // frameBuffer is copied instead.
            if (gbaHandle == 0 || !GbaNative.copyFrameArgb(gbaHandle, pixels)) System.arraycopy(frameBuffer, 0, pixels, 0, pixels.length);
        } else if (entry.type == RomType.CHIP8) {
            copyChip8Frame(pixels);
        } else if (isNesFamily(entry.type)) {
            System.arraycopy(nes.getFrameBuffer(), 0, pixels, 0, pixels.length);
        } else if (entry.type == RomType.MEGADRIVE) {
            if (megaDriveHandle == 0 || !MegaDriveNative.copyFrameArgb(megaDriveHandle, pixels)) System.arraycopy(frameBuffer, 0, pixels, 0, pixels.length);
        } else if (entry.type == RomType.MASTER_SYSTEM) {
            masterSystem.copyFrameBufferTo(pixels);
        } else if (entry.type == RomType.GAME_GEAR) {
            gameGear.copyFrameBufferTo(pixels);
        } else if (entry.type == RomType.NEO_GEO_POCKET) {
            neoGeoPocket.copyFrameBufferTo(pixels);
        } else {
            gameBoy.copyFrameBufferTo(pixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("no se pudo escribir captura");
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    void copyChip8Frame(int[] pixels) {
        boolean[] display = chip8.getDisplay();
        for (int i = 0; i < display.length; i++) pixels[i] = display[i] ? 0xffffffff : 0xff000000;
    }

    @Override
    int rpgMakerInternalSavefileId(int logicalSlot) {
        int requested = logicalSlot <= 0 ? AUTO_SAVE_STATE_SLOT + 1 : logicalSlot;
        return 900 + requested;
    }

    void showLaunchSaveNotice() {
    }
}
