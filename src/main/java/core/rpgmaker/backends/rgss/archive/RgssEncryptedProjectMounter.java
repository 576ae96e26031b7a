package core.rpgmaker.backends.rgss.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Unpacks the encrypted archive an RGSS game ships instead of its Data and Graphics folders
 * (Game.rgssad for XP, Game.rgss2a for VX, Game.rgss3a for VX Ace) into the folder that holds it,
 * so the project reads like an unpacked one. Files already present are kept.
 *
 * <p>Format: "RGSSAD\0" and a version byte. Version 1 (rgssad, rgss2a) encrypts each entry's
 * name length, name and size with a running key starting at 0xDEADCAFE (key = key * 7 + 3 after
 * each use) and the data follows the header. Version 3 (rgss3a) starts with a seed (key = seed *
 * 9 + 3) and a table of offset, size, per-file key and name length, ended by a zero offset. File
 * data is XORed with its key, little endian, advancing the key every four bytes.
 */
public final class RgssEncryptedProjectMounter {
    private static final byte[] MAGIC = "RGSSAD\0".getBytes(StandardCharsets.US_ASCII);
    private static final List<String> ARCHIVE_NAMES = List.of("Game.rgssad", "Game.rgss2a", "Game.rgss3a");

    /** One file of an archive: relative name with '/' separators, data offset, size and key. */
    record Entry(String name, long offset, int size, int key) {
    }

    /**
     * Looks for a game archive in {@code projectRoot} and its folders up to {@code depth} levels
     * down, and unpacks it beside itself. Returns the folder it was unpacked into, or null when
     * there is no archive.
     */
    public Path mount(Path projectRoot, int depth) throws IOException {
        Path archive = findArchive(projectRoot, depth);
        if (archive == null) {
            return null;
        }
        Path target = archive.toAbsolutePath().normalize().getParent();
        extract(archive, target);
        return target;
    }

    /** Unpacks every entry of {@code archive} under {@code target}; refuses names leaving it. */
    public int extract(Path archive, Path target) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        int written = 0;
        try (RandomAccessFile file = new RandomAccessFile(archive.toFile(), "r")) {
            List<Entry> entries = readEntries(file);
            byte[] buffer = new byte[64 * 1024];
            for (Entry entry : entries) {
                Path output = root.resolve(entry.name()).normalize();
                if (!output.startsWith(root) || output.equals(root)) {
                    throw new IOException("RGSS archive entry escapes the project: " + entry.name());
                }
                if (Files.exists(output)) {
                    continue;
                }
                Files.createDirectories(output.getParent());
                Path temporary = output.resolveSibling(output.getFileName() + ".part");
                try (OutputStream out = Files.newOutputStream(temporary)) {
                    file.seek(entry.offset());
                    int key = entry.key();
                    long done = 0;
                    while (done < entry.size()) {
                        int chunk = (int) Math.min(buffer.length, entry.size() - done);
                        file.readFully(buffer, 0, chunk);
                        for (int i = 0; i < chunk; i++) {
                            int position = (int) ((done + i) & 3);
                            buffer[i] ^= (byte) (key >>> (8 * position));
                            if (position == 3) {
                                key = key * 7 + 3;
                            }
                        }
                        out.write(buffer, 0, chunk);
                        done += chunk;
                    }
                }
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
                written++;
            }
        }
        return written;
    }

    static List<Entry> readEntries(RandomAccessFile file) throws IOException {
        long length = file.length();
        byte[] header = new byte[8];
        if (length < 8) {
            throw new IOException("Not an RGSS archive");
        }
        file.seek(0);
        file.readFully(header);
        for (int i = 0; i < MAGIC.length; i++) {
            if (header[i] != MAGIC[i]) {
                throw new IOException("Not an RGSS archive");
            }
        }
        int version = header[7];
        List<Entry> entries = new ArrayList<>();
        if (version == 1) {
            int key = 0xDEADCAFE;
            long position = 8;
            while (position < length) {
                need(length, position, 4);
                int nameLength = readIntLe(file, position) ^ key;
                key = key * 7 + 3;
                position += 4;
                if (nameLength <= 0 || nameLength > 4096) {
                    throw new IOException("Corrupt RGSS archive entry name at " + position);
                }
                need(length, position, nameLength + 4L);
                byte[] name = new byte[nameLength];
                file.seek(position);
                file.readFully(name);
                for (int i = 0; i < nameLength; i++) {
                    name[i] ^= (byte) key;
                    key = key * 7 + 3;
                }
                position += nameLength;
                int size = readIntLe(file, position) ^ key;
                key = key * 7 + 3;
                position += 4;
                if (size < 0) {
                    throw new IOException("Corrupt RGSS archive entry size at " + position);
                }
                need(length, position, size);
                entries.add(new Entry(entryName(name), position, size, key));
                position += size;
            }
        } else if (version == 3) {
            need(length, 8, 4);
            int key = readIntLe(file, 8) * 9 + 3;
            long position = 12;
            while (true) {
                need(length, position, 4);
                int offset = readIntLe(file, position) ^ key;
                if (offset == 0) {
                    break;
                }
                need(length, position, 16);
                int size = readIntLe(file, position + 4) ^ key;
                int fileKey = readIntLe(file, position + 8) ^ key;
                int nameLength = readIntLe(file, position + 12) ^ key;
                position += 16;
                if (nameLength <= 0 || nameLength > 4096 || size < 0 || offset < 0) {
                    throw new IOException("Corrupt RGSS archive entry at " + position);
                }
                need(length, position, nameLength);
                byte[] name = new byte[nameLength];
                file.seek(position);
                file.readFully(name);
                for (int i = 0; i < nameLength; i++) {
                    name[i] ^= (byte) (key >>> (8 * (i & 3)));
                }
                position += nameLength;
                need(length, offset, size);
                entries.add(new Entry(entryName(name), offset, size, fileKey));
            }
        } else {
            throw new IOException("Unsupported RGSS archive version " + version);
        }
        return entries;
    }

    private static Path findArchive(Path dir, int depth) throws IOException {
        if (dir == null || depth < 0 || !Files.isDirectory(dir)) {
            return null;
        }
        List<Path> children;
        try (Stream<Path> stream = Files.list(dir)) {
            children = stream.sorted().toList();
        }
        for (Path child : children) {
            String name = child.getFileName().toString();
            for (String archiveName : ARCHIVE_NAMES) {
                if (name.equalsIgnoreCase(archiveName) && Files.isRegularFile(child)) {
                    return child;
                }
            }
        }
        for (Path child : children) {
            if (Files.isDirectory(child)) {
                Path found = findArchive(child, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String entryName(byte[] raw) {
        String name = RgssTextCharsets.decodeScriptSource(raw).replace('\\', '/');
        return name.toLowerCase(Locale.ROOT).startsWith("./") ? name.substring(2) : name;
    }

    private static void need(long length, long position, long count) throws IOException {
        if (position < 0 || count < 0 || position + count > length) {
            throw new IOException("Truncated RGSS archive");
        }
    }

    private static int readIntLe(RandomAccessFile file, long position) throws IOException {
        file.seek(position);
        int b0 = file.read();
        int b1 = file.read();
        int b2 = file.read();
        int b3 = file.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new IOException("Truncated RGSS archive");
        }
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }
}
