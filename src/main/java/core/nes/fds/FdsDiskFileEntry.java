package core.nes.fds;

/**
 * One file of a side: its header block (number, id, name, load address, size, type) and data.
 * Files past the count the side declares are hidden and not declared.
 */
public final class FdsDiskFileEntry {
    public static final int TYPE_PROGRAM = 0;
    public static final int TYPE_CHARACTER = 1;
    public static final int TYPE_NAMETABLE = 2;

    private final int fileNumber;
    private final int fileId;
    private final String name;
    private final int loadAddress;
    private final int fileType;
    private final byte[] data;
    private final boolean declared;

    public FdsDiskFileEntry(int fileNumber, int fileId, String name, int loadAddress, int fileType,
                            byte[] data, boolean declared) {
        this.fileNumber = fileNumber & 0xFF;
        this.fileId = fileId & 0xFF;
        this.name = name;
        this.loadAddress = loadAddress & 0xFFFF;
        this.fileType = fileType & 0xFF;
        this.data = data.clone();
        this.declared = declared;
    }

    public int fileNumber() {
        return fileNumber;
    }

    public int fileId() {
        return fileId;
    }

    public String name() {
        return name;
    }

    public int loadAddress() {
        return loadAddress;
    }

    public int fileType() {
        return fileType;
    }

    public int size() {
        return data.length;
    }

    public byte[] data() {
        return data.clone();
    }

    int dataAt(int index) {
        return data[index] & 0xFF;
    }

    public boolean isDeclared() {
        return declared;
    }
}
