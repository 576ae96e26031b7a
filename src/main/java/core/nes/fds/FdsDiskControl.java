package core.nes.fds;

/**
 * The disk drive as the user sees it: sides, insert and eject, and automatic side cycling.
 */
public interface FdsDiskControl {
    int sideCount();

    /**
     * The side in the drive, or the last one inserted while ejected.
     */
    int currentSide();

    boolean isDiskInserted();

    void insertSide(int side);

    void insertNextSide();

    void ejectDisk();

    /**
     * When on, a side the drive has read to its end is ejected after a while and the next side
     * inserted.
     */
    void setAutoDiskCyclingEnabled(boolean enabled);
}
