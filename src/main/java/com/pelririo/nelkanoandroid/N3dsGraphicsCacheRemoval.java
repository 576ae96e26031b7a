/*
 * Deletes the known graphics pipeline and shader translation cache files under an app files
 * directory. It looks in three places: the userdata cache, the shared sessions cache, and the
 * cache inside each session folder whose name matches the session pattern. Every directory it
 * touches first passes safeDirectory, which skips paths that do not exist and throws for paths
 * that leave the root or pass through anything but a real directory. A single Result is threaded
 * through every call, counting deleted files and their sizes.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

final class N3dsGraphicsCacheRemoval {
    private static final LinkOption[] NO_LINKS = {LinkOption.NOFOLLOW_LINKS};

    static Result remove(File filesDirectory) throws IOException {
        // toRealPath resolves links in the files directory itself and throws if it is missing;
        // safeDirectory's lexical prefix test depends on root being this canonical form.
        Path root = filesDirectory.toPath().toRealPath();
        Result result = new Result();
        clear(root, root.resolve("n3ds-userdata/cache"), result);
        Path sessions = root.resolve("n3ds-profile-sessions");
        clear(root, sessions.resolve("cache"), result);
        // If the sessions folder is absent, no session folders are scanned.
        if (safeDirectory(root, sessions)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(sessions)) {
                for (Path entry : stream) {
                    // The whole name must be "session-" plus exactly 36 hex digits or dashes; a
                    // matching entry that is a file or a link makes clear throw.
                    if (entry.getFileName().toString().matches(
                            "session-[0-9a-fA-F-]{36}")) {
                        clear(root, entry.resolve("userdata/cache"), result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false as soon as a segment is missing, and true only when every segment below root
     * exists as a real directory; for example, root/a/b/../c is normalized to root/a/c and checks
     * a, then c.
     */
    private static boolean safeDirectory(Path root, Path candidate) throws IOException {
        Path absolute = candidate.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "files2" is refused;
        // root itself is refused so it is never cleared.
        if (absolute.equals(root) || !absolute.startsWith(root)) {
            throw new IOException("cache outside files root");
        }
        Path current = root;
        for (Path segment : root.relativize(absolute)) {
            current = current.resolve(segment);
            // With NOFOLLOW_LINKS a dangling link still counts as existing and then fails the
            // directory test.
            if (!Files.exists(current, NO_LINKS)) {
                return false;
            }
            // Every existing segment of the cache path must be a real directory,
            // not a symbolic link or another kind of file.
            if (!Files.isDirectory(current, NO_LINKS)) {
                throw new IOException("unsafe cache directory: " + current);
            }
        }
        return true;
    }

    /**
     * A missing file is skipped without counting; the size is read before deletion so bytes
     * matches what was removed.
     */
    private static void deleteFile(Path candidate, Result result) throws IOException {
        if (!Files.exists(candidate, NO_LINKS)) {
            return;
        }
        // Directories and links are refused rather than deleted or followed.
        if (!Files.isRegularFile(candidate, NO_LINKS)) {
            throw new IOException("unsafe cache file: " + candidate);
        }
        long bytes = Files.size(candidate);
        Files.delete(candidate);
        result.files++;
        result.bytes += bytes;
    }

    private static void clear(Path root, Path cache, Result result) throws IOException {
        if (!safeDirectory(root, cache)) {
            return;
        }
        for (String name : new String[] {"pica-vulkan-pipelines.bin",
                "pica-vulkan-pipelines.bin.tmp", "pica-vsh-pipeline-recipes-v1.bin",
                "pica-vsh-pipeline-recipes-v1.bin.pending"}) {
            deleteFile(cache.resolve(name), result);
        }
        Path translations = cache.resolve("pica-vsh-translations-v1");
        if (!safeDirectory(root, translations)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(translations)) {
            for (Path entry : stream) {
                if (entry.getFileName().toString().matches(
                        "[0-9a-f]{64}\\.pvsh(\\.pending)?")) {
                    deleteFile(entry, result);
                }
            }
        }
        // Leave unrecognized entries; remove the directory only once it is empty.
        try (DirectoryStream<Path> emptyCheck = Files.newDirectoryStream(translations)) {
            // This check avoids the failure Files.delete raises on a non-empty directory.
            if (!emptyCheck.iterator().hasNext()) Files.delete(translations);
        }
    }

    /**
     * Holds the running totals for one remove call; bytes is the sum of file sizes taken just
     * before each delete.
     */
    static final class Result {
        long files;
        long bytes;

        @Override
        public String toString() {
            return "deleted_files=" + files + " deleted_bytes=" + bytes;
        }
    }

}
