package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Identity of a project for RPGMState: a SHA-256 over the Data folder (relative names and
 * contents, in name order), the boot settings beside it (mkxp.json, preload.rb) and the
 * encrypted archive a packed game ships (by name, size and modification time, as it can be
 * hundreds of megabytes). A state saved on another project, or on this one after its data
 * changed, has another identity.
 */
final class RgssProjectIdentity {
    private static final List<String> BOOT_FILES = List.of("mkxp.json", "preload.rb");
    private static final List<String> ARCHIVES = List.of("Game.rgssad", "Game.rgss2a", "Game.rgss3a");

    private RgssProjectIdentity() {
    }

    static String compute(Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        MessageDigest digest = RgssStateHashes.sha256();
        Path data = base.resolve("Data");
        if (Files.isDirectory(data)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(data)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                addFile(digest, base, file);
            }
        }
        for (String name : BOOT_FILES) {
            Path file = base.resolve(name);
            if (Files.isRegularFile(file)) {
                addFile(digest, base, file);
            }
        }
        for (String name : ARCHIVES) {
            Path archive = base.resolve(name);
            if (Files.isRegularFile(archive)) {
                digest.update((name + '\0' + Files.size(archive) + '\0'
                        + Files.getLastModifiedTime(archive).toMillis()).getBytes(StandardCharsets.UTF_8));
            }
        }
        StringBuilder hex = new StringBuilder("sha256:");
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }

    private static void addFile(MessageDigest digest, Path base, Path file) throws IOException {
        digest.update(base.relativize(file).toString().replace('\\', '/')
                .getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        long size = Files.size(file);
        for (int shift = 56; shift >= 0; shift -= 8) {
            digest.update((byte) (size >>> shift));
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
    }
}
