package core.nes.fds;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Catalog of every side of an image, read from the blocks of each side: 1 (disk header, 56
 * bytes), 2 (file amount), then per file 3 (header, 16 bytes) and 4 (data).
 */
public final class FdsDiskCatalog {
    static final int HEADER_BLOCK_SIZE = 56;
    static final int FILE_HEADER_SIZE = 16;
    private static final int DISK_ID_OFFSET = 15;
    private static final int BOOT_READ_FILE_CODE_OFFSET = 25;

    private final List<FdsDiskSideCatalog> sides;

    private FdsDiskCatalog(List<FdsDiskSideCatalog> sides) {
        this.sides = Collections.unmodifiableList(sides);
    }

    /**
     * Sides whose first block is not a disk header are left out of the catalog.
     */
    public static FdsDiskCatalog parse(FdsDiskImage image) {
        List<FdsDiskSideCatalog> sides = new ArrayList<>();
        for (int index = 0; index < image.sideCount(); index++) {
            FdsDiskSideCatalog side = parseSide(index, image.side(index));
            if (side != null) {
                sides.add(side);
            }
        }
        return new FdsDiskCatalog(sides);
    }

    public List<FdsDiskSideCatalog> sides() {
        return sides;
    }

    private static FdsDiskSideCatalog parseSide(int sideIndex, byte[] data) {
        if ((data[0] & 0xFF) != 0x01 || (data[HEADER_BLOCK_SIZE] & 0xFF) != 0x02) {
            return null;
        }
        FdsDiskId diskId = FdsDiskId.fromBytes(data, DISK_ID_OFFSET);
        int bootReadFileCode = data[BOOT_READ_FILE_CODE_OFFSET] & 0xFF;
        int declared = data[HEADER_BLOCK_SIZE + 1] & 0xFF;
        List<FdsDiskFileEntry> files = new ArrayList<>();
        int position = HEADER_BLOCK_SIZE + 2;
        // Files are read while block 3 and 4 pairs follow, so hidden files past the declared
        // count are found too.
        while (position + FILE_HEADER_SIZE < data.length && (data[position] & 0xFF) == 0x03) {
            int size = (data[position + 13] & 0xFF) | ((data[position + 14] & 0xFF) << 8);
            int dataBlock = position + FILE_HEADER_SIZE;
            if ((data[dataBlock] & 0xFF) != 0x04 || dataBlock + 1 + size > data.length) {
                break;
            }
            byte[] content = java.util.Arrays.copyOfRange(data, dataBlock + 1, dataBlock + 1 + size);
            String name = new String(data, position + 3, 8, StandardCharsets.US_ASCII);
            int loadAddress = (data[position + 11] & 0xFF) | ((data[position + 12] & 0xFF) << 8);
            files.add(new FdsDiskFileEntry(data[position + 1], data[position + 2], name, loadAddress,
                    data[position + 15], content, files.size() < declared));
            position = dataBlock + 1 + size;
        }
        int hidden = Math.max(0, files.size() - declared);
        return new FdsDiskSideCatalog(sideIndex, bootReadFileCode, diskId, declared, files, hidden);
    }
}
