/*
 * Checks image parsing, the side catalog, the HLE LoadFiles call, disk id matching, the raw block
 * cursor and BIOS file checks against images built by FdsTestDisk. twoSides supplies a side A with
 * two boot files, a declared file of type 9 and a file past the declared count, plus a one-file
 * side B. Memory stands in for the console's buses, so the arguments LoadFiles reads can be seeded
 * and its writes inspected directly.
 */
package core.nes.fds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FdsDiskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Side A: boot files 0 (PRG $6000) and 1 (CHR $0010), file 5, an odd-typed file, a hidden file. */
    private static byte[] twoSides(boolean header) {
        // Declares 4 files but writes 5, so id 7 is the hidden one. Boot read file code 1 goes
        // with boot files 0 and 1.
        FdsTestDisk sideA = new FdsTestDisk(0, 1, 4)
                .file(0, 0x6000, 0, 0xA9, 0x01)
                .file(1, 0x0010, 1, 0xFF, 0x81)
                .file(5, 0x7000, 0, 0x55)
                .file(6, 0x7100, 9, 0x66)
                .file(7, 0x7200, 0, 0x77);
        FdsTestDisk sideB = new FdsTestDisk(1, 0, 1).file(2, 0x6800, 0, 0x42, 0x43, 0x44);
        return FdsTestDisk.image(header, sideA, sideB);
    }

    /** Records writes; reads come from a 64 KiB array. */
    private static final class Memory implements FdsHleMemory {
        final int[] cpu = new int[0x10000];
        final Map<Integer, Integer> ppu = new HashMap<>();
        final List<Integer> cpuWrites = new ArrayList<>();

        @Override
        public int readCpu(int address) {
            return cpu[address & 0xFFFF];
        }

        @Override
        public void writeCpu(int address, int value) {
            cpu[address & 0xFFFF] = value;
            cpuWrites.add(address);
        }

        @Override
        public void writePpu(int address, int value) {
            ppu.put(address, value);
        }
    }

    @Test
    public void catalogListsEachSideWithAndWithoutHeader() {
        FdsDiskImage image = FdsDiskImage.parse(twoSides(true));
        assertEquals(2, image.sideCount());
        // The 16-byte header only shifts the data, so side 1 parses to the same bytes with or
        // without it.
        assertArrayEquals(image.side(1), FdsDiskImage.parse(twoSides(false)).side(1));

        List<FdsDiskSideCatalog> sides = FdsDiskCatalog.parse(image).sides();
        assertEquals(2, sides.size());
        FdsDiskSideCatalog sideA = sides.get(0);
        assertEquals(1, sideA.bootReadFileCode());
        assertEquals(4, sideA.declaredFileCount());
        assertEquals(1, sideA.hiddenFileCount());
        int[] ids = sideA.files().stream().mapToInt(FdsDiskFileEntry::fileId).toArray();
        // Catalog order follows the disk, with the hidden file last.
        assertArrayEquals(new int[] {0, 1, 5, 6, 7}, ids);
        assertTrue(sideA.files().get(3).isDeclared());
        assertFalse(sideA.files().get(4).isDeclared());
        assertEquals(0x7000, sideA.files().get(2).loadAddress());
        assertEquals(1, sides.get(1).diskId().sideNumber());
        assertEquals(1, sides.get(1).sideIndex());

        FdsDiskImage combined = FdsDiskImage.combine(image, FdsDiskImage.parse(twoSides(false)));
        assertEquals(4, FdsDiskCatalog.parse(combined).sides().size());
        // 100 bytes is neither a whole side nor a header plus a side.
        assertThrows(IllegalArgumentException.class, () -> FdsDiskImage.parse(new byte[100]));
    }

    @Test
    public void loadFilesFindsTheSideByDiskIdAndLoadsCpuAndPpuFiles() {
        FdsHleLoadFiles loadFiles = new FdsHleLoadFiles(FdsDiskCatalog.parse(FdsDiskImage.parse(twoSides(false))));
        Memory memory = new Memory();
        // Inline pointers at $0400: disk id at $0410, file list at $0420.
        memory.cpu[0x400] = 0x10;
        memory.cpu[0x401] = 0x04;
        memory.cpu[0x402] = 0x20;
        memory.cpu[0x403] = 0x04;
        // Side number 0x00 at index 6 picks side A; the trailing 0xFF bytes are wildcards.
        int[] id = {0x01, 'T', 'S', 'T', ' ', 0x00, 0x00, 0xFF, 0xFF, 0xFF};
        for (int index = 0; index < id.length; index++) {
            memory.cpu[0x410 + index] = id[index];
        }
        // A list holding only 0xFF asks for the side's boot files.
        memory.cpu[0x420] = 0xFF;

        // Boot files of side A: ids 0 and 1, one to the CPU and one to the PPU.
        FdsHleLoadFiles.Result boot = loadFiles.loadFromInlineArguments(0x400, memory);
        assertEquals(0, boot.errorCode());
        assertEquals(2, boot.loadedFileCount());
        assertEquals(0, boot.selectedSideIndex());
        assertEquals(0xA9, memory.cpu[0x6000]);
        // File 1 is type 1, so its two bytes go to the PPU from $0010, putting 0x81 at $0011.
        assertEquals(0x81, memory.ppu.get(0x0011).intValue());
        // File 5 is not a boot file, so $7000 stays untouched.
        assertEquals(0, memory.cpu[0x7000]);

        // The id in memory now names side B (wildcards elsewhere); file 2 lands at $6800.
        assertTrue(FdsDiskId.fromMemory(memory, 0x410).matches(FdsDiskId.fromMemory(memory, 0x410)));
        // Index 6 is the side number, so 1 selects side B. The list becomes {2, 0xFF}.
        memory.cpu[0x416] = 0x01;
        memory.cpu[0x420] = 0x02;
        memory.cpu[0x421] = 0xFF;
        FdsHleLoadFiles.Result sideB = loadFiles.loadFromInlineArguments(0x400, memory);
        assertEquals(1, sideB.selectedSideIndex());
        assertEquals(0x44, memory.cpu[0x6802]);

        // A declared file of unknown type counts as skipped, so the load reports an error.
        memory.cpu[0x416] = 0x00;
        // Back on side A, the list {6, 0xFF} names the type-9 file.
        memory.cpu[0x420] = 0x06;
        FdsHleLoadFiles.Result odd = loadFiles.loadFromInlineArguments(0x400, memory);
        assertEquals(64, odd.errorCode());
        assertEquals(0, odd.loadedFileCount());
    }

    @Test
    public void diskIdFromMemoryMatchesWithWildcards() {
        FdsDiskCatalog catalog = FdsDiskCatalog.parse(FdsDiskImage.parse(twoSides(false)));
        Memory memory = new Memory();
        int[] id = {0xFF, 'T', 'S', 'T', 0xFF, 0xFF, 0x01, 0xFF, 0xFF, 0xFF};
        for (int index = 0; index < id.length; index++) {
            memory.cpu[0x500 + index] = id[index];
        }
        FdsDiskId requested = FdsDiskId.fromMemory(memory, 0x500);
        assertEquals(1, requested.sideNumber());
        // Side A's number 0 differs from the requested 1. Side B agrees on TST and side number,
        // and the rest is wildcarded.
        assertFalse(catalog.sides().get(0).diskId().matches(requested));
        assertTrue(catalog.sides().get(1).diskId().matches(requested));
        memory.cpu[0x501] = 'X';
        // Name bytes are compared too, so 'X' against 'T' fails.
        assertFalse(catalog.sides().get(1).diskId().matches(FdsDiskId.fromMemory(memory, 0x500)));
    }

    @Test
    public void blockCursorWalksTheRawBlocks() {
        FdsRawBlockCursor cursor = new FdsRawBlockCursor(FdsDiskImage.parse(twoSides(false)));
        // At the start no block is active, so a transfer is invalid. The first block on the side
        // is type 1, not 2.
        assertFalse(cursor.transferByte(false).valid());
        assertFalse(cursor.checkBlockType(2));
        assertTrue(cursor.checkBlockType(1));
        // checkBlockType consumes the block code, so the first transferred byte is the '*' after
        // it.
        assertEquals('*', cursor.transferByte(true).value());
        cursor.finishActiveBlock();
        // Returns the declared 4, not the 5 files present.
        assertEquals(4, cursor.readFileAmount());

        // File 0's header, then its two data bytes: "more" is set until the last one.
        assertTrue(cursor.checkBlockType(3));
        assertEquals(0, cursor.transferByte(true).value());
        assertEquals(0, cursor.transferByte(true).value());
        cursor.finishActiveBlock();
        assertTrue(cursor.checkBlockType(4));
        FdsRawBlockCursor.Transfer first = cursor.transferByte(true);
        assertEquals(0xA9, first.value());
        assertTrue(first.moreData());
        // 0x01, the second and last data byte, clears moreData.
        assertFalse(cursor.transferByte(true).moreData());
        cursor.finishActiveBlock();

        // Skipping files 1 and 2 (ids 1 and 5) leaves the cursor on the fourth file, whose header
        // starts with its number 3.
        assertTrue(cursor.skipFiles(2));
        assertTrue(cursor.checkBlockType(3));
        assertEquals(3, cursor.transferByte(false).value());

        cursor.selectSide(1);
        assertEquals(1, cursor.readFileAmount());
        // Side B declares one file, so skipping two fails.
        assertFalse(cursor.skipFiles(2));
    }

    @Test
    public void biosFilesMustHoldEightKilobytes() throws Exception {
        assertTrue(FdsBios.isValid(new byte[8192]));
        assertFalse(FdsBios.isValid(new byte[8191]));
        // A file 16 bytes over 8 KiB is read from offset 16, so the marker byte at 16 becomes
        // bios[0].
        byte[] padded = new byte[8192 + 16];
        padded[16] = 0x4C;
        File file = folder.newFile("disksys.rom");
        Files.write(file.toPath(), padded);
        byte[] bios = FdsBios.readPlausibleDefault(file.toPath());
        assertEquals(8192, bios.length);
        assertEquals(0x4C, bios[0]);
        Files.write(file.toPath(), new byte[100]);
        // A 100-byte file cannot hold a BIOS, so the read throws.
        assertThrows(java.io.IOException.class, () -> FdsBios.readPlausibleDefault(file.toPath()));
    }
}
