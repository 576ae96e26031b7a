/*
 * Writes and reads RPGMState checkpoint files. capture checks that the input runs cover the
 * captured frames, copies the session's values, and returns a capture whose writeTo streams the
 * layout through a SHA-256 digest and then appends that digest. read checks the magic and version,
 * parses the same fields in the same order, unpacks the two file sections into new temporary
 * folders, and compares the trailing digest before it returns a StateData that owns those folders.
 * Each write helper has a read twin that takes fields in the same order, so a change on one side
 * must be matched on the other; read accepts only FORMAT_VERSION.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The RPGMState file. Layout (big endian, strings as length + UTF-8):
 * <pre>
 * "NELKANO-RPGMSTATE", format version (int)
 * project identity, runtime version, scene signature
 * base frame, target frame, session seed (long); width, height (int)
 * frame hash, Ruby checkpoint (length + bytes)
 * BGM and BGS (flag, then name, volume, pitch)
 * input runs (count, then each run)
 * save files, then boot cache files (count, then relative name, size, bytes)
 * SHA-256 of everything above
 * </pre>
 * The save files are the save folder at the base frame; replaying the input runs from the base
 * frame (after loading the checkpoint, when there is one) reaches the target frame.
 */
final class RgssCheckpointStateFormat {
    /**
     * Compared byte for byte at the start of read; it is ASCII, so its length is fixed.
     */
    private static final byte[] MAGIC = "NELKANO-RPGMSTATE".getBytes(StandardCharsets.US_ASCII);
    /**
     * read rejects any other value before it creates any folder.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * Largest file count read accepts for each of the save and boot sections.
     */
    private static final int MAX_FILES = 65_536;
    /**
     * 1 << 20 = 1,048,576 bytes, the longest string read accepts; a larger length fails before any
     * array is allocated.
     */
    private static final int MAX_STRING = 1 << 20;
    /**
     * 256 << 20 = 268,435,456 bytes, the cap on the frame-hash and checkpoint blobs, so a bad
     * length cannot force a huge allocation.
     */
    private static final int MAX_BLOB = 256 << 20;

    private RgssCheckpointStateFormat() {
    }

    /** A read state; its save and boot folders are temporary and deleted on close. */
    static final class StateData implements Closeable {
        /**
         * The temporary folders hold the unpacked save and boot files, and close deletes both of
         * them.
         */
        private final Path saveRoot;
        private final Path bootRoot;
        private final long baseFrame;
        private final long targetFrame;
        private final long sessionSeed;
        private final int width;
        private final int height;
        /**
         * The accessors return clones of this and of frameHash, so callers cannot change the held
         * bytes.
         */
        private final byte[] checkpoint;
        /**
         * Immutable copy made by read.
         */
        private final List<RgssInputJournal.InputRun> inputs;
        private final String projectIdentity;
        private final String runtimeVersion;
        private final String sceneSignature;
        private final byte[] frameHash;
        private final RgssAudioPlaybackState audio;

        private StateData(Path saveRoot, Path bootRoot, long baseFrame, long targetFrame,
                          long sessionSeed, int width, int height, byte[] checkpoint,
                          List<RgssInputJournal.InputRun> inputs, String projectIdentity,
                          String runtimeVersion, String sceneSignature, byte[] frameHash,
                          RgssAudioPlaybackState audio) {
            this.saveRoot = saveRoot;
            this.bootRoot = bootRoot;
            this.baseFrame = baseFrame;
            this.targetFrame = targetFrame;
            this.sessionSeed = sessionSeed;
            this.width = width;
            this.height = height;
            this.checkpoint = checkpoint;
            this.inputs = inputs;
            this.projectIdentity = projectIdentity;
            this.runtimeVersion = runtimeVersion;
            this.sceneSignature = sceneSignature;
            this.frameHash = frameHash;
            this.audio = audio;
        }

        Path saveRoot() { return saveRoot; }
        Path bootRoot() { return bootRoot; }
        long baseFrame() { return baseFrame; }
        long targetFrame() { return targetFrame; }
        long sessionSeed() { return sessionSeed; }
        int width() { return width; }
        int height() { return height; }
        byte[] checkpoint() { return checkpoint.clone(); }
        List<RgssInputJournal.InputRun> inputs() { return inputs; }
        String projectIdentity() { return projectIdentity; }
        String runtimeVersion() { return runtimeVersion; }
        String sceneSignature() { return sceneSignature; }
        byte[] frameHash() { return frameHash.clone(); }
        RgssAudioPlaybackState audio() { return audio; }

        /**
         * After close, saveRoot and bootRoot no longer hold the unpacked files.
         */
        @Override
        public void close() {
            RgssStateFiles.deleteTree(saveRoot);
            RgssStateFiles.deleteTree(bootRoot);
        }
    }

    /**
     * Takes a state. The capture owns {@code saveRoot} (deleted when it is closed); the audio
     * state and inputs are copied now, the boot cache files are read when it is written (files
     * gone by then are left out, the cache being only a speed-up).
     */
    static RgssRuntimeStateCapture capture(byte[] checkpoint, long baseFrame, long sessionSeed,
                                           RgssInputJournal.Snapshot journal, Path saveRoot,
                                           RgssAudioPlaybackState audio, String projectIdentity,
                                           String runtimeVersion, String sceneSignature,
                                           int targetFrame, int width, int height,
                                           byte[] frameHash, Path bootRoot, List<Path> bootFiles)
            throws IOException {
        // Example: base 100 and target 160 need a journal of exactly 60 frames. A target below the
        // base fails too.
        if (targetFrame < baseFrame || journal.frames() != targetFrame - baseFrame) {
            throw new IOException("RPGMState inputs do not cover the captured frames");
        }
        // A null checkpoint or hash is stored as an empty blob, so writeBlob always gets an array.
        byte[] checkpointCopy = checkpoint == null ? new byte[0] : checkpoint.clone();
        byte[] hashCopy = frameHash == null ? new byte[0] : frameHash.clone();
        // Copied through the two-argument constructor, so commands applied later to the live audio
        // state do not change what is written.
        RgssAudioPlaybackState audioCopy = audio == null ? new RgssAudioPlaybackState()
                : new RgssAudioPlaybackState(audio.bgm(), audio.bgs());
        List<RgssInputJournal.InputRun> runs = List.copyOf(journal.runs());
        // Only the sorted list of save files is taken now; their bytes are read in writeTo.
        List<Path> saveFiles = listFiles(saveRoot);
        // Normalized so the startsWith test below compares absolute, normalized paths on both
        // sides.
        Path normalizedBootRoot = bootRoot == null ? null : bootRoot.toAbsolutePath().normalize();
        List<Path> boot = new ArrayList<>();
        if (normalizedBootRoot != null && bootFiles != null) {
            for (Path file : bootFiles) {
                Path normalized = file.toAbsolutePath().normalize();
                // Only files inside bootRoot are kept, because writeFiles stores their names
                // relative to it. Repeated paths are dropped, and the first order is kept.
                if (normalized.startsWith(normalizedBootRoot) && !boot.contains(normalized)) {
                    boot.add(normalized);
                }
            }
        }
        return new RgssRuntimeStateCapture() {
            // Set by close. After that, writeTo refuses to run, because saveRoot has been deleted.
            private boolean closed;

            @Override
            public void writeTo(OutputStream target) throws IOException {
                if (closed) {
                    throw new IOException("RPGMState capture is closed");
                }
                // Every byte written through out also updates this digest. The digest itself goes
                // straight to target, so it is not part of its own hash.
                MessageDigest digest = RgssStateHashes.sha256();
                DataOutputStream out = new DataOutputStream(new DigestOutputStream(target, digest));
                out.write(MAGIC);
                out.writeInt(FORMAT_VERSION);
                writeString(out, projectIdentity);
                writeString(out, runtimeVersion);
                writeString(out, sceneSignature);
                out.writeLong(baseFrame);
                out.writeLong(targetFrame);
                out.writeLong(sessionSeed);
                out.writeInt(width);
                out.writeInt(height);
                // The frame hash comes before the checkpoint; read takes them in that order.
                writeBlob(out, hashCopy);
                writeBlob(out, checkpointCopy);
                writeAudio(out, audioCopy.bgm());
                writeAudio(out, audioCopy.bgs());
                out.writeInt(runs.size());
                for (RgssInputJournal.InputRun run : runs) {
                    RgssInputJournal.writeRun(out, run);
                }
                writeFiles(out, saveRoot, saveFiles);
                // Boot files that have disappeared are skipped on each writeTo call. Save files
                // are not filtered, so a missing one makes Files.size throw.
                List<Path> presentBoot = boot.stream().filter(Files::isRegularFile).toList();
                writeFiles(out, normalizedBootRoot, presentBoot);
                // Pushes every written byte through the digest stream before the digest is taken
                // and appended.
                out.flush();
                target.write(digest.digest());
                target.flush();
            }

            @Override
            public void close() {
                // Only saveRoot is deleted; the boot files stay where they were.
                closed = true;
                RgssStateFiles.deleteTree(saveRoot);
            }
        };
    }

    /** Reads a state, unpacking its save and boot files into new folders under {@code workRoot}. */
    static StateData read(InputStream input, Path workRoot) throws IOException {
        MessageDigest digest = RgssStateHashes.sha256();
        DataInputStream in = new DataInputStream(new DigestInputStream(input, digest));
        // Reads exactly MAGIC.length bytes; a shorter stream throws EOFException before any folder
        // exists.
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("Not an RPGMState file");
        }
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("RPGMState format version " + version + " is not supported");
        }
        // Folders are made only after the magic and version pass, so a foreign file leaves nothing
        // on disk.
        Files.createDirectories(workRoot);
        Path saveRoot = Files.createTempDirectory(workRoot, "rpgmstate-read-save-");
        // Stays null until it is created, so the cleanup below removes only what exists.
        Path bootRoot = null;
        try {
            bootRoot = Files.createTempDirectory(workRoot, "rpgmstate-read-boot-");
            String projectIdentity = readString(in);
            String runtimeVersion = readString(in);
            String sceneSignature = readString(in);
            long baseFrame = in.readLong();
            long targetFrame = in.readLong();
            long sessionSeed = in.readLong();
            int width = in.readInt();
            int height = in.readInt();
            byte[] frameHash = readBlob(in);
            byte[] checkpoint = readBlob(in);
            RgssAudioFileSummary bgm = readAudio(in);
            RgssAudioFileSummary bgs = readAudio(in);
            int runCount = in.readInt();
            if (runCount < 0) {
                throw new IOException("Invalid RPGMState input count");
            }
            // Capacity is capped at 4096, so a large bad count cannot preallocate memory; the list
            // still grows as runs arrive.
            List<RgssInputJournal.InputRun> runs = new ArrayList<>(Math.min(runCount, 4096));
            long frames = 0;
            for (int i = 0; i < runCount; i++) {
                RgssInputJournal.InputRun run = RgssInputJournal.readRun(in);
                runs.add(run);
                frames += run.frames();
            }
            // Same rule as capture, with a non-negative base added. Example: base 0 and target 30
            // need runs whose frames sum to exactly 30.
            if (baseFrame < 0 || targetFrame < baseFrame || frames != targetFrame - baseFrame) {
                throw new IOException("RPGMState inputs do not match its frames");
            }
            readFiles(in, saveRoot);
            readFiles(in, bootRoot);
            // Covers everything read through in. The trailing digest bytes are read straight from
            // input, so they stay outside the hash.
            byte[] expected = digest.digest();
            byte[] actual = new byte[expected.length];
            new DataInputStream(input).readFully(actual);
            // Constant-time comparison of the stored and computed SHA-256 values.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new IOException("RPGMState file is corrupt");
            }
            return new StateData(saveRoot, bootRoot, baseFrame, targetFrame, sessionSeed,
                    width, height, checkpoint, List.copyOf(runs), projectIdentity,
                    runtimeVersion, sceneSignature, frameHash,
                    new RgssAudioPlaybackState(bgm, bgs));
        } catch (IOException | RuntimeException e) {
            // On any failure both temporary folders are removed, so the caller gets either a
            // complete StateData or nothing on disk.
            RgssStateFiles.deleteTree(saveRoot);
            RgssStateFiles.deleteTree(bootRoot);
            // Any short read is reported as truncation. This includes a run-size check in
            // RgssInputJournal.count, which throws EOFException.
            if (e instanceof EOFException) {
                throw new IOException("RPGMState file is truncated", e);
            }
            throw e;
        }
    }

    /**
     * Returns the regular files at any depth below root, in sorted path order. A null root or a
     * root that is not a folder gives an empty list.
     */
    private static List<Path> listFiles(Path root) throws IOException {
        if (root == null || !Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Each entry is the relative name, a long size, then exactly that many bytes.
     */
    private static void writeFiles(DataOutputStream out, Path root, List<Path> files)
            throws IOException {
        out.writeInt(files.size());
        byte[] buffer = new byte[64 * 1024];
        for (Path file : files) {
            // Backslashes become '/' so the name reads back on any platform; readFiles rejects
            // names that contain '\\'.
            writeString(out, root.relativize(file).toString().replace('\\', '/'));
            long size = Files.size(file);
            out.writeLong(size);
            // Copies at most size bytes, so a file that grew after Files.size is cut off there,
            // and one that shrank leaves copied short.
            long copied = 0;
            try (InputStream input = Files.newInputStream(file)) {
                int count;
                while (copied < size && (count = input.read(buffer, 0,
                        (int) Math.min(buffer.length, size - copied))) > 0) {
                    out.write(buffer, 0, count);
                    copied += count;
                }
            }
            // A short copy would break the declared size that read relies on to find the next
            // entry, so it fails instead.
            if (copied != size) {
                throw new IOException("RPGMState file changed while being written: " + file);
            }
        }
    }

    private static void readFiles(DataInputStream in, Path root) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_FILES) {
            throw new IOException("Invalid RPGMState file count");
        }
        // Names are resolved and checked against this absolute, normalized base.
        Path base = root.toAbsolutePath().normalize();
        byte[] buffer = new byte[64 * 1024];
        for (int i = 0; i < count; i++) {
            String name = readString(in);
            // Example: "../x" normalizes to a path outside base, and "a/.." normalizes to base
            // itself. Both fail the checks below, so files land only strictly inside root.
            Path target = base.resolve(name).normalize();
            if (name.isEmpty() || name.startsWith("/") || name.contains("\\")
                    || !target.startsWith(base) || target.equals(base)) {
                throw new IOException("Invalid RPGMState file name: " + name);
            }
            long size = in.readLong();
            if (size < 0) {
                throw new IOException("Invalid RPGMState file size: " + name);
            }
            // Parent folders are created as needed. newOutputStream truncates an existing file, so
            // a repeated name keeps its last contents.
            Files.createDirectories(target.getParent());
            try (OutputStream output = Files.newOutputStream(target)) {
                long remaining = size;
                // Copies in chunks of up to 64 KiB; a stream that ends early makes readFully throw
                // EOFException.
                while (remaining > 0) {
                    int chunk = (int) Math.min(buffer.length, remaining);
                    in.readFully(buffer, 0, chunk);
                    output.write(buffer, 0, chunk);
                    remaining -= chunk;
                }
            }
        }
    }

    private static void writeAudio(DataOutputStream out, RgssAudioFileSummary audio)
            throws IOException {
        // The presence flag comes first, so a null track takes one false byte.
        out.writeBoolean(audio != null);
        if (audio != null) {
            writeString(out, audio.name());
            out.writeInt(audio.volume());
            out.writeInt(audio.pitch());
        }
    }

    private static RgssAudioFileSummary readAudio(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        // Java evaluates arguments left to right, so name, volume and pitch are read in the order
        // writeAudio wrote them.
        return new RgssAudioFileSummary(readString(in), in.readInt(), in.readInt());
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A null string is written as empty and reads back as "", not null.
        writeBlob(out, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING) {
            throw new IOException("Invalid RPGMState string length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeBlob(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    /**
     * Lengths outside 0 to MAX_BLOB fail before the array is allocated.
     */
    private static byte[] readBlob(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_BLOB) {
            throw new IOException("Invalid RPGMState data length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }
}
