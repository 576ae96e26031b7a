/*
 * Maps a script's source and engine version to a file path under an iseq directory through a
 * SHA-256 hex key, so a boot artifact can be found again across runs. Construction creates the
 * directory and trims it to a size cap, oldest files first. install copies a prepared tree into
 * the cache and rejects any path that resolves outside the root.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/** Script boot cache keyed by a deterministic SHA-256 digest. */
final class RgssPersistentCache {
    /**
     * This value is mixed into every key, so changing it gives every script a new path and leaves
     * the old entries for pruning.
     */
    private static final String HOST_VERSION = "rgss-host-v1";
    static final long MAX_BYTES = 256L * 1024 * 1024;
    private final Path scriptsRoot;

    RgssPersistentCache(Path root) throws IOException {
        scriptsRoot = root.toAbsolutePath().normalize().resolve("iseq");
        Files.createDirectories(scriptsRoot);
        // Pruning failures are ignored, so construction fails only when the directory cannot be
        // created.
        try { prune(); } catch (IOException ignored) {}
    }

    Entry script(String engineVersion, String source) {
        String key = digest(HOST_VERSION + '\0' + engineVersion + '\0' + source);
        // The first two hex characters pick a subdirectory, so a key starting "3f" is stored at
        // iseq/3f/<key>.bin.
        Path path = scriptsRoot.resolve(key.substring(0, 2)).resolve(key + ".bin");
        return new Entry(path, key);
    }

    static final class Entry {
        private final Path path;
        private final String key;
        Entry(Path path, String key) { this.path = path; this.key = key; }
        Path path() { return path; }
        String key() { return key; }
    }

    Path root() { return scriptsRoot; }

    /** Installs a boot cache snapshot without allowing path traversal outside the cache root. */
    void install(Path source) throws IOException {
        if (source == null || !Files.isDirectory(source)) return;
        try (Stream<Path> files = Files.walk(source)) {
            for (Path input : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path relative = source.relativize(input);
                // Normalizing before the prefix check collapses ".." segments, so a path that
                // climbs above the root fails startsWith and aborts the install.
                Path target = scriptsRoot.resolve(relative).normalize();
                if (!target.startsWith(scriptsRoot)) throw new IOException("RGSS boot cache path escaped its root");
                Files.createDirectories(target.getParent());
                // The file is copied to a .tmp sibling and then moved over the target, so readers
                // never see a half-written file. When an atomic move is not supported, a plain
                // replacing move is used instead.
                Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
                catch (AtomicMoveNotSupportedException error) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    private void prune() throws IOException {
        long total = 0;
        try (Stream<Path> files = Files.walk(scriptsRoot)) {
            Path[] paths = files.filter(Files::isRegularFile).toArray(Path[]::new);
            for (Path path : paths) total += safeSize(path);
            if (total <= MAX_BYTES) return;
            // Files are sorted oldest modification time first, and a file whose time cannot be
            // read sorts as Long.MIN_VALUE, so it is deleted first.
            Arrays.sort(paths, Comparator.comparingLong(RgssPersistentCache::safeModified));
            // Files are deleted until the total is at or under the cap. A size that cannot be read
            // counts as zero, so deleting that file does not lower the total.
            for (Path path : paths) {
                long size = safeSize(path);
                Files.deleteIfExists(path);
                total -= size;
                if (total <= MAX_BYTES) break;
            }
        }
    }

    private static String digest(String material) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[hash.length * 2];
            char[] digits = "0123456789abcdef".toCharArray();
            for (int i = 0; i < hash.length; i++) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0xA7 gives
                // "a7" and the whole key is 64 characters long.
                int value = hash[i] & 0xff;
                hex[i * 2] = digits[value >>> 4];
                hex[i * 2 + 1] = digits[value & 15];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    private static long safeSize(Path path) {
        try { return Files.size(path); } catch (IOException ignored) { return 0L; }
    }

    private static long safeModified(Path path) {
        try { return Files.getLastModifiedTime(path).toMillis(); } catch (IOException ignored) { return Long.MIN_VALUE; }
    }
}
