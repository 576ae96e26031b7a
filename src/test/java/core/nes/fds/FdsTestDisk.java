/*
 * Assembles raw .fds side images byte by byte for the disk tests. The constructor writes the disk
 * info block and the file amount block, and each file call appends a header block and a data
 * block. bytes pads the result to a full side, and image joins sides behind an optional header. No
 * checksums or gaps are written.
 */
package core.nes.fds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds .fds sides for the tests: disk header (game "TST"), file amount, then file header and
 * data blocks. Files past the declared count are hidden.
 */
final class FdsTestDisk {
    private final ByteArrayOutputStream side = new ByteArrayOutputStream();
    private final int[] fileCountSlot = new int[1];
    private int files;

    FdsTestDisk(int sideNumber, int bootReadFileCode, int declaredFiles) {
        // Disk info block: code 1 at byte 0, the verification text at 1-14, name TST at 16-19,
        // side number at 21 and boot read file code at 25. Unset bytes stay 0.
        byte[] header = new byte[56];
        header[0] = 0x01;
        byte[] text = "*NINTENDO-HVC*".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, header, 1, text.length);
        header[15] = 0x01;
        header[16] = 'T';
        header[17] = 'S';
        header[18] = 'T';
        header[19] = ' ';
        header[21] = (byte) sideNumber;
        header[25] = (byte) bootReadFileCode;
        side.writeBytes(header);
        side.write(0x02);
        fileCountSlot[0] = side.size();
        side.write(declaredFiles);
    }

    FdsTestDisk file(int fileId, int address, int type, int... data) {
        // File numbers count up from 0 in call order, independent of fileId. The name is FILE
        // followed by that number in four digits.
        byte[] name = String.format("FILE%04d", files).getBytes(StandardCharsets.US_ASCII);
        side.write(0x03);
        side.write(files++);
        side.write(fileId);
        side.writeBytes(name);
        // Load address and size are little-endian 16-bit values. The type byte follows, then block
        // code 4 and the data.
        side.write(address & 0xFF);
        side.write(address >>> 8);
        side.write(data.length & 0xFF);
        side.write(data.length >>> 8);
        side.write(type);
        side.write(0x04);
        for (int value : data) {
            side.write(value);
        }
        return this;
    }

    byte[] bytes() {
        // Pads with zeros, or cuts, to exactly SIDE_SIZE.
        return Arrays.copyOf(side.toByteArray(), FdsDiskImage.SIDE_SIZE);
    }

    /** A .fds file of the given sides, with the 16-byte fwNES header when asked. */
    static byte[] image(boolean header, FdsTestDisk... sides) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (header) {
            // The byte after FDS 0x1A is the side count; the other 11 bytes are zero.
            out.writeBytes(new byte[] {'F', 'D', 'S', 0x1A, (byte) sides.length, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        for (FdsTestDisk side : sides) {
            out.writeBytes(side.bytes());
        }
        return out.toByteArray();
    }
}
