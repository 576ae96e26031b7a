/*
 * Builds a VCDIFF delta that turns the original file into the translated one and writes it to the
 * output file window by window. The translated file is cut into 1 MiB windows, and each window's
 * source segment is the original's bytes at the same offset. Each position in a window is encoded
 * as a COPY from the same position in the source, a RUN of one repeated byte, or an ADD of literal
 * bytes. Instructions, literal data and addresses collect in three separate buffers per window,
 * which follow a header holding their sizes and an Adler-32 checksum of the window's target bytes.
 */
package com.pelririo.nelkano.translation.patch;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.Adler32;

public final class CheckedVcdiffWriter {
    private CheckedVcdiffWriter() {
    }

    /**
     * Both inputs are read with random access, so only one window of each is held in memory at a
     * time. FileOutputStream creates or truncates the output, which is why aliasing is refused
     * before anything is opened.
     */
    public static void write(File original, File translated, File output, TaskMonitor monitor) throws IOException {
        // Canonical paths catch the same file reached through different relative paths or links.
        // Without this check, opening the output would truncate an input before it was read.
        if (original.getCanonicalFile().equals(output.getCanonicalFile())
                || translated.getCanonicalFile().equals(output.getCanonicalFile())) {
            throw new IOException("Output aliases input");
        }
        try (RandomAccessFile source = new RandomAccessFile(original, "r");
             RandomAccessFile target = new RandomAccessFile(translated, "r");
             DataOutputStream file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            // VCDIFF magic, version 0, no header indicator flags
            file.write(new byte[]{(byte) 0xd6, (byte) 0xc3, (byte) 0xc4, 0, 0});
            long offset = 0;
            int chunkSize = 1 << 20;
            while (offset < target.length()) {
                monitor.check();
                int targetSize = (int) Math.min(chunkSize, target.length() - offset);
                // Example: with a 2.5 MiB translated file and a 1.5 MiB original, windows start at
                // 0, 1 MiB and 2 MiB. Their target sizes are 1, 1 and 0.5 MiB and their source
                // sizes are 1, 0.5 and 0 MiB, because Math.max clamps the negative remainder to 0.
                int sourceSize = (int) Math.min(targetSize, Math.max(0, source.length() - offset));
                byte[] targetBytes = new byte[targetSize];
                byte[] sourceBytes = new byte[sourceSize];
                target.seek(offset);
                target.readFully(targetBytes);
                if (sourceSize > 0) {
                    source.seek(offset);
                    source.readFully(sourceBytes);
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                ByteArrayOutputStream instruction = new ByteArrayOutputStream();
                ByteArrayOutputStream address = new ByteArrayOutputStream();
                int position = 0;
                while (position < targetBytes.length) {
                    monitor.check();
                    int length = 0;
                    // Only equal offsets in target and source are compared and no other source
                    // position is searched, so an inserted or removed byte turns all later
                    // differing data into literals.
                    while (position + length < sourceBytes.length
                            && targetBytes[position + length] == sourceBytes[position + length]) {
                        length++;
                    }
                    // Matches of fewer than 8 bytes fall through to the run and literal checks.
                    if (length >= 8) {
                        // COPY with explicit size, self address mode
                        instruction.write(19);
                        writeInteger(instruction, length);
                        // The address is the position within the window, which equals the offset
                        // into the source segment because that segment starts at the same file
                        // offset.
                        writeInteger(address, position);
                        position += length;
                        continue;
                    }
                    length = 1;
                    while (position + length < targetBytes.length
                            && targetBytes[position + length] == targetBytes[position]) {
                        length++;
                    }
                    if (length >= 16) {
                        // RUN with explicit size
                        instruction.write(0);
                        writeInteger(instruction, length);
                        // A run stores its single byte once in the data section.
                        data.write(targetBytes[position]);
                        position += length;
                        continue;
                    }
                    // extend the literal until a copy or run becomes worthwhile
                    int next = position + 1;
                    // The stop conditions mirror the thresholds above, so a literal ends exactly
                    // where the next iteration will emit a COPY of at least 8 or a RUN of at least
                    // 16 bytes; otherwise it extends to the end of the window.
                    while (next < targetBytes.length
                            && !(next + 8 <= sourceBytes.length
                            && equal(targetBytes, sourceBytes, next, 8))
                            && !(next + 16 <= targetBytes.length
                            && repeated(targetBytes, next, 16))) {
                        next++;
                    }
                    // ADD with explicit size
                    instruction.write(1);
                    writeInteger(instruction, next - position);
                    data.write(targetBytes, position, next - position);
                    position = next;
                }
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                writeInteger(header, targetSize);
                // Delta indicator 0 means the data, instruction and address sections are not
                // compressed.
                header.write(0);
                writeInteger(header, data.size());
                writeInteger(header, instruction.size());
                writeInteger(header, address.size());
                Adler32 adler = new Adler32();
                adler.update(targetBytes);
                // The 4-byte checksum is written big-endian after the three section lengths and is
                // counted in the header size below.
                new DataOutputStream(header).writeInt((int) adler.getValue());
                // window indicator: checksum present, plus source segment when there is one
                file.writeByte(sourceSize > 0 ? 0x05 : 0x04);
                if (sourceSize > 0) {
                    writeInteger(file, sourceSize);
                    writeInteger(file, offset);
                }
                // The delta encoding length covers everything that follows it in the window:
                // header, data, instructions and addresses.
                writeInteger(file, header.size() + data.size() + instruction.size() + address.size());
                header.writeTo(file);
                data.writeTo(file);
                instruction.writeTo(file);
                address.writeTo(file);
                monitor.progress("patch", offset + targetSize, target.length());
                // Advancing by the full chunk size is exact, because only the last window is
                // shorter and the loop ends after it.
                offset += chunkSize;
            }
        }
    }

    /**
     * Compares length bytes at the same offset in both arrays; the caller checks beforehand that
     * offset plus length fits inside each array.
     */
    private static boolean equal(byte[] target, byte[] source, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (target[offset + i] != source[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when every one of the length bytes starting at offset equals the first.
     */
    private static boolean repeated(byte[] bytes, int offset, int length) {
        for (int i = 1; i < length; i++) {
            if (bytes[offset + i] != bytes[offset]) {
                return false;
            }
        }
        return true;
    }

    // Big-endian base-128 integer with continuation bits, as used by VCDIFF
    private static void writeInteger(OutputStream output, long value) throws IOException {
        // Example: for 300 the shift stops at 7, since 300 >>> 14 is 0, so it writes 0x82 (2 with
        // the continuation bit) and then 0x2C (44). Any value below 128 takes a single byte.
        int shift = 0;
        while (value >>> (shift + 7) != 0) {
            shift += 7;
        }
        while (shift > 0) {
            output.write((int) ((value >>> shift) & 127) | 128);
            shift -= 7;
        }
        output.write((int) (value & 127));
    }
}
