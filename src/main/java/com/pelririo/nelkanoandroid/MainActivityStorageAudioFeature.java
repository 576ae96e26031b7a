/*
 * Gives the activity its sound output, file and name helpers, the on-disk game library and the
 * import paths that put games into it. Audio goes through one streaming AudioTrack built by
 * startAudio. NDS PCM passes through a bounded pending queue that is drained without blocking,
 * other systems write straight to the track, and a failed write posts a rebuild to the UI thread.
 * The library is a list guarded by libraryLock; each new entry triggers a save to a tab-separated
 * file, and loadLibrary reads that file back whole. Imports run on daemon worker threads that copy
 * picked documents into the private roms folder, detect their type, add one entry per game keyed
 * by its identity, and post status text and page refreshes back to the UI thread.
 */
package com.pelririo.nelkanoandroid;

import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.pelririo.nelkano.rompatch.PatchFormat;
import com.pelririo.nelkanoandroid.patching.PatchImportController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * Sound output, file helpers, the library file and every way a game gets into the library.
 */
abstract class MainActivityStorageAudioFeature extends MainActivityMultiplayerFeature {
    private static final String TAG = "NelkanoStorage";
    private static final String LIBRARY_FILE_NAME = "desktop-library.tsv";
    /**
     * The header starts with '#', so loadLibrary skips it along with any other comment line.
     */
    private static final String LIBRARY_HEADER = "#nelkano-library\t2";
    /**
     * The control character U+001F joins an entry's collection names inside the single last
     * column. Names are split on it again when the file is parsed.
     */
    private static final String COLLECTION_SEPARATOR = "\u001f";

    /**
     * Holds the last state passed to updateChip8Tone, which returns early when asked for the same
     * state again.
     */
    boolean chip8TonePlaying;
    /**
     * Created lazily by patchImportController() and then reused.
     */
    PatchImportController patchImportController;

    /**
     * Bookkeeping of the NDS sink: PCM the core produced, what the track took, what was dropped
     * and how the writes went. Pending bytes are those a non-blocking write left for the next call.
     */
    static final class NdsPcmPendingQueue {
        private static final int MAXIMUM_BYTES = 32 * 1024;
        /**
         * A fixed 32 KiB buffer. The pendingCount bytes at its front are the oldest PCM not yet
         * accepted by the track.
         */
        private final byte[] pending = new byte[MAXIMUM_BYTES];
        private int pendingCount;
        /**
         * generatedBytes counts everything offered. writtenBytes and discardedBytes count what
         * left the buffer through the track or through dropping.
         */
        private long generatedBytes;
        private long writtenBytes;
        private long discardedBytes;
        private long partialWriteCalls;
        private long zeroWriteCalls;
        private long errorWriteCalls;
        /**
         * Counts the offer calls that overflowed the buffer and so had to drop bytes.
         */
        private long backpressureEvents;
        private long restartCount;

        /** Appends fresh PCM; when the room runs out the oldest pending bytes are dropped. */
        synchronized void offer(byte[] pcm, int length) {
            generatedBytes += length;
            // Worked example with 32768 bytes of room: pending 30000 plus a new 4000 gives
            // overflow 1232, so the 1232 oldest bytes are shifted out and the new block fits
            // exactly.
            int overflow = pendingCount + length - MAXIMUM_BYTES;
            if (overflow > 0) {
                backpressureEvents++;
                // Old bytes are dropped first. If the new block alone is bigger than the buffer,
                // all old bytes go.
                int drop = Math.min(pendingCount, overflow);
                System.arraycopy(pending, drop, pending, 0, pendingCount - drop);
                pendingCount -= drop;
                discardedBytes += drop;
                // When the block itself exceeds the room, only its newest 32768 bytes are kept.
                // For example, pending 1000 plus a 40000-byte block drops all 1000 old bytes,
                // skips 7232 new ones and fills the buffer.
                int skip = Math.max(0, length - MAXIMUM_BYTES);
                discardedBytes += skip;
                System.arraycopy(pcm, skip, pending, pendingCount, length - skip);
                pendingCount += length - skip;
            } else {
                System.arraycopy(pcm, 0, pending, pendingCount, length);
                pendingCount += length;
            }
        }

        /** Writes what is pending without blocking; returns the track's result code or count. */
        synchronized int drainTo(AudioTrack track) {
            if (pendingCount == 0) return 0;
            int written;
            try {
                // A non-blocking write returns at once with the count the track took, which may be
                // fewer than offered or zero, or with a negative error code.
                written = track.write(pending, 0, pendingCount, AudioTrack.WRITE_NON_BLOCKING);
            } catch (RuntimeException error) {
                // A track that throws, for example after it was released, is treated like a write
                // error.
                written = AudioTrack.ERROR;
            }
            // On error nothing is consumed. The bytes stay pending and the negative code lets the
            // caller request a restart.
            if (written < 0) {
                errorWriteCalls++;
                return written;
            }
            if (written == 0) zeroWriteCalls++;
            else if (written < pendingCount) partialWriteCalls++;
            // The consumed bytes are shifted out so the remaining pending data starts again at
            // index 0.
            System.arraycopy(pending, written, pending, 0, pendingCount - written);
            pendingCount -= written;
            writtenBytes += written;
            return written;
        }

        synchronized void clearPendingAsDiscarded() {
            // Called when the track is torn down. Bytes still pending are counted as lost rather
            // than written.
            discardedBytes += pendingCount;
            pendingCount = 0;
        }

        synchronized void countRestart() { restartCount++; }
        synchronized long generatedBytes() { return generatedBytes; }
        synchronized long writtenBytes() { return writtenBytes; }
        synchronized long discardedBytes() { return discardedBytes; }
        synchronized int pendingBytes() { return pendingCount; }
        /**
         * Not synchronized, because the value is a constant.
         */
        int maximumBytes() { return MAXIMUM_BYTES; }
        synchronized long partialWriteCalls() { return partialWriteCalls; }
        synchronized long zeroWriteCalls() { return zeroWriteCalls; }
        synchronized long errorWriteCalls() { return errorWriteCalls; }
        synchronized long backpressureEvents() { return backpressureEvents; }
        synchronized long restartCount() { return restartCount; }
    }

    /**
     * Hands the current NDS track to one caller at a time, so a restart never releases the track
     * while another thread writes to it or reads its counters.
     */
    static final class NdsAudioTrackGate<T> {
        private T track;
        private boolean restartRequested;

        /**
         * The action runs while the gate's monitor is held, so clear() and set() wait until it
         * returns. Returns null when no track is set.
         */
        synchronized <A, R> R use(A argument, BiFunction<T, A, R> action) {
            return track == null ? null : action.apply(track, argument);
        }

        /**
         * Installing a track also ends any restart request, so the next write failure can ask
         * again.
         */
        synchronized void set(T value) {
            track = value;
            restartRequested = false;
        }

        synchronized T clear() {
            T old = track;
            track = null;
            return old;
        }

        /**
         * Only the first caller after a set or cancel gets true. Later failures in the same burst
         * return false and do not queue further rebuilds.
         */
        synchronized boolean requestRestart() {
            if (restartRequested) return false;
            restartRequested = true;
            return true;
        }

        synchronized void cancelRestart() {
            restartRequested = false;
        }
    }

    // ================= AUDIO =================

    @Override
    void startAudio() {
        // Always tears down any previous track and tone first, so at most one track is alive at a
        // time.
        stopAudio();
        // The rate has a floor of 8000 Hz, and the channel count is clamped to 1 or 2 to fit the
        // two masks below.
        int rate = Math.max(8_000, activeAudioSampleRate);
        int channels = Math.max(1, Math.min(2, activeAudioChannelCount));
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minimum = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // Uses four times the platform minimum or 100 ms of 16-bit audio, whichever is larger. At
        // 32768 Hz stereo, 100 ms is 3276 × 2 × 2 = 13104 bytes; a minimum of 4000 would give
        // 16000 instead.
        int bufferBytes = Math.max(minimum > 0 ? minimum * 4 : 0, rate / 10 * channels * 2);
        try {
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // The channel count and the track are published only after the builder succeeded. A
            // failed build leaves audioTrack null, so writes are ignored.
            audioTrackChannelCount = channels;
            audioTrack = track;
            // Applies the current emulator volume before playback starts.
            applyVolume();
            track.play();
            if (activeSystem == ActiveSystem.NDS) {
                // Passes half the buffer's frame count, at least 1. For example, 16000 bytes of
                // stereo 16-bit audio is 4000 frames, so 2000 is passed.
                ndsAudioBufferState.reset(Math.max(1, bufferBytes / (channels * 2) / 2));
                // Only NDS registers the track with the gate. For other systems, gate.use finds no
                // track.
                ndsAudioTrackGate.set(track);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Audio track could not start", error);
            audioTrack = null;
        }
    }

    @Override
    void stopAudio() {
        updateChip8Tone(false);
        // Clears any pending restart request so a stale one cannot block the next failure report.
        ndsAudioTrackGate.cancelRestart();
        AudioTrack track = audioTrack;
        // audioTrack is nulled before release so that later writeAudio calls return early.
        audioTrack = null;
        synchronized (ndsAudioTrackGate) {
            // clear() waits for a drain that is still running inside the gate to finish before the
            // track below is released.
            ndsAudioTrackGate.clear();
        }
        ndsAudioPending.clearPendingAsDiscarded();
        if (track != null) {
            // pause and flush throw IllegalStateException on a track that is not initialized. The
            // exception is swallowed so that release still runs.
            try {
                track.pause();
                track.flush();
            } catch (IllegalStateException ignored) {
            }
            track.release();
        }
        ToneGenerator tone = toneGenerator;
        toneGenerator = null;
        if (tone != null) tone.release();
    }

    /** 16-bit little-endian PCM in the active channel count. */
    @Override
    void writeAudio(byte[] bytes) {
        // Null or empty buffers, and calls while no track exists, are ignored.
        if (bytes == null || bytes.length == 0) return;
        AudioTrack track = audioTrack;
        if (track == null) return;
        if (activeSystem == ActiveSystem.NDS) {
            // Fresh PCM is always queued first and then drained as far as the track allows. A full
            // track therefore leaves the data pending rather than blocking the emulation thread.
            ndsAudioPending.offer(bytes, bytes.length);
            // result is null when the gate has no track, for example between stopAudio and the
            // next startAudio. Only a negative code triggers a restart.
            Integer result = ndsAudioTrackGate.use(null, (gated, ignored) -> ndsAudioPending.drainTo(gated));
            if (result != null && result < 0) restartAudioAfterWriteFailure();
            return;
        }
        int written;
        try {
            // Rounds the length down to whole 16-bit samples, for example 1025 bytes to 1024. This
            // overload of write blocks until the track takes the data.
            written = track.write(bytes, 0, bytes.length & ~1);
        } catch (RuntimeException error) {
            written = AudioTrack.ERROR;
        }
        audioWriteDebugCounter++;
        if (written < 0) restartAudioAfterWriteFailure();
    }

    @Override
    void writeAudioPcm16(short[] samples, int count) {
        if (samples == null || count <= 0) return;
        AudioTrack track = audioTrack;
        if (track == null) return;
        int written;
        try {
            // The count is capped at the array length, so an overstated count cannot read past the
            // buffer.
            written = track.write(samples, 0, Math.min(count, samples.length));
        } catch (RuntimeException error) {
            written = AudioTrack.ERROR;
        }
        if (written < 0) restartAudioAfterWriteFailure();
    }

    /** The Chip-8 buzzer: a steady tone while the sound timer runs. */
    @Override
    void updateChip8Tone(boolean playing) {
        // Callers may report the sound timer every frame. The guard keeps the tone from being
        // restarted while it is already sounding.
        if (playing == chip8TonePlaying) return;
        // The flag changes before the tone calls, so it keeps the requested state even if they
        // throw.
        chip8TonePlaying = playing;
        try {
            if (playing) {
                if (toneGenerator == null) {
                    // The ToneGenerator volume is fixed at construction and uses the emulator
                    // volume clamped to 0..100.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                            Math.max(0, Math.min(100, emulatorVolume)));
                }
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_A);
            } else if (toneGenerator != null) {
                toneGenerator.stopTone();
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Chip-8 tone failed", error);
        }
    }

    @Override
    void applyVolume() {
        // Maps the 0..100 setting to a track gain, for example 75 to 0.75.
        float gain = Math.max(0, Math.min(100, emulatorVolume)) / 100.0f;
        AudioTrack track = audioTrack;
        if (track != null) {
            try {
                track.setVolume(gain);
            } catch (IllegalStateException ignored) {
            }
        }
        // A playing tone cannot change volume, so it is released and rebuilt. The flag is cleared
        // first because otherwise updateChip8Tone(true) would return early.
        if (toneGenerator != null && chip8TonePlaying) {
            toneGenerator.release();
            toneGenerator = null;
            chip8TonePlaying = false;
            updateChip8Tone(true);
        }
    }

    /** rgssVolume is the RGSS audio volume, 0..100, applied on top of the emulator volume. */
    @Override
    void applyRpgMakerRgssPlayerVolume(MediaPlayer player, float rgssVolume) {
        if (player == null) return;
        // Multiplies the two 0..100 volumes and scales the product to 0..1. For example, 80 and 50
        // give 4000 / 10000 = 0.4.
        float gain = Math.max(0.0f, Math.min(1.0f, emulatorVolume * rgssVolume / 10000.0f));
        try {
            player.setVolume(gain, gain);
        } catch (IllegalStateException ignored) {
        }
    }

    /** A failed write (dead track, route change) rebuilds the track once per failure burst. */
    @Override
    void restartAudioAfterWriteFailure() {
        // Only the NDS path uses the gate to collapse repeated failures into one rebuild. Each
        // failure on other systems posts its own rebuild.
        if (activeSystem == ActiveSystem.NDS) {
            if (!ndsAudioTrackGate.requestRestart()) return;
            ndsAudioPending.countRestart();
            // ndsAudioRecoveryRestart marks the window from this request until the UI thread has
            // rebuilt the track.
            ndsAudioRecoveryRestart = true;
        }
        runOnUiThread(() -> {
            // The rebuild is skipped only when both running and alive are false.
            if (!running && !alive) return;
            // startAudio calls gate.set, which ends the restart request, so a later failure can
            // trigger a new rebuild.
            startAudio();
            ndsAudioRecoveryRestart = false;
        });
    }

    // ================= FILES =================

    @Override
    byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the stream to its end into memory, so the whole content must fit in the heap.
        copyStream(in, out);
        return out.toByteArray();
    }

    @Override
    byte[] readAll(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for some providers, and that case is turned into an
            // IOException.
            if (in == null) throw new IOException("cannot open " + uri);
            return readAll(in);
        }
    }

    @Override
    byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    @Override
    void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 64 KiB chunks. Neither stream is closed here, so the caller owns both.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    File romsDirectory() {
        File dir = new File(getFilesDir(), "roms");
        // The result of mkdirs is not checked. A failure shows up later when a file inside cannot
        // be written.
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** A free name in the ROM folder: "game.gb", then "game-2.gb" and so on. */
    File uniqueRomFile(String displayName) {
        // A null or empty display name falls back to "game" before sanitizing.
        String name = sanitizeName(displayName == null || displayName.isEmpty() ? "game" : displayName);
        File dir = romsDirectory();
        File target = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // sanitizeName strips leading dots, so dot > 0 picks a real extension. A name with no dot
        // gets suffixes such as "game-2".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Tries numbered suffixes until a name is free. If "Zelda.gb" and "Zelda-2.gb" exist, the
        // result is "Zelda-3.gb".
        for (int n = 2; target.exists(); n++) target = new File(dir, stem + "-" + n + extension);
        return target;
    }

    @Override
    File copyRom(String displayName, Uri uri) throws IOException {
        File target = uniqueRomFile(displayName);
        // The input is opened before the output. A null stream from the provider is only detected
        // after the target file was created, which is why the catch below deletes it.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("cannot open " + uri);
            copyStream(in, out);
        } catch (IOException | RuntimeException error) {
            // Removes the partly written copy before rethrowing, so a failed import leaves no
            // stray ROM file.
            deleteFileQuietly(target);
            throw error;
        }
        return target;
    }

    @Override
    File copyRom(String displayName, byte[] bytes) throws IOException {
        File target = uniqueRomFile(displayName);
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        } catch (IOException error) {
            deleteFileQuietly(target);
            throw error;
        }
        return target;
    }

    @Override
    void deleteFileQuietly(File file) {
        // A missing file or a null argument is a no-op. A failed delete is only logged.
        if (file != null && file.exists() && !file.delete()) Log.w(TAG, "Could not delete " + file);
    }

    @Override
    void deleteDirectoryQuietly(File directory) {
        if (directory == null || !directory.exists()) return;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed depth-first because File.delete cannot remove a directory
                // that still has entries.
                if (child.isDirectory()) deleteDirectoryQuietly(child);
                else deleteFileQuietly(child);
            }
        }
        deleteFileQuietly(directory);
    }

    /** Moves the files of an old folder into the new one, keeping any file already there. */
    @Override
    void migrateLegacyDirectoryFiles(File oldDir, File newDir) {
        // Does nothing if the old folder is missing or is the same folder as the new one.
        if (oldDir == null || newDir == null || !oldDir.isDirectory() || oldDir.equals(newDir)) return;
        File[] files = oldDir.listFiles();
        if (files == null) return;
        if (!newDir.isDirectory() && !newDir.mkdirs()) return;
        for (File file : files) {
            // Only plain files are moved; subfolders stay behind.
            if (!file.isFile()) continue;
            try {
                migrateLegacyFile(file, new File(newDir, file.getName()));
            } catch (IOException error) {
                Log.w(TAG, "Could not migrate " + file, error);
            }
        }
        String[] left = oldDir.list();
        // The old folder is removed only when nothing is left in it, such as skipped subfolders or
        // files that failed.
        if (left != null && left.length == 0) oldDir.delete();
    }

    /** Moves a file to its new name unless the new one exists already. */
    @Override
    void migrateLegacyFile(File oldFile, File newFile) throws IOException {
        // An existing target is left untouched and the call returns without error. Callers that
        // need the file check target.isFile() afterwards.
        if (oldFile == null || newFile == null || !oldFile.isFile() || newFile.exists()) return;
        File parent = newFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // A rename is tried first. When it fails, for example across filesystems, the file is
        // copied and the original deleted.
        if (oldFile.renameTo(newFile)) return;
        try (InputStream in = new FileInputStream(oldFile); OutputStream out = new FileOutputStream(newFile)) {
            copyStream(in, out);
        }
        deleteFileQuietly(oldFile);
    }

    /** Keeps letters, digits, dots, dashes and underscores; anything else becomes '_'. */
    @Override
    String sanitizeName(String name) {
        // Example: " My Game (USA).gba" is trimmed and becomes "My_Game__USA_.gba".
        // Character.isLetterOrDigit also keeps non-ASCII letters.
        String value = name == null ? "" : name.trim();
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        String result = out.toString();
        while (result.startsWith(".")) result = result.substring(1);
        // The name is cut to 120 characters, which can also cut off an extension. An empty result
        // becomes "game".
        if (result.length() > 120) result = result.substring(0, 120);
        return result.isEmpty() ? "game" : result;
    }

    @Override
    String sha256(File file) throws Exception {
        // Streams the file in 64 KiB chunks, so large ROMs are hashed without being loaded whole.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return LibraryTextEncoding.hex(digest.digest());
    }

    @Override
    boolean isBooleanValue(String value) {
        // Only these four exact, case-sensitive spellings count as booleans.
        return "true".equals(value) || "false".equals(value) || "1".equals(value) || "0".equals(value);
    }

    @Override
    boolean isIntString(String value) {
        // A length above 10 characters is rejected before any parsing. Ten-digit values beyond the
        // int range, such as 9999999999, are caught by parseInt below.
        if (value == null || value.isEmpty() || value.length() > 10) return false;
        int start = value.charAt(0) == '-' ? 1 : 0;
        // A lone "-" is rejected. The digit loop then rules out "+", spaces and other signs.
        if (start == value.length()) return false;
        for (int i = start; i < value.length(); i++) if (!Character.isDigit(value.charAt(i))) return false;
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException error) {
            return false;
        }
    }

    @Override
    int parseIntOrNegative(String value) {
        // Returns -1 for anything that is not an int, so a stored "-1" and an invalid value look
        // the same.
        return isIntString(value) ? Integer.parseInt(value) : -1;
    }

    private static long parseLongOrZero(String value) {
        try {
            // A missing, empty or malformed number reads as 0.
            return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
        } catch (NumberFormatException error) {
            return 0L;
        }
    }

    // ================= LIBRARY =================

    @Override
    File libraryFile() {
        return new File(getFilesDir(), LIBRARY_FILE_NAME);
    }

    /**
     * One entry a line: name, path, type, added, last played, play time, identity, cover, selected
     * slot, selected slot image, favorite, collections. Columns are escaped by LibraryTextEncoding.
     */
    @Override
    void saveLibrary() {
        StringBuilder text = new StringBuilder(LIBRARY_HEADER).append('\n');
        List<RomEntry> snapshot;
        // The entries are copied under the lock, and the text is built from the copy, so other
        // threads are not blocked during formatting or the write.
        synchronized (libraryLock) {
            snapshot = new ArrayList<>(library);
        }
        for (RomEntry entry : snapshot) {
            // The column order here must match the indexes 0..11 that parseLibraryLine reads back.
            String[] columns = {
                    entry.name, entry.path, entry.type.name(), Long.toString(entry.addedAt),
                    Long.toString(entry.lastPlayedAt), Long.toString(entry.playMillis),
                    entry.identity == null ? "" : entry.identity,
                    entry.coverPath == null ? "" : entry.coverPath,
                    Integer.toString(entry.selectedSaveStateSlot),
                    entry.selectedSaveStateImagePath == null ? "" : entry.selectedSaveStateImagePath,
                    Boolean.toString(entry.favorite),
                    String.join(COLLECTION_SEPARATOR, entry.collections)
            };
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) text.append('\t');
                text.append(LibraryTextEncoding.escape(columns[i]));
            }
            text.append('\n');
        }
        libraryStore.write(libraryFile(), text.toString());
    }

    /** Reads the library synchronously; lines that do not parse are skipped. */
    @Override
    void loadLibrary() {
        List<RomEntry> loaded = new ArrayList<>();
        File file = libraryFile();
        if (file.isFile()) {
            try {
                String text = new String(readFile(file), StandardCharsets.UTF_8);
                // split drops trailing empty strings, so the final newline adds no entry.
                for (String line : text.split("\n")) {
                    // Blank lines and '#' lines, including the header, are skipped.
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    RomEntry entry = parseLibraryLine(line);
                    if (entry != null) loaded.add(entry);
                }
            } catch (IOException error) {
                Log.w(TAG, "Library could not be read", error);
            }
        }
        // The in-memory list is replaced in one locked step. A missing file or a read error leaves
        // loaded empty, so the library ends up empty.
        synchronized (libraryLock) {
            library.clear();
            library.addAll(loaded);
        }
    }

    private RomEntry parseLibraryLine(String line) {
        // The limit of -1 keeps trailing empty columns, so an entry whose last fields are blank
        // still has its full column count.
        String[] raw = line.split("\t", -1);
        // A line needs at least name, path and type to be parsed.
        if (raw.length < 3) return null;
        String[] c = new String[12];
        // Missing columns are padded with empty strings up to 12, so a line with fewer columns
        // parses with defaults. Columns beyond 12 are ignored.
        for (int i = 0; i < c.length; i++) c[i] = i < raw.length ? LibraryTextEncoding.unescape(raw[i]) : "";
        RomType type = parseRomType(c[2]);
        // Lines with an unknown type or an empty path are dropped.
        if (type == null || c[1].isEmpty()) return null;
        // An invalid slot reads as 0. A stored -1 is kept, because it passes isIntString.
        int slot = isIntString(c[8]) ? parseIntOrNegative(c[8]) : 0;
        // Only "true" and "1" mark a favorite. Anything else, including a missing column, reads as
        // false.
        boolean favorite = isBooleanValue(c[10]) && ("true".equals(c[10]) || "1".equals(c[10]));
        List<String> collections = new ArrayList<>();
        if (!c[11].isEmpty()) collections.addAll(Arrays.asList(c[11].split(COLLECTION_SEPARATOR)));
        // An empty stored name falls back to the file name of the path.
        return new RomEntry(c[0].isEmpty() ? new File(c[1]).getName() : c[0], c[1], type,
                parseLongOrZero(c[3]), parseLongOrZero(c[4]), parseLongOrZero(c[5]),
                c[6].isEmpty() ? null : c[6], c[7].isEmpty() ? null : c[7], slot,
                c[9].isEmpty() ? null : c[9], favorite, collections);
    }

    @Override
    String romIdentity(RomEntry entry) throws Exception {
        // The identity is computed once and cached on the entry; later calls return the cached
        // value.
        if (entry.identity != null && !entry.identity.isEmpty()) return entry.identity;
        File file = new File(entry.path);
        String identity;
        // For a folder, the identity is derived from the type and folder name, for example
        // "RPG_MAKER:MyGame", not from its contents.
        if (file.isDirectory()) {
            identity = RomZipImportSupport.romIdentity(entry.type,
                    (entry.type.name() + ":" + file.getName()).getBytes(StandardCharsets.UTF_8));
        } else {
            // The whole file is read into memory to derive the identity, so very large files can
            // throw OutOfMemoryError.
            identity = RomZipImportSupport.romIdentity(entry.type, readFile(file));
        }
        entry.identity = identity;
        return identity;
    }

    /** Like romIdentity, but never throws: an unreadable entry is named by its type and path. */
    @Override
    String safeRomIdentity(RomEntry entry) {
        if (entry == null) return "";
        try {
            return romIdentity(entry);
        } catch (Exception | OutOfMemoryError error) {
            // The fallback uses the full path instead of the folder name. It is not cached on the
            // entry, so the next call tries the real identity again.
            return RomZipImportSupport.romIdentity(entry.type,
                    (entry.type.name() + ":" + entry.path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "<title>--<identity>", the stem of an entry's saves, states and runtime folders. */
    @Override
    String localDataStem(RomEntry entry) {
        // Both halves are sanitized separately and joined with "--".
        return sanitizeName(entry.displayName()) + "--" + sanitizeName(safeRomIdentity(entry));
    }

    RomEntry findLibraryEntryByIdentity(RomType type, String identity) {
        synchronized (libraryLock) {
            for (RomEntry entry : library) {
                // Matches on the stored identity field only, so entries whose identity was never
                // computed never match. identity must not be null.
                if (entry.type == type && identity.equals(entry.identity)) return entry;
            }
        }
        return null;
    }

    /** Adds an entry unless the same game is there; returns the entry the library keeps. */
    RomEntry addToLibrary(RomEntry entry) {
        // safeRomIdentity caches a computed identity on the new entry, so it can be found by later
        // lookups.
        String identity = safeRomIdentity(entry);
        RomEntry existing = findLibraryEntryByIdentity(entry.type, identity);
        if (existing != null) {
            // When the game is already in the library, the copy just made for the new entry is
            // deleted, unless it is the very file the existing entry uses.
            if (!existing.path.equals(entry.path)) {
                File copy = new File(entry.path);
                if (copy.isDirectory()) deleteDirectoryQuietly(copy);
                else deleteFileQuietly(copy);
            }
            // A duplicate returns the existing entry and does not save the library.
            return existing;
        }
        synchronized (libraryLock) {
            // New entries go to the front of the list, and each addition rewrites the library
            // file.
            library.add(0, entry);
        }
        saveLibrary();
        return entry;
    }

    @Override
    RomEntry importRom(String displayName, byte[] bytes, RomType type) throws IOException {
        File file = copyRom(displayName, bytes);
        RomEntry entry = new RomEntry(displayName, file.getAbsolutePath(), type,
                System.currentTimeMillis(), 0L, 0L, null, -1, null, false);
        // The identity is taken from the bytes already in memory, so addToLibrary does not read
        // the copied file again.
        entry.identity = RomZipImportSupport.romIdentity(type, bytes);
        return addToLibrary(entry);
    }

    @Override
    RomEntry importRomFromCopiedFile(String displayName, File file, RomType type,
                                     long sizeBytes, long lastModifiedMillis) {
        // No identity is set here. addToLibrary computes it by reading the copied file.
        RomEntry entry = new RomEntry(displayName, file.getAbsolutePath(), type,
                System.currentTimeMillis(), 0L, 0L, null, -1, null, false);
        return addToLibrary(entry);
    }

    /** An extracted RPG Maker game; the caller hands on the play record of the entry it replaces. */
    @Override
    RomEntry importRpgMakerRuntimeDirectory(String displayName, File dir,
                                            long lastPlayedAt, long playMillis) {
        String path = dir.getAbsolutePath();
        synchronized (libraryLock) {
            // RPG Maker runtime folders are matched by absolute path, not identity. An existing
            // entry is returned as is, and the passed play record is ignored.
            for (RomEntry entry : library) {
                if (entry.type == RomType.RPG_MAKER && entry.path.equals(path)) return entry;
            }
        }
        // The new entry carries over the passed last-played time and play time.
        RomEntry entry = new RomEntry(displayName, path, RomType.RPG_MAKER,
                System.currentTimeMillis(), lastPlayedAt, playMillis, null, -1, null, false);
        synchronized (libraryLock) {
            library.add(0, entry);
        }
        saveLibrary();
        return entry;
    }

    @Override
    void loadRomsFromUris(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        // The list is copied so that later changes to the caller's list cannot affect the worker.
        List<Uri> copy = new ArrayList<>(uris);
        beginDriveProgress(tr("Importing...", "Importando..."));
        // The work runs off the UI thread because documents are copied and hashed in full.
        Thread worker = new Thread(() -> {
            try {
                // A CUE picked with its BIN tracks is one PS1 disc.
                if (copy.stream().anyMatch(uri -> "cue".equalsIgnoreCase(extensionOf(displayName(uri))))) onPs1DiscFilesSelected(copy);
                else for (Uri uri : copy) importUri(uri);
            } finally {
                // The finally block ends the progress UI and refreshes the page even when an
                // import throws.
                runOnUiThread(() -> {
                    endDriveProgress();
                    refreshAfterImport();
                });
            }
        }, "library-import");
        // As a daemon thread, the worker does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    void loadRomFromUri(Uri uri) {
        if (uri != null) loadRomsFromUris(java.util.Collections.singletonList(uri));
    }

    void refreshAfterImport() {
        // Only the library and home pages show imported games, so no other page is rebuilt.
        if (currentPage == UiPage.LIBRARY) refreshLibraryResults();
        else if (currentPage == UiPage.HOME) showHome();
    }

    /** Works out what a picked file is and imports it; runs on the import thread. */
    void importUri(Uri uri) {
        String name = displayName(uri);
        String extension = extensionOf(name).toLowerCase(Locale.ROOT);
        try {
            // The first 4096 bytes are sniffed before the extension checks, so a VCDIFF patch goes
            // to the patch flow whatever its file name.
            byte[] header = readHeader(uri, 4096);
            if (PatchFormat.isVcdiff(header)) {
                // The patch controller is driven on the UI thread, because it shows choices to the
                // user.
                runOnUiThread(() -> patchImportController().selectGame(name, uri, header));
                return;
            }
            if ("cue".equals(extension)) {
                onPs1DiscFilesSelected(java.util.Collections.singletonList(uri));
                return;
            }
            // RPG Maker archives other than ZIP are unpacked directly. ZIPs first go through
            // importZip, which tells RPG Maker games apart from ROM bundles.
            if (RpgMakerArchiveSupport.isArchiveName(name) && !"zip".equals(extension)) {
                importRpgMakerArchive(name, prepareRpgMakerRuntime(name, uri));
                return;
            }
            if ("zip".equals(extension)) {
                importZip(name, uri);
                return;
            }
            if (RomZipImportSupport.hasN3dsExtension(name)) {
                // 3DS files are streamed to disk instead of read into memory, and their identity
                // is then computed from the copy.
                File file = copyRom(name, uri);
                importRomFromCopiedFile(name, file, RomType.N3DS, file.length(), file.lastModified());
                status(tr("Imported ", "Importado ") + name);
                return;
            }
            byte[] bytes = readAll(uri);
            // Any other file is read whole and its type is detected from both the name and the
            // content. A null type means the file is not supported.
            RomType type = RomZipImportSupport.detectRomType(name, bytes);
            if (type == null) {
                status(tr("Unsupported file: ", "Archivo no compatible: ") + name);
                return;
            }
            importRom(name, bytes, type);
            status(tr("Imported ", "Importado ") + name);
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Import failed for " + name, error);
            status(tr("Could not import ", "No se pudo importar ") + name + ": " + error.getMessage());
        }
    }

    private void status(String message) {
        // Imports run on worker threads, so status text is posted to the UI thread.
        runOnUiThread(() -> showStatus(message));
    }

    private byte[] readHeader(Uri uri, int limit) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[limit];
            int total = 0;
            int read;
            while (total < limit && (read = in.read(buffer, total, limit - total)) != -1) total += read;
            // A file shorter than the limit yields a shorter array, and an empty file yields an
            // empty one.
            return Arrays.copyOf(buffer, total);
        }
    }

    /** An RPG Maker ZIP, judged on the whole file, is one game; else each ROM in a ZIP is its own entry. */
    private void importZip(String name, Uri uri) throws IOException {
        // The picked ZIP is first copied into the cache folder under a unique nanoTime name, so it
        // can be opened as a local file.
        File zip = new File(getCacheDir(), "import-" + System.nanoTime() + ".zip");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(zip)) {
            if (in == null) throw new IOException("cannot open " + uri);
            copyStream(in, out);
        }
        // A one-element array lets the scan callback, a lambda, increment the count.
        int[] imported = {0};
        try {
            // The RPG Maker check looks at the whole archive, so such a ZIP becomes one game
            // instead of many entries.
            if (looksLikeRpgMakerMvMzZip(zip) || looksLikeRpgMakerRgssZip(zip)) {
                importRpgMakerArchive(name, prepareRpgMakerRuntime(name, zip));
                return;
            }
            RomZipImportSupport.ScanResult result = RomZipImportSupport.scanZip(zip, candidate -> {
                // When the scan hands over a file on disk, it is moved into a free ROM name and
                // imported from there. Otherwise its bytes are imported from memory.
                if (candidate.file != null) {
                    File target = uniqueRomFile(candidate.name);
                    migrateLegacyFile(candidate.file, target);
                    // migrateLegacyFile returns quietly when it cannot move the file, so the
                    // target is checked explicitly.
                    if (!target.isFile()) throw new IOException("cannot store " + candidate.name);
                    importRomFromCopiedFile(candidate.name, target, candidate.type, candidate.size, target.lastModified());
                } else {
                    importRom(candidate.name, candidate.bytes, candidate.type);
                }
                imported[0]++;
            }, null, 1, getCacheDir());
            if (imported[0] == 0 && result.candidates.isEmpty()) {
                status(tr("No games found in ", "No se encontraron juegos en ") + name);
            } else {
                // The count shown is the larger of the callbacks run and the candidates the scan
                // reports.
                status(tr("Imported ", "Importados ") + Math.max(imported[0], result.candidates.size())
                        + tr(" games from ", " juegos de ") + name);
            }
        } finally {
            // The temporary ZIP is deleted in every case, including after an RPG Maker import or a
            // failure.
            deleteFileQuietly(zip);
        }
    }

    private void importRpgMakerArchive(String name, File dir) {
        // The stored title is the archive name passed through stripExtension, with no play record.
        importRpgMakerRuntimeDirectory(stripExtension(name), dir, 0L, 0L);
        status(tr("Imported ", "Importado ") + name);
    }

    @Override
    void importRpgMakerZipFromUri(String name, Uri uri) {
        beginDriveProgress(tr("Importing RPG Maker game...", "Importando juego RPG Maker..."));
        // Like loadRomsFromUris, the work runs on a daemon thread and failures are reported
        // through status.
        Thread worker = new Thread(() -> {
            try {
                importRpgMakerArchive(name, prepareRpgMakerRuntime(name, uri));
            } catch (IOException | RuntimeException error) {
                status(tr("Could not import ", "No se pudo importar ") + name + ": " + error.getMessage());
            } finally {
                // The progress UI is ended and the page refreshed whether the import succeeded or
                // not.
                runOnUiThread(() -> {
                    endDriveProgress();
                    refreshAfterImport();
                });
            }
        }, "rpgmaker-import");
        worker.setDaemon(true);
        worker.start();
    }

    PatchImportController patchImportController() {
        if (patchImportController == null) {
            // The Host gives the controller the candidate games, bilingual text, validation of the
            // patched output and a way to publish the result.
            patchImportController = new PatchImportController(this, new PatchImportController.Host() {
                @Override
                public List<PatchImportController.Game> games() {
                    List<PatchImportController.Game> games = new ArrayList<>();
                    synchronized (libraryLock) {
                        for (RomEntry entry : library) {
                            // Only NDS entries whose file still exists are offered as patch
                            // targets. The list is built under the library lock.
                            if (entry.type == RomType.NDS && new File(entry.path).isFile()) {
                                games.add(new PatchImportController.Game(entry.name, new File(entry.path)));
                            }
                        }
                    }
                    return games;
                }

                @Override
                public String text(String english, String spanish) {
                    return tr(english, spanish);
                }

                @Override
                public void validate(File candidate) throws IOException {
                    // The first 0x200 bytes (512) are read with a single read call. A file shorter
                    // than that, or a shorter read, is rejected as not NDS.
                    byte[] header = new byte[0x200];
                    try (InputStream in = new FileInputStream(candidate)) {
                        int read = in.read(header);
                        if (read < header.length || !RomZipImportSupport.looksLikeNdsHeader(header, candidate.length())) {
                            throw new IOException(tr("The patched file is not an NDS game.",
                                    "El archivo parcheado no es un juego NDS."));
                        }
                    }
                }

                @Override
                public void publish(PatchImportController.Game game, File patchedRom, String patchSha256,
                                    String patchLabel) throws IOException {
                    String base = game.name;
                    int dot = base.lastIndexOf('.');
                    // Builds a name from the game name without its extension, plus the patch label
                    // in brackets. For example, "Castle.nds" becomes "Castle [<label>].nds".
                    String name = (dot > 0 ? base.substring(0, dot) : base) + " ["
                            + stripExtension(patchLabel) + "].nds";
                    File target = uniqueRomFile(name);
                    // The patched file is moved into a free ROM name, and the result is checked,
                    // because migrateLegacyFile fails quietly.
                    migrateLegacyFile(patchedRom, target);
                    if (!target.isFile()) throw new IOException("cannot store " + name);
                    // The entry is added on the UI thread, followed by a page refresh.
                    runOnUiThread(() -> {
                        importRomFromCopiedFile(name, target, RomType.NDS, target.length(), target.lastModified());
                        refreshAfterImport();
                    });
                }
            });
        }
        return patchImportController;
    }

    // ================= PS1 AND 3DS FILES =================

    @Override
    boolean canLaunchPs1(RomEntry rom) {
        // Both checks show their own message before refusing, so callers only need the boolean
        // result.
        if (rom == null || !new File(rom.path).isFile()) {
            showStatus(tr("The PS1 disc is missing.", "Falta el disco de PS1."));
            return false;
        }
        if (!Ps1AndroidSession.isSupportedDevice()) {
            showStatus(tr("PS1 needs an ARM64 or x86_64 device.", "PS1 requiere un dispositivo ARM64 o x86_64."));
            return false;
        }
        return true;
    }

    @Override
    void requestPs1DiscImport() {
        // The picker accepts any type, so the CUE and its BIN tracks can be chosen together.
        openPs1DiscFiles.launch(new String[]{"*/*"});
    }

    /** A CUE and the BIN tracks it names are copied into one folder; the entry points at the CUE. */
    @Override
    void onPs1DiscFilesSelected(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        Uri cueUri = null;
        for (Uri uri : uris) {
            // If several CUE files are picked, the last one in the list is used.
            if ("cue".equalsIgnoreCase(extensionOf(displayName(uri)))) cueUri = uri;
        }
        if (cueUri == null) {
            status(tr("Choose the .cue file with its .bin tracks.", "Elige el archivo .cue con sus pistas .bin."));
            return;
        }
        String cueName = displayName(cueUri);
        try {
            // An imported disc owns the folder ps1/<16 hex digits of the CUE's SHA-256>.
            byte[] cueBytes = readAll(cueUri);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The first 16 hex digits of the CUE's SHA-256 name the folder. Importing the same CUE
            // again writes into the same folder and overwrites its files.
            File dir = new File(romsDirectory(), "ps1/" + LibraryTextEncoding.hex(digest.digest(cueBytes)).substring(0, 16));
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            for (Uri uri : uris) {
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(new File(dir, new File(displayName(uri)).getName()))) {
                    if (in == null) throw new IOException("cannot open " + uri);
                    copyStream(in, out);
                }
            }
            File cue = new File(dir, new File(cueName).getName());
            Ps1DiscProbe.Result probe = Ps1DiscProbe.inspect(cue.getAbsolutePath());
            RomEntry entry = new RomEntry(cueName, cue.getAbsolutePath(), RomType.PS1,
                    System.currentTimeMillis(), 0L, 0L, null, -1, null, false);
            // A probed serial becomes the identity, so the same disc is recognised as a duplicate.
            // Without a serial, the identity is computed from the CUE file.
            if (!probe.serial.isEmpty()) entry.identity = "ps1-" + probe.serial.toLowerCase(Locale.ROOT);
            addToLibrary(entry);
            status(tr("Imported ", "Importado ") + cueName);
        } catch (Exception error) {
            // All failures, including a missing SHA-256 provider, end here and are shown as status
            // text.
            status(tr("Could not import ", "No se pudo importar ") + cueName + ": " + error.getMessage());
        }
        // The refresh is posted whether the import succeeded or failed.
        runOnUiThread(this::refreshAfterImport);
    }

    @Override
    void requestN3dsSystemFiles() {
        openN3dsSystemFiles.launch(new String[]{"*/*"});
    }

    @Override
    void onN3dsSystemFilesSelected(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        try {
            N3dsSystemFilesManager.ImportResult result = new N3dsSystemFilesManager(this).importUris(uris);
            StringBuilder message = new StringBuilder();
            for (N3dsSystemFilesManager.Type type : result.installed) {
                // Builds one message such as "Installed: A, B. Not recognised: x, y".
                message.append(message.length() == 0 ? "" : ", ").append(type.label);
            }
            if (message.length() > 0) message.insert(0, tr("Installed: ", "Instalado: "));
            if (!result.rejected.isEmpty()) {
                if (message.length() > 0) message.append(". ");
                message.append(tr("Not recognised: ", "No reconocido: ")).append(String.join(", ", result.rejected));
            }
            // When nothing was installed and nothing was rejected, the message says the files are
            // already there.
            if (message.length() == 0) message.append(tr("Already installed.", "Ya instalado."));
            showStatus(message.toString());
        } catch (IOException error) {
            showStatus(tr("Could not install the 3DS files: ", "No se pudieron instalar los archivos 3DS: ")
                    + error.getMessage());
        }
        // The gamepad mapping UI and the settings page are refreshed after both success and
        // failure.
        if (refreshGamepadMappingUi != null) refreshGamepadMappingUi.run();
        if (currentPage == UiPage.SETTINGS) rebuildCurrentPageAfterTheme();
    }

    /** The name the picker shows for a document, else the last segment of its path. */
    @Override
    String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // The provider's display name is used when the query returns one. Query failures are
            // ignored and fall through to the path.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String segment = uri.getLastPathSegment();
        if (segment == null || segment.isEmpty()) return "game";
        int slash = segment.lastIndexOf('/');
        // Only the part after the last '/' is kept, so a segment like "folder/game.gb" gives
        // "game.gb". An empty segment gives "game".
        return slash >= 0 ? segment.substring(slash + 1) : segment;
    }
}
