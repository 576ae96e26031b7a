package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** File helpers of RPGMState: private copies of save folders and their removal. */
final class RgssStateFiles {
    private RgssStateFiles() {
    }

    /**
     * Copies the regular files of {@code source} (all levels) into a new folder named
     * {@code prefix}... under {@code workRoot} and returns it. A missing source gives an empty
     * copy. Symbolic links are not followed.
     */
    static Path snapshot(Path source, Path workRoot, String prefix) throws IOException {
        Files.createDirectories(workRoot);
        Path copy = Files.createTempDirectory(workRoot, prefix);
        if (source == null || !Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            return copy;
        }
        try {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(source)) {
                files = walk.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .collect(Collectors.toList());
            }
            for (Path file : files) {
                Path target = copy.resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
            return copy;
        } catch (IOException | RuntimeException e) {
            deleteTree(copy);
            throw e;
        }
    }

    /** Deletes a file or folder tree; null and missing paths are ignored, as are failures. */
    static void deleteTree(Path root) {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
