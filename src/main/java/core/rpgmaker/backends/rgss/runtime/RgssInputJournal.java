/*
 * Records per-frame input as runs of equal input for RPGMState replay. append extends the open run
 * while the input stays equal. When the input changes, it writes the open run to a temporary file
 * and starts a new run. snapshot flushes that file, reads every written run back and adds the open
 * run, so it sees all frames without closing the journal. writeRun and readRun are also the run
 * encoding that RgssCheckpointStateFormat uses inside state files.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The input of every frame run since a base, for RPGMState replay. Equal inputs on following
 * frames are kept as one run; finished runs go to a file under the work folder, so a long
 * session does not grow the heap. Closing deletes the file.
 */
final class RgssInputJournal implements Closeable {
    /** The same input held for {@code frames} frames. */
    record InputRun(RgssInputSnapshot snapshot, long frames) {
    }

    /** All runs recorded so far and their total frame count. */
    record Snapshot(List<InputRun> runs, long frames) {
    }

    private final Path file;
    private final DataOutputStream output;
    /**
     * The open run is held in memory and reaches the file only when a different input arrives or
     * snapshot reads it.
     */
    private RgssInputSnapshot current;
    private long currentFrames;
    /**
     * Totals for the runs already in the file only; snapshot reads exactly writtenRuns runs back.
     */
    private long writtenFrames;
    private int writtenRuns;
    private boolean closed;

    RgssInputJournal(Path workRoot) throws IOException {
        Files.createDirectories(workRoot);
        file = Files.createTempFile(workRoot, "rpgmstate-input-", ".journal");
        output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
    }

    /** Records one frame of input. */
    void append(RgssInputSnapshot input) throws IOException {
        append(input, 1L);
    }

    /** Records runs captured earlier, as if their frames had been appended one by one. */
    void seed(List<InputRun> runs) throws IOException {
        if (runs == null) {
            return;
        }
        for (InputRun run : runs) {
            // Adjacent equal runs merge here, as do the last seeded run and the next appended
            // frame.
            append(run.snapshot(), run.frames());
        }
    }

    Snapshot snapshot() throws IOException {
        requireOpen();
        // Without this flush, runs counted in writtenRuns could still sit in the buffer, and
        // reading the file would hit its end early.
        output.flush();
        // One extra slot for the open run.
        List<InputRun> runs = new ArrayList<>(writtenRuns + 1);
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            for (int i = 0; i < writtenRuns; i++) {
                runs.add(readRun(input));
            }
        }
        if (current != null) {
            runs.add(new InputRun(current, currentFrames));
        }
        // Example: inputs A, A, B give (A,2) in the file and (B,1) open, so the total is 3.
        return new Snapshot(List.copyOf(runs), writtenFrames + currentFrames);
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (closed) {
            return;
        }
        closed = true;
        try {
            output.close();
        } finally {
            // In finally, so the file is removed even if closing the stream throws.
            Files.deleteIfExists(file);
        }
    }

    private void append(RgssInputSnapshot input, long frames) throws IOException {
        requireOpen();
        // Zero or negative counts are ignored, which keeps every run positive as readRun requires.
        if (frames <= 0) {
            return;
        }
        // Null input counts as the empty snapshot. Equality is record equality over set contents,
        // so the order in which buttons were added does not matter.
        RgssInputSnapshot safe = input == null
                ? new RgssInputSnapshot(null, null, null, "") : input;
        if (safe.equals(current)) {
            currentFrames += frames;
            return;
        }
        if (current != null) {
            writeRun(output, new InputRun(current, currentFrames));
            writtenRuns++;
            writtenFrames += currentFrames;
        }
        current = safe;
        currentFrames = frames;
    }

    private void requireOpen() throws IOException {
        if (closed) {
            throw new IOException("RPGMState input journal is closed");
        }
    }

    static void writeRun(DataOutputStream out, InputRun run) throws IOException {
        out.writeLong(run.frames());
        RgssInputSnapshot input = run.snapshot();
        out.writeInt(input.pressed().size());
        // Sorted so equal inputs always encode to the same bytes, whatever the set iteration
        // order.
        for (int button : input.pressed().stream().sorted().toList()) {
            out.writeInt(button);
        }
        out.writeInt(input.secondary().size());
        for (int button : input.secondary().stream().sorted().toList()) {
            out.writeInt(button);
        }
        out.writeInt(input.extendedPressed().size());
        for (String key : input.extendedPressed().stream().sorted().toList()) {
            out.writeUTF(key);
        }
        out.writeUTF(input.text());
    }

    static InputRun readRun(DataInputStream in) throws IOException {
        long frames = in.readLong();
        // Rejects zero or negative runs, which append never writes.
        if (frames <= 0) {
            throw new IOException("Invalid RPGMState input run");
        }
        List<Integer> pressed = new ArrayList<>();
        for (int i = count(in); i > 0; i--) {
            pressed.add(in.readInt());
        }
        List<Integer> secondary = new ArrayList<>();
        for (int i = count(in); i > 0; i--) {
            secondary.add(in.readInt());
        }
        List<String> extended = new ArrayList<>();
        for (int i = count(in); i > 0; i--) {
            extended.add(in.readUTF());
        }
        String text = in.readUTF();
        // Set.copyOf drops duplicate entries from the lists read back.
        return new InputRun(new RgssInputSnapshot(
                java.util.Set.copyOf(pressed), java.util.Set.copyOf(secondary),
                java.util.Set.copyOf(extended), text), frames);
    }

    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Each set holds at most 4096 entries. A count outside 0 to 4096 is thrown as
        // EOFException, so read reports it as truncation.
        if (count < 0 || count > 4096) {
            throw new EOFException("Invalid RPGMState input run size " + count);
        }
        return count;
    }
}
