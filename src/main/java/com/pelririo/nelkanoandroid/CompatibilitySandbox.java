/*
 * Resets and fills the sandbox directories. `reset` and `resetWebView` go through `resetOwned`,
 * which accepts only a directory sitting directly in the given root under the expected name,
 * deletes it recursively and recreates it empty. `copy` duplicates a file or tree under a shared
 * byte and time budget and refuses sources whose canonical path differs from their absolute path.
 * `directory` is also used by the activity's redirected getters.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File operations confined to the compatibility sandbox directories. */
final class CompatibilitySandbox {
    private CompatibilitySandbox() {}

    static void reset(File cacheRoot, File directory) throws IOException {
        resetOwned(cacheRoot, directory, "compatibility-sandbox");
    }

    /** Clears the WebView data directory used with the "compatibility" suffix. */
    static void resetWebView(File dataDirectory) throws IOException {
        resetOwned(dataDirectory, new File(dataDirectory, "app_webview_compatibility"),
            "app_webview_compatibility");
    }

    /**
     * After the parent and name check, deletion targets the path rebuilt from the canonical root,
     * not the passed File, so a linked parent in the given path cannot redirect it.
     */
    private static void resetOwned(File root, File directory, String expectedName)
            throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        if (!directory.getAbsoluteFile().getParentFile().getCanonicalFile().equals(canonicalRoot) ||
            !directory.getName().equals(expectedName)) {
            throw new IOException("Invalid compatibility sandbox root");
        }
        File owned = new File(canonicalRoot, expectedName);
        remove(owned);
        directory(owned);
    }

    /**
     * Returns the same File. An existing directory is accepted, and a failed `mkdirs`, such as a
     * regular file in the way, throws.
     */
    static File directory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return directory;
    }

    // A symlink child is removed as a link; deletion never follows it.
    private static void remove(File file) throws IOException {
        // Recurses only when canonical and absolute paths agree. Otherwise the entry is deleted as
        // itself, which removes a link rather than its target.
        if (file.getCanonicalFile().equals(file.getAbsoluteFile()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot list " + file);
            for (File child : children) remove(child);
        }
        // A path that no longer exists is not an error.
        if (file.exists() && !file.delete()) throw new IOException("Cannot remove sandbox file " + file);
    }

    /** Copies a regular file or directory within a size and time budget.  Symbolic links are unsupported. */
    static void copy(File source, File target, final long maxBytes, final long timeoutMillis) throws IOException {
        // `budget[0]` is the remaining bytes and `budget[1]` a `nanoTime` deadline, shared through
        // the recursion so limits cover the whole tree. For example, 15000 ms gives now + 15e9 ns.
        // Only the top source is canonicalized, so links below it are still refused.
        copy(source.getCanonicalFile(), target, new long[]{maxBytes, System.nanoTime() + timeoutMillis * 1_000_000L});
    }

    private static void copy(File source, File target, long[] budget) throws IOException {
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > budget[1]) {
            throw new IOException("Compatibility copy time limit");
        }
        if (!source.getCanonicalFile().equals(source.getAbsoluteFile())) {
            throw new IOException("Compatibility copies do not follow symbolic links");
        }
        if (source.isDirectory()) {
            directory(target); File[] children = source.listFiles();
            if (children == null) throw new IOException("Cannot read source directory");
            for (File child : children) copy(child, new File(target, child.getName()), budget);
            return;
        }
        if (!source.isFile()) throw new IOException("Missing source file");
        directory(target.getParentFile());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                // Bytes are subtracted before writing, so the chunk crossing the limit is never
                // written. With 100 KiB left, a 64 KiB read leaves 36 KiB and the next full read
                // reaches −28 KiB and throws, leaving a partial target.
                budget[0] -= read;
                if (budget[0] < 0 || System.nanoTime() > budget[1] || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Compatibility copy size/time limit");
                }
                out.write(buffer, 0, read);
            }
        }
    }
}
