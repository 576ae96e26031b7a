/*
 * Rebuilds a patched ROM from a source ROM and a VCDIFF patch, reading the patch once from start
 * to end. apply reads the file header and then each window in turn. window reads the window's
 * header and sections, loads the source or earlier-output segment, runs decode over the
 * instructions and checks the Adler-32. apply then writes the bytes and feeds the SHA-256. Output
 * goes to a temporary file in the output directory, which is renamed to its hash only after every
 * window succeeds and deleted on any failure.
 */
package com.pelririo.nelkano.rompatch;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Adler32;

/**
 * Applies VCDIFF (RFC 3284) patches as xdelta3 writes them, with the default code table and no
 * secondary compression. Every window must carry xdelta3's Adler-32 of its target bytes, so a
 * wrong source ROM is caught instead of producing a damaged copy.
 */
public final class RomPatchService {
    /** Cancellation and progress (output bytes written so far). */
    public interface Monitor {
        /**
         * Polled before any file is created, before each window, before the final rename, and in
         * decode when the instruction cursor is a multiple of 4096; true ends apply with
         * CANCELLED.
         */
        boolean isCancelled();
        /**
         * Called after each window with the total bytes written so far.
         */
        void onProgress(long processedBytes);
    }

    /** The patched file inside the output directory and its SHA-256 in lowercase hex. */
    public record Result(File file, String sha256) {}

    /**
     * File header indicator bits; only VCD_APPHEADER is accepted.
     */
    private static final int VCD_DECOMPRESS = 0x01, VCD_CODETABLE = 0x02, VCD_APPHEADER = 0x04;
    /**
     * Window indicator bits: at most one of VCD_SOURCE and VCD_TARGET may be set, and VCD_ADLER32
     * is required.
     */
    private static final int VCD_SOURCE = 0x01, VCD_TARGET = 0x02, VCD_ADLER32 = 0x04;
    /** Largest window (source segment or target) held in memory, and largest output. */
    private static final long MAX_WINDOW = 64L << 20, MAX_OUTPUT = 1L << 30;
    /**
     * Instruction types stored in CODES; NOOP marks an unused second half.
     */
    private static final int NOOP = 0, ADD = 1, RUN = 2, COPY = 3;
    /** The default code table: per code, type, size and mode of both halves. */
    private static final int[][] CODES = new int[256][];

    static {
        // Fills the 256 codes in order: 1 RUN, 18 ADDs of size 0 to 17, then 144 COPYs (size 0 and
        // 4 to 18 for each of 9 modes). Next come 72 ADD+COPY pairs for modes 0 to 5, 12 for modes
        // 6 to 8 and 9 COPY+ADD pairs. Size 0 means the size follows in the instruction section.
        int i = 0;
        CODES[i++] = new int[]{RUN, 0, 0, NOOP, 0, 0};
        for (int size = 0; size <= 17; size++) CODES[i++] = new int[]{ADD, size, 0, NOOP, 0, 0};
        for (int mode = 0; mode < 9; mode++) {
            CODES[i++] = new int[]{COPY, 0, mode, NOOP, 0, 0};
            for (int size = 4; size <= 18; size++) CODES[i++] = new int[]{COPY, size, mode, NOOP, 0, 0};
        }
        // Modes 0 to 5 pair adds of 1 to 4 bytes with copies of 4 to 6.
        for (int mode = 0; mode < 6; mode++)
            for (int add = 1; add <= 4; add++)
                for (int copy = 4; copy <= 6; copy++) CODES[i++] = new int[]{ADD, add, 0, COPY, copy, mode};
        // Modes 6 to 8 pair adds only with 4-byte copies.
        for (int mode = 6; mode < 9; mode++)
            for (int add = 1; add <= 4; add++) CODES[i++] = new int[]{ADD, add, 0, COPY, 4, mode};
        for (int mode = 0; mode < 9; mode++) CODES[i++] = new int[]{COPY, 4, mode, ADD, 1, 0};
    }

    /**
     * Writes the patched copy of source into outDir as {@code <sha256>.<outDir name>}. Nothing is
     * left in outDir when the patch fails or is cancelled.
     */
    public Result apply(File source, File patch, File outDir, Monitor monitor) throws IOException {
        // Fails before any file is created if already cancelled.
        cancelled(monitor);
        if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("Cannot create output directory");
        // Created inside outDir, so the final move is a rename within one directory.
        File temporary = File.createTempFile("patch-", ".part", outDir);
        boolean complete = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (Reader in = new Reader(new BufferedInputStream(new FileInputStream(patch)));
                 RandomAccessFile original = new RandomAccessFile(source, "r");
                 RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                header(in);
                long total = 0;
                int windows = 0;
                // next returns -1 only when the patch ends exactly between windows; an end inside
                // a window surfaces as EOFException.
                for (int indicator; (indicator = in.next()) != -1; windows++) {
                    cancelled(monitor);
                    // Output and the count written so far are passed in because a VCD_TARGET
                    // window copies from bytes already written.
                    byte[] target = window(indicator, in, original, output, total, monitor);
                    // Caps the whole output at 1 GiB.
                    if (total + target.length > MAX_OUTPUT) throw new PatchException(PatchException.Reason.LIMIT_EXCEEDED, "Output too large");
                    // Seeks back because reading a target segment inside window moves output's
                    // file pointer.
                    output.seek(total);
                    output.write(target);
                    digest.update(target);
                    total += target.length;
                    monitor.onProgress(total);
                }
                // A patch with a valid header but no windows is rejected.
                if (windows == 0) throw invalid("Patch has no windows");
                // Flushes to disk before the rename, so the named file is complete.
                output.getFD().sync();
            } catch (EOFException truncated) {
                // A patch that ends mid-structure is reported as INVALID_PATCH rather than as a
                // plain I/O failure.
                throw invalid("Truncated patch");
            }
            StringBuilder sha = new StringBuilder();
            // Lowercase hex, two digits per byte, high nibble first.
            for (byte value : digest.digest()) sha.append(Character.forDigit((value >>> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
            // Last cancellation point; past it the result is kept.
            cancelled(monitor);
            // Example: an outDir named roms gives <sha256>.roms inside roms.
            File file = new File(outDir, sha + "." + outDir.getName());
            // An existing file with the same name is overwritten.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            complete = true;
            return new Result(file, sha.toString());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not reached.
            throw new AssertionError(impossible);
        } finally {
            // Deletes the partial file after any exception, cancellation included.
            if (!complete) temporary.delete();
        }
    }

    private static void header(Reader in) throws IOException {
        byte[] magic = new byte[4];
        // read throws EOFException on a patch shorter than four bytes.
        for (int i = 0; i < 4; i++) magic[i] = (byte) in.read();
        if (!PatchFormat.isVcdiff(magic)) throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Not a VCDIFF patch");
        int indicator = in.read();
        // Bits other than the three header flags make the patch invalid.
        if ((indicator & ~(VCD_DECOMPRESS | VCD_CODETABLE | VCD_APPHEADER)) != 0) throw invalid("Unknown header flags");
        // Secondary compression and custom code tables are UNSUPPORTED_FORMAT, not INVALID_PATCH.
        if ((indicator & (VCD_DECOMPRESS | VCD_CODETABLE)) != 0) {
            throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Secondary compression or custom code table");
        }
        // xdelta3 keeps file names here; they play no part in applying.
        if ((indicator & VCD_APPHEADER) != 0) in.skip(in.integer());
    }

    private static byte[] window(int indicator, Reader in, RandomAccessFile original, RandomAccessFile output,
                                 long written, Monitor monitor) throws IOException {
        // Unknown bits, or source and target both set, are invalid.
        if ((indicator & ~(VCD_SOURCE | VCD_TARGET | VCD_ADLER32)) != 0
                || (indicator & (VCD_SOURCE | VCD_TARGET)) == (VCD_SOURCE | VCD_TARGET)) throw invalid("Unknown window flags");
        // With neither flag there is no segment: its length stays 0, and copies can reach only
        // this window's own output.
        long segmentLength = 0, segmentPosition = 0;
        if ((indicator & (VCD_SOURCE | VCD_TARGET)) != 0) {
            segmentLength = in.integer();
            segmentPosition = in.integer();
        }
        // start is the position just after the delta length, where deltaLength begins counting.
        long deltaLength = in.integer(), start = in.position;
        long targetLength = in.integer();
        // Limits of 64 MiB for target and segment and 256 MiB for the delta; they also keep the
        // int casts below in range.
        if (targetLength > MAX_WINDOW || segmentLength > MAX_WINDOW || deltaLength > 4 * MAX_WINDOW) {
            throw new PatchException(PatchException.Reason.LIMIT_EXCEEDED, "Window too large");
        }
        // The delta indicator byte must be 0.
        if (in.read() != 0) throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Secondary compression");
        long dataLength = in.integer(), instructionLength = in.integer(), addressLength = in.integer();
        // The flag is checked only after the header fields are read, so a missing checksum is
        // reported as UNVERIFIABLE_PATCH.
        if ((indicator & VCD_ADLER32) == 0) throw new PatchException(PatchException.Reason.UNVERIFIABLE_PATCH, "Window without checksum");
        long checksum = 0;
        // Four bytes, big-endian.
        for (int i = 0; i < 4; i++) checksum = checksum << 8 | in.read();
        // Header bytes read since start, plus the three section lengths, must equal deltaLength
        // exactly; each length is first bounded by deltaLength, so the sum cannot overflow.
        if (dataLength > deltaLength || instructionLength > deltaLength || addressLength > deltaLength
                || in.position - start + dataLength + instructionLength + addressLength != deltaLength) throw invalid("Delta length");
        byte[] data = in.bytes((int) dataLength), instructions = in.bytes((int) instructionLength), addresses = in.bytes((int) addressLength);
        // Stays empty when the window has no segment.
        byte[] segment = new byte[(int) segmentLength];
        if ((indicator & VCD_SOURCE) != 0) {
            // A shorter ROM than the patch was made from is the wrong ROM.
            if (segmentPosition > original.length() - segmentLength) throw new PatchException(PatchException.Reason.SOURCE_MISMATCH, "Source ROM too short");
            original.seek(segmentPosition);
            original.readFully(segment);
        } else if ((indicator & VCD_TARGET) != 0) {
            // A target segment must lie wholly within bytes written by earlier windows.
            if (segmentPosition > written - segmentLength) throw invalid("Target segment outside output");
            output.seek(segmentPosition);
            output.readFully(segment);
        }
        byte[] target = decode(segment, data, instructions, addresses, (int) targetLength, monitor);
        Adler32 adler = new Adler32();
        adler.update(target);
        // A wrong result is reported as SOURCE_MISMATCH rather than INVALID_PATCH.
        if (adler.getValue() != checksum) throw new PatchException(PatchException.Reason.SOURCE_MISMATCH, "Checksum mismatch");
        return target;
    }

    private static byte[] decode(byte[] segment, byte[] data, byte[] instructions, byte[] addresses, int length,
                                 Monitor monitor) throws IOException {
        // Fills exactly length bytes. The copy address space is the segment followed by the target
        // produced so far.
        byte[] target = new byte[length];
        // near keeps the last four copy addresses round-robin; same keeps 768 addresses keyed by
        // address % 768.
        long[] near = new long[4], same = new long[3 * 256];
        int nextNear = 0, written = 0, dataAt = 0;
        // One-element arrays act as cursors that integer advances.
        int[] instructionAt = {0}, addressAt = {0};
        try {
            while (instructionAt[0] < instructions.length) {
                // The cursor advances unevenly, so this check runs only when it lands on a
                // multiple of 4096.
                if ((instructionAt[0] & 0xfff) == 0) cancelled(monitor);
                int[] code = CODES[instructions[instructionAt[0]++] & 0xff];
                // Each code has halves at indexes 0 and 3; a NOOP half is skipped.
                for (int half = 0; half < 6; half += 3) {
                    int type = code[half], size = code[half + 1], mode = code[half + 2];
                    if (type == NOOP) continue;
                    // Size 0 in the table means the size is read from the instruction section.
                    long count = size != 0 ? size : integer(instructions, instructionAt);
                    // Example: a 10-byte window with 8 bytes written allows count up to 2.
                    if (count > length - written) throw invalid("Instruction past window end");
                    int n = (int) count;
                    if (type == ADD) {
                        System.arraycopy(data, dataAt, target, written, n);
                        dataAt += n;
                    } else if (type == RUN) {
                        // RUN repeats one data byte n times.
                        java.util.Arrays.fill(target, written, written + n, data[dataAt++]);
                    } else {
                        // here is the address of the next target byte in the combined space.
                        long here = segment.length + written, address;
                        // Mode 0 is absolute, mode 1 counts back from here, modes 2 to 5 add to a
                        // near slot, and modes 6 to 8 read one address byte that picks a same
                        // entry.
                        if (mode == 0) address = integer(addresses, addressAt);
                        else if (mode == 1) address = here - integer(addresses, addressAt);
                        else if (mode < 6) address = near[mode - 2] + integer(addresses, addressAt);
                        else address = same[(mode - 6) * 256 + (addresses[addressAt[0]++] & 0xff)];
                        // The start must lie before here, but the copy may still run past it into
                        // bytes it is writing.
                        if (address < 0 || address >= here) throw invalid("Copy address");
                        near[nextNear] = address;
                        nextNear = (nextNear + 1) % 4;
                        // Example: address 1000 is stored in same[1000 % 768], slot 232.
                        same[(int) (address % same.length)] = address;
                        // Byte by byte, so a copy may overlap the bytes it is producing.
                        for (int i = 0; i < n; i++, address++) {
                            // With a 100-byte segment, address 100 reads target[0]; copying 5
                            // bytes from here - 1 repeats the last written byte five times.
                            target[written + i] = address < segment.length ? segment[(int) address]
                                    : target[(int) (address - segment.length)];
                        }
                    }
                    written += n;
                }
            }
        } catch (ArrayIndexOutOfBoundsException overrun) {
            // Reading past the end of data, instructions or addresses ends as an invalid patch.
            throw invalid("Section overrun");
        }
        // The window must be filled, and data and addresses used up exactly; the loop condition
        // already uses up the instructions.
        if (written != length || dataAt != data.length || addressAt[0] != addresses.length) throw invalid("Window sections do not add up");
        return target;
    }

    /** Big-endian base-128 integer inside a section. */
    private static long integer(byte[] section, int[] at) throws PatchException {
        // Example: bytes 0x81 0x00 give 128; more than nine bytes is invalid.
        long value = 0;
        for (int i = 0; i < 9; i++) {
            int b = section[at[0]++] & 0xff;
            value = value << 7 | (b & 0x7f);
            if ((b & 0x80) == 0) return value;
        }
        throw invalid("Integer too long");
    }

    private static void cancelled(Monitor monitor) throws PatchException {
        // A thread interrupt cancels too.
        if (monitor.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new PatchException(PatchException.Reason.CANCELLED, "Cancelled");
        }
    }

    /**
     * Returns rather than throws, so call sites read throw invalid(...).
     */
    private static PatchException invalid(String message) {
        return new PatchException(PatchException.Reason.INVALID_PATCH, message);
    }

    /** Patch bytes with a position count; EOF inside a structure ends as EOFException. */
    private static final class Reader implements AutoCloseable {
        private final InputStream in;
        /**
         * Bytes consumed so far; window checks the delta length against it.
         */
        long position;

        Reader(InputStream in) { this.in = in; }

        /** Next byte, or -1 at a clean end between windows. */
        int next() throws IOException {
            // A -1 leaves position unchanged.
            int b = in.read();
            if (b >= 0) position++;
            return b;
        }

        int read() throws IOException {
            int b = next();
            // Any end of stream inside a structure becomes EOFException.
            if (b < 0) throw new EOFException();
            return b;
        }

        long integer() throws IOException {
            // Same encoding as the static integer, read from the stream.
            long value = 0;
            for (int i = 0; i < 9; i++) {
                int b = read();
                value = value << 7 | (b & 0x7f);
                if ((b & 0x80) == 0) return value;
            }
            throw invalid("Integer too long");
        }

        byte[] bytes(int length) throws IOException {
            // A short read at the end of the stream becomes EOFException.
            byte[] out = in.readNBytes(length);
            if (out.length != length) throw new EOFException();
            position += length;
            return out;
        }

        void skip(long length) throws IOException {
            // Bounded by 64 MiB, since the skipped bytes are read into memory.
            if (length > MAX_WINDOW) throw invalid("Application header too large");
            bytes((int) length);
        }

        @Override public void close() throws IOException { in.close(); }
    }
}
