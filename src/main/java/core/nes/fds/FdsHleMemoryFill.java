/*
 * Fills whole 256-byte pages from startPage to endPage inclusive. It returns the last page for A,
 * or 0 without writing when start is past end. For example, pages 2-3 clear $0200-$03FF in 512
 * writes and return 3.
 */
package core.nes.fds;

public final class FdsHleMemoryFill {

    public static final int MEM_FILL = 0xEAD2;

    private FdsHleMemoryFill() { }

    public static int fillPages(int value,
                                int startPage,
                                int endPage,
                                FdsHleMemory memory) {
        int page = startPage & 0xFF;
        int lastPage = endPage & 0xFF;
        if (page > lastPage) {
            return 0;
        }

        int fillValue = value & 0xFF;
        for (; page <= lastPage; page++) {
            int pageBase = page << 8;
            for (int offset = 0; offset <= 0xFF; offset++) {
                memory.writeCpu(pageBase | offset, fillValue);
            }
        }
        return lastPage;
    }
}
