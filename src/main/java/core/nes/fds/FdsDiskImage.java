package core.nes.fds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Disk image as sides of 65,500 bytes, read from a .fds file with or without the 16-byte fwNES
 * header.
 */
public final class FdsDiskImage implements java.io.Serializable {
    public static final int SIDE_SIZE = 65500;
    private static final int HEADER_SIZE = 16;

    private final List<byte[]> sides;

    private FdsDiskImage(List<byte[]> sides) {
        this.sides = Collections.unmodifiableList(sides);
    }

    /**
     * Splits the data after the optional header into sides; a short last side is padded with
     * zeros. Data with no side is rejected.
     */
    public static FdsDiskImage parse(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Imagen FDS requerida");
        }
        int offset = 0;
        if (data.length >= HEADER_SIZE && data[0] == 'F' && data[1] == 'D' && data[2] == 'S' && data[3] == 0x1A) {
            offset = HEADER_SIZE;
        }
        List<byte[]> sides = new ArrayList<>();
        for (int start = offset; start < data.length; start += SIDE_SIZE) {
            sides.add(Arrays.copyOf(Arrays.copyOfRange(data, start, Math.min(data.length, start + SIDE_SIZE)), SIDE_SIZE));
        }
        if (sides.isEmpty() || (sides.get(0)[0] & 0xFF) != 0x01) {
            throw new IllegalArgumentException("Imagen FDS sin cara de disco valida");
        }
        return new FdsDiskImage(sides);
    }

    /**
     * One image with the sides of first followed by those of each further image, in order.
     */
    public static FdsDiskImage combine(FdsDiskImage first, FdsDiskImage... more) {
        List<byte[]> sides = new ArrayList<>(first.sides);
        if (more != null) {
            for (FdsDiskImage image : more) {
                sides.addAll(image.sides);
            }
        }
        return new FdsDiskImage(sides);
    }

    public int sideCount() {
        return sides.size();
    }

    /**
     * The raw bytes of one side (not a copy: the drive writes into it).
     */
    public byte[] side(int index) {
        return sides.get(index);
    }
}
