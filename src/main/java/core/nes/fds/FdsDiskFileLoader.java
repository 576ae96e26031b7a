/*
 * Walks a side's file entries in order and writes each declared program, character or nametable
 * file byte by byte through a Target, then returns the counts as a report. Undeclared files are
 * passed over without being counted as either loaded or skipped.
 */
package core.nes.fds;

/**
 * Copies the declared files of a side into memory: program files to the CPU, character and
 * nametable files to the PPU.
 */
public final class FdsDiskFileLoader {

    /**
     * Where file bytes go.
     */
    public interface Target {
        void writeCpu(int address, int value);

        void writePpu(int address, int value);
    }

    private FdsDiskFileLoader() {
    }

    public static FdsDiskLoadReport loadDeclaredFiles(FdsDiskSideCatalog side, Target target) {
        if (side == null || target == null) {
            throw new IllegalArgumentException("Cara y destino FDS requeridos");
        }
        int loaded = 0;
        int skipped = 0;
        for (FdsDiskFileEntry file : side.files()) {
            // Hidden files stop here, so they never reach the skipped count.
            if (!file.isDeclared()) {
                continue;
            }
            int type = file.fileType();
            if (type != FdsDiskFileEntry.TYPE_PROGRAM && type != FdsDiskFileEntry.TYPE_CHARACTER
                    && type != FdsDiskFileEntry.TYPE_NAMETABLE) {
                skipped++;
                continue;
            }
            for (int index = 0; index < file.size(); index++) {
                // Each address is masked to its bus, so a file running past the top wraps around:
                // a 4-byte program file at $FFFE writes $FFFE, $FFFF, $0000 and $0001. PPU files
                // wrap within $0000-$3FFF.
                int address = file.loadAddress() + index;
                if (type == FdsDiskFileEntry.TYPE_PROGRAM) {
                    target.writeCpu(address & 0xFFFF, file.dataAt(index));
                } else {
                    target.writePpu(address & 0x3FFF, file.dataAt(index));
                }
            }
            loaded++;
        }
        return new FdsDiskLoadReport(loaded, skipped);
    }
}
