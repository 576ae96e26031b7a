package core.nes.fds;

/**
 * The ten disk-id bytes the BIOS compares: manufacturer, game name (3), game type, revision,
 * side number, disk number, disk type and one reserved byte. 0xFF in a requested id matches any
 * byte.
 */
public final class FdsDiskId {
    public static final int LENGTH = 10;
    private static final int SIDE_NUMBER_INDEX = 6;

    private final int[] bytes;

    public FdsDiskId(int[] bytes) {
        if (bytes == null || bytes.length != LENGTH) {
            throw new IllegalArgumentException("Id de disco FDS de 10 bytes requerido");
        }
        this.bytes = new int[LENGTH];
        for (int index = 0; index < LENGTH; index++) {
            this.bytes[index] = bytes[index] & 0xFF;
        }
    }

    /**
     * Reads the ten bytes from side data at offset (the header block puts them at 15).
     */
    static FdsDiskId fromBytes(byte[] data, int offset) {
        int[] bytes = new int[LENGTH];
        for (int index = 0; index < LENGTH; index++) {
            bytes[index] = data[offset + index] & 0xFF;
        }
        return new FdsDiskId(bytes);
    }

    public static FdsDiskId fromMemory(FdsHleMemory memory, int address) {
        int[] bytes = new int[LENGTH];
        for (int index = 0; index < LENGTH; index++) {
            bytes[index] = memory.readCpu((address + index) & 0xFFFF) & 0xFF;
        }
        return new FdsDiskId(bytes);
    }

    /**
     * True when every byte of requested is 0xFF or equal to this id's byte.
     */
    public boolean matches(FdsDiskId requested) {
        if (requested == null) {
            return false;
        }
        for (int index = 0; index < LENGTH; index++) {
            if (requested.bytes[index] != 0xFF && requested.bytes[index] != bytes[index]) {
                return false;
            }
        }
        return true;
    }

    public int sideNumber() {
        return bytes[SIDE_NUMBER_INDEX];
    }

    public int byteAt(int index) {
        return bytes[index];
    }
}
