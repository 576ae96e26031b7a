// Stand-in for libarchive-android's Archive (Android-only JNI); see the class comment.
package me.zhanghai.android.libarchive;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * STAND-IN for libarchive-android's Archive, whose JNI libraries exist only for Android. It keeps
 * the static, handle-based calls the app makes (readNew ... readNextHeader, readDataSkip,
 * readDataIntoFd, free) and hands the reading on: 7z to commons-compress's SevenZFile, RAR to
 * junrar, and other formats (ZIP, TAR, optionally compressed) to commons-compress's stream
 * factories. File descriptors are opened again through /proc/self/fd, as on Linux hosts.
 */
public final class Archive {
    /** libarchive's ARCHIVE_FATAL. */
    private static final int FATAL = -30;
    private static final byte[] SEVEN_Z = {0x37, 0x7A, (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};
    private static final byte[] RAR = {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07};

    /** One entry read from an archive, as ArchiveEntry reports it. */
    static final class Entry {
        final String name;
        final byte[] rawName;
        final boolean directory;
        /** -1 when the archive does not declare it. */
        final long size;

        Entry(String name, boolean directory, long size) {
            this.name = name;
            this.rawName = name.getBytes(StandardCharsets.UTF_8);
            this.directory = directory;
            this.size = size;
        }
    }

    private interface Reader extends Closeable {
        Entry next() throws IOException;

        void copyData(OutputStream output) throws IOException;
    }

    private static final class State {
        Charset charset = StandardCharsets.UTF_8;
        String passphrase;
        Reader reader;
        long entryHandle;
    }

    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, State> ARCHIVES = new ConcurrentHashMap<>();
    private static final Map<Long, Entry> ENTRIES = new ConcurrentHashMap<>();

    private Archive() {
    }

    public static long readNew() throws ArchiveException {
        long handle = HANDLES.getAndIncrement();
        ARCHIVES.put(handle, new State());
        return handle;
    }

    /**
     * The charset is read only when readOpenFd builds a stream reader, so it must be set before
     * that call, and the 7z and RAR readers ignore it.
     */
    public static void setCharset(long archive, byte[] charset) throws ArchiveException {
        try {
            state(archive).charset = Charset.forName(new String(charset, StandardCharsets.US_ASCII));
        } catch (RuntimeException e) {
            throw new ArchiveException(FATAL, "unsupported charset", e);
        }
    }

    /** Every filter commons-compress knows is always enabled. */
    public static void readSupportFilterAll(long archive) throws ArchiveException {
        state(archive);
    }

    /** Every format (7z, RAR, and the stream formats of commons-compress) is always enabled. */
    public static void readSupportFormatAll(long archive) throws ArchiveException {
        state(archive);
    }

    /**
     * Each call replaces the previous passphrase, where libarchive keeps every passphrase added
     * and tries them in turn; stream formats ignore it.
     */
    public static void readAddPassphrase(long archive, byte[] passphrase) throws ArchiveException {
        state(archive).passphrase = new String(passphrase, StandardCharsets.UTF_8);
    }

    /**
     * blockSize is ignored, and the descriptor is reopened by path for each read, so reading
     * starts at the file's beginning whatever offset the descriptor has.
     */
    public static void readOpenFd(long archive, int fd, long blockSize) throws ArchiveException {
        State state = state(archive);
        Path path = descriptorPath(fd);
        try {
            byte[] header = new byte[8];
            int length;
            try (InputStream input = Files.newInputStream(path)) {
                length = input.readNBytes(header, 0, header.length);
            }
            if (startsWith(header, length, SEVEN_Z)) {
                state.reader = sevenZ(path, state.passphrase);
            } else if (startsWith(header, length, RAR)) {
                state.reader = rar(path, state.passphrase);
            } else {
                state.reader = stream(path, state.charset);
            }
        } catch (ArchiveException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        }
    }

    /** The next entry's handle, or 0 at the end of the archive. */
    public static long readNextHeader(long archive) throws ArchiveException {
        State state = opened(archive);
        ENTRIES.remove(state.entryHandle);
        state.entryHandle = 0;
        try {
            Entry entry = state.reader.next();
            if (entry == null) {
                return 0;
            }
            long handle = HANDLES.getAndIncrement();
            ENTRIES.put(handle, entry);
            state.entryHandle = handle;
            return handle;
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        }
    }

    /** Nothing to do: every reader moves past unread data by itself. */
    public static void readDataSkip(long archive) throws ArchiveException {
        opened(archive);
    }

    public static void readDataIntoFd(long archive, int fd) throws ArchiveException {
        State state = opened(archive);
        // Reopening the descriptor's path with FileOutputStream truncates the file and writes from
        // its start, whereas libarchive writes to the descriptor at its current position.
        try (OutputStream output = new FileOutputStream(descriptorPath(fd).toFile())) {
            state.reader.copyData(output);
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        }
    }

    public static void free(long archive) throws ArchiveException {
        State state = ARCHIVES.remove(archive);
        if (state == null) {
            return;
        }
        ENTRIES.remove(state.entryHandle);
        if (state.reader != null) {
            try {
                state.reader.close();
            } catch (IOException e) {
                throw failure(e);
            }
        }
    }

    static Entry entry(long handle) {
        return ENTRIES.get(handle);
    }

    private static Reader sevenZ(Path path, String passphrase) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(path);
        if (passphrase != null) {
            builder.setPassword(passphrase.toCharArray());
        }
        SevenZFile file = builder.get();
        return new Reader() {
            @Override
            public Entry next() throws IOException {
                SevenZArchiveEntry entry = file.getNextEntry();
                return entry == null ? null : new Entry(entry.getName(), entry.isDirectory(),
                        entry.hasStream() || entry.isDirectory() ? entry.getSize() : 0L);
            }

            @Override
            public void copyData(OutputStream output) throws IOException {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = file.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }

            @Override
            public void close() throws IOException {
                file.close();
            }
        };
    }

    private static Reader rar(Path path, String passphrase) throws IOException {
        com.github.junrar.Archive file;
        try {
            file = new com.github.junrar.Archive(path.toFile(), passphrase);
        } catch (RarException e) {
            throw new ArchiveException(FATAL, "RAR: " + e.getMessage(), e);
        }
        return new Reader() {
            private FileHeader current;

            @Override
            public Entry next() {
                current = file.nextFileHeader();
                return current == null ? null : new Entry(current.getFileName().replace('\\', '/'),
                        current.isDirectory(), current.getFullUnpackSize());
            }

            @Override
            public void copyData(OutputStream output) throws IOException {
                try {
                    file.extractFile(current, output);
                } catch (RarException e) {
                    throw new ArchiveException(FATAL, "RAR: " + e.getMessage(), e);
                }
            }

            @Override
            public void close() throws IOException {
                file.close();
            }
        };
    }

    private static Reader stream(Path path, Charset charset) throws IOException {
        InputStream input = new BufferedInputStream(Files.newInputStream(path));
        try {
            try {
                String compressor = CompressorStreamFactory.detect(input);
                input = new BufferedInputStream(
                        new CompressorStreamFactory().createCompressorInputStream(compressor, input));
            } catch (org.apache.commons.compress.compressors.CompressorException notCompressed) {
                // a plain archive
            }
            String format = ArchiveStreamFactory.detect(input);
            ArchiveInputStream<?> archive = new ArchiveStreamFactory(charset.name())
                    .createArchiveInputStream(format, input);
            return new Reader() {
                @Override
                public Entry next() throws IOException {
                    org.apache.commons.compress.archivers.ArchiveEntry entry = archive.getNextEntry();
                    return entry == null ? null
                            : new Entry(entry.getName(), entry.isDirectory(), entry.getSize());
                }

                @Override
                public void copyData(OutputStream output) throws IOException {
                    archive.transferTo(output);
                }

                @Override
                public void close() throws IOException {
                    archive.close();
                }
            };
        } catch (org.apache.commons.compress.archivers.ArchiveException e) {
            input.close();
            throw new ArchiveException(FATAL, "Unrecognized archive format", e);
        } catch (IOException | RuntimeException e) {
            input.close();
            throw e;
        }
    }

    private static State state(long archive) throws ArchiveException {
        State state = ARCHIVES.get(archive);
        if (state == null) {
            throw new ArchiveException(FATAL, "invalid archive handle");
        }
        return state;
    }

    private static State opened(long archive) throws ArchiveException {
        State state = state(archive);
        if (state.reader == null) {
            throw new ArchiveException(FATAL, "archive is not open");
        }
        return state;
    }

    private static Path descriptorPath(int fd) {
        return Paths.get("/proc/self/fd/" + fd);
    }

    private static boolean startsWith(byte[] header, int length, byte[] signature) {
        if (length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (header[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every failure carries the FATAL code; libarchive's warning and retry codes never occur in
     * this stub.
     */
    private static ArchiveException failure(Throwable error) {
        if (error instanceof ArchiveException) {
            return (ArchiveException) error;
        }
        String message = error.getMessage();
        return new ArchiveException(FATAL, message == null ? error.getClass().getSimpleName() : message, error);
    }
}
