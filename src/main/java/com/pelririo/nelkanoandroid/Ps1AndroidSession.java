/*
 * Wraps one native PS1 core handle for the life of a game. open creates the core, loads the CUE,
 * prepares a disc boot without BIOS, imports this game's memory cards and reads the audio rate,
 * and destroys the handle if any of those steps throws. Each frame the caller passes a button mask
 * to runFrame, which refreshes the cached width, height and refresh triple that copyFrame and
 * drainAudio then read, so those calls belong after runFrame. Dirty memory cards are written back
 * at most once per two seconds through maybeFlushMemoryCards, and close flushes them again before
 * freeing the handle, after which the session must not be used.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

final class Ps1AndroidSession {
    private final long handle;
    private final File[] memoryCards;
    /**
     * Width, height and refresh Hz as filled by copyVideoInfo; all zero until the first runFrame,
     * which is why the getters clamp to at least 1.
     */
    private final int[] videoInfo = new int[3];
    /**
     * Only grows, in drainAudio; audioBuffer hands out this same array, so read it after
     * drainAudio and before the next call.
     */
    private short[] audio = new short[8192];
    private int audioRateHz = 44100;
    /**
     * Wall-clock time before which maybeFlushMemoryCards skips; it starts at 0, so the first dirty
     * check can flush at once.
     */
    private long nextMemoryCardFlushAtMs;
    private int previousVideoDebugHash;
    private long videoDebugFrames;
    private long videoDebugChanges;
    private long audioDebugFrames;

    private Ps1AndroidSession(long handle, File[] memoryCards) {
        this.handle = handle;
        this.memoryCards = memoryCards;
    }

    /**
     * Needs both the loaded native library and at least one 64-bit ABI of the two listed; a device
     * reporting only other ABIs returns false even when the library loaded.
     */
    static boolean isSupportedDevice() {
        if (!Ps1Native.isAvailable()) return false;
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi) || "x86_64".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    static Ps1AndroidSession open(Context context, RomEntry entry) throws IOException {
        if (!isSupportedDevice()) {
            throw new IOException("PS1 requiere ARM64 o un emulador Android x86_64 compatible");
        }
        long handle;
        try {
            // A missing native method is turned into an IOException so callers of open handle a
            // single failure type.
            handle = Ps1Native.create();
        } catch (UnsatisfiedLinkError error) {
            throw new IOException("el modulo PS1 ARM64 no esta disponible", error);
        }
        if (handle == 0L) {
            throw new IOException("no se pudo crear el core PS1");
        }
        // Any failure after create, whether one of the IOExceptions below or a runtime error,
        // destroys the handle before rethrowing, so the core is not leaked.
        try {
            if (!Ps1Native.loadCue(handle, entry.path)) {
                throw new IOException("no se pudo abrir el conjunto CUE/BIN");
            }
            if (!Ps1Native.prepareNoBiosDiscBoot(handle)) {
                throw new IOException("no se pudo preparar el arranque del disco PS1");
            }
            File[] cards = Ps1MemoryCardStore.filesFor(
                    context.getFilesDir(), Ps1MemoryCardStore.identityFor(entry));
            Ps1AndroidSession session = new Ps1AndroidSession(handle, cards);
            session.importCards();
            // A core reporting 0 or a negative rate yields 8000 here, which keeps drainAudio's
            // budget above zero.
            session.audioRateHz = Math.max(8000, Ps1Native.audioSampleRateHz(handle));
            return session;
        } catch (Throwable failure) {
            Ps1Native.destroy(handle);
            throw failure;
        }
    }

    void runFrame(int buttonMask) {
        Ps1Native.setControllerPressedMask(handle, Ps1InputProfile.PORT_1, buttonMask);
        Ps1Native.runFrame(handle);
        Ps1Native.copyVideoInfo(handle, videoInfo);
    }

    int width() {
        return Math.max(1, videoInfo[0]);
    }

    int height() {
        return Math.max(1, videoInfo[1]);
    }

    int refreshHz() {
        return Math.max(1, videoInfo[2]);
    }

    /**
     * The destination must hold at least width times height ints, for example 76800 for a 320x240
     * frame; pacing is logged only after a successful copy.
     */
    boolean copyFrame(int[] destination) {
        if (destination == null || destination.length < width() * height() ||
                !Ps1Native.copyFrameArgb(handle, destination)) {
            return false;
        }
        logVideoPacing(destination);
        return true;
    }

    /**
     * With DEBUG enabled for the tag, counts how many of each 60 copied frames differ from the
     * frame before, using a sampled hash rather than every pixel.
     */
    private void logVideoPacing(int[] pixels) {
        if (!Log.isLoggable("NelkanoPs1Video", Log.DEBUG)) return;

        final int assumedRefreshHz = refreshHz();
        int width = width();
        int height = height();
        int hash = 17;

        // Hash a 16x12 grid of sampled pixels to detect frames that changed.
        for (int y = 0; y < 12; ++y) {
            // For a height of 240, y = 11 samples row 220; the min keeps the index inside the
            // frame.
            int sampleY = Math.min(height - 1, y * height / 12);
            int row = sampleY * width;
            for (int x = 0; x < 16; ++x) {
                int sampleX = Math.min(width - 1, x * width / 16);
                hash = hash * 31 + pixels[row + sampleX];
            }
        }

        // The first frame has nothing to compare against, so it is never counted as a change.
        if (videoDebugFrames != 0 && hash != previousVideoDebugHash) {
            ++videoDebugChanges;
        }
        previousVideoDebugHash = hash;
        ++videoDebugFrames;
        if (videoDebugFrames % 60 == 0) {
            Log.d("NelkanoPs1Video",
                    "changed_frames=" + videoDebugChanges + "/60 refresh=" + assumedRefreshHz);
            videoDebugChanges = 0;
        }
    }

    /**
     * Copies one frame's worth of stereo int16 audio, rounded to the current
     * refresh rate; any remainder stays queued in the core for the next frame.
     */
    int drainAudio() {
        // A negative count from the core is treated as nothing queued.
        int available = Math.max(0, Ps1Native.audioSamplesAvailable(handle));
        int assumedRefreshHz = refreshHz();
        // Values per second for both channels; at 44100 Hz this is 88200, and at 60 Hz the budget
        // is 88200 / 60 = 1470.
        int targetFrames = audioRateHz * 2;
        int quotient = targetFrames / assumedRefreshHz;
        int remainder = targetFrames % assumedRefreshHz;
        // Rounds to the nearest whole value, with a floor of 2: at 59 Hz, 88200 / 59 is 1494 with
        // remainder 54, and 108 >= 59 gives 1495.
        int budget = Math.max(2, quotient + ((remainder * 2 >= assumedRefreshHz) ? 1 : 0));
        // Clearing the low bit keeps whole left and right pairs, so the 1495 above becomes 1494.
        budget &= ~1;
        int requested = Math.min(available, budget);
        if (requested > audio.length) audio = Arrays.copyOf(audio, requested);
        // The short-circuit means audioDebugFrames only advances while DEBUG logging is on.
        if (Log.isLoggable("NelkanoPs1Audio", Log.DEBUG) && ++audioDebugFrames % 60 == 0) {
            Log.d("NelkanoPs1Audio",
                    "available=" + available +
                            " requested=" + requested +
                            " budget=" + budget +
                            " refresh=" + assumedRefreshHz +
                            " " + Ps1Native.debugSummary(handle));
        }
        // Skips the native call when nothing is queued; otherwise returns the count the core
        // reports as copied into audio.
        if (requested == 0) return 0;
        return Ps1Native.copyAudioPcm16(handle, audio, requested);
    }

    short[] audioBuffer() {
        return audio;
    }

    int audioRateHz() {
        return audioRateHz;
    }

    /**
     * Always 0.
     */
    long biosChecksum() {
        return 0L;
    }

    /**
     * Returns null rather than calling saveState when the core reports that it cannot save.
     */
    byte[] saveState() {
        return Ps1Native.canSaveState(handle) ? Ps1Native.saveState(handle) : null;
    }

    boolean loadState(byte[] state) {
        return state != null && Ps1Native.loadState(handle, state);
    }

    void maybeFlushMemoryCards(long nowMs) {
        if (nowMs >= nextMemoryCardFlushAtMs && hasDirtyMemoryCard()) {
            flushMemoryCards();
        }
    }

    /**
     * The next deadline comes from System.currentTimeMillis, so the nowMs passed to
     * maybeFlushMemoryCards must use the same clock.
     */
    void flushMemoryCards() {
        flushCards();
        nextMemoryCardFlushAtMs = System.currentTimeMillis() + 2_000L;
    }

    /**
     * The handle is destroyed even if flushing throws an unchecked exception.
     */
    void close() {
        try {
            flushCards();
        } finally {
            Ps1Native.destroy(handle);
        }
    }

    /**
     * A missing card file (read returns null) leaves that slot to the core; a card the core
     * rejects aborts open.
     */
    private void importCards() throws IOException {
        for (int slot = 0; slot < memoryCards.length; ++slot) {
            byte[] card = Ps1MemoryCardStore.read(memoryCards[slot]);
            if (card != null && !Ps1Native.importMemoryCard(handle, slot, card)) {
                throw new IOException("memory card PS1 invalida");
            }
        }
    }

    private boolean hasDirtyMemoryCard() {
        for (int slot = 0; slot < memoryCards.length; ++slot) {
            if (Ps1Native.memoryCardDirty(handle, slot)) return true;
        }
        return false;
    }

    /**
     * Only dirty slots are written; an export of the wrong size is skipped, and the slot is marked
     * persisted only after the file write succeeds, so any failure keeps it dirty.
     */
    private void flushCards() {
        for (int slot = 0; slot < memoryCards.length; ++slot) {
            if (!Ps1Native.memoryCardDirty(handle, slot)) continue;
            try {
                byte[] card = Ps1Native.exportMemoryCard(handle, slot);
                if (Ps1MemoryCardStore.isValid(card)) {
                    Ps1MemoryCardStore.writeAtomically(memoryCards[slot], card);
                    Ps1Native.markMemoryCardPersisted(handle, slot);
                }
            } catch (IOException error) {
                // The card stays dirty, so a later flush retries.
            }
        }
    }
}
