package com.pelririo.nelkanoandroid;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the library file (filesDir/desktop-library.tsv) off the calling thread. Writes coalesce:
 * only the newest text queued for a file is written, through a temporary file that is synced and
 * renamed over the old one, so a reader sees either the old library or the new one. flush waits
 * for the queued text to reach the disk.
 */
final class LibraryStore {
    private static final String TAG = "NelkanoLibraryStore";

    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "library-store");
        thread.setDaemon(true);
        return thread;
    });
    private File pendingFile;
    private String pendingText;
    private boolean scheduled;

    /** Queues the text as the file's new content; an earlier text still queued is dropped. */
    void write(File file, String text) {
        synchronized (this) {
            pendingFile = file;
            pendingText = text;
            if (scheduled) return;
            scheduled = true;
        }
        writer.execute(this::drain);
    }

    /** Returns true when nothing is left to write within timeoutMs. */
    boolean flush(long timeoutMs) {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        synchronized (this) {
            while (scheduled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) return false;
                try {
                    wait(left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private void drain() {
        while (true) {
            File file;
            String text;
            synchronized (this) {
                if (pendingFile == null) {
                    scheduled = false;
                    notifyAll();
                    return;
                }
                file = pendingFile;
                text = pendingText;
                pendingFile = null;
                pendingText = null;
            }
            try {
                writeAtomically(file, text == null ? "" : text);
            } catch (IOException error) {
                Log.w(TAG, "Library could not be written: " + file, error);
            }
        }
    }

    private static void writeAtomically(File file, String text) throws IOException {
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("no folder for " + file);
        }
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("could not replace " + file);
        }
    }
}
