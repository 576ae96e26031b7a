/*
 * Holds a cartridge image as a writable copy beside the untouched original, and emulates the flash
 * chips' command protocol on writes so that games can save. read8 and write8 map CPU addresses to
 * a chip and an offset. write8 steps mode through the unlock sequence and then programs, erases or
 * enters ID mode, in which read8 returns chip IDs instead of data. Every change marks its erase
 * block dirty; saveRam serialises just those blocks, and loadRam and loadState apply them back
 * over the image. The header getters read the original, so saves never alter the title or entry
 * point.
 */
package core.neogeopocket.shared.cartridge;

import core.neogeopocket.shared.NgpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * A cartridge ROM held in up to two flash chips: chip 0 at 0x200000 and chip 1 at 0x800000, 2 MiB
 * each. Writes run the flash command protocol (AA@5555, 55@2AAA, then the command): 0x90 ID read,
 * 0xA0 byte program, 0x80 then 0x30 block erase or 0x10 chip erase, 0xF0 back to reading. Blocks
 * changed by program or erase make up the save data.
 */
public final class Cartridge {
    public static final int CHIP_SIZE = 0x200000;
    private static final int CHIP1_BASE = 0x800000;
    /**
     * Marks data written by saveRam; loadRam ignores data that does not start with it.
     */
    private static final int SAVE_MAGIC = 0x4E475046;
    private static final int MANUFACTURER_ID = 0x98;
    private static final String[] LICENSES = {
            " LICENSED BY SNK CORPORATION", "COPYRIGHT BY SNK CORPORATION"};

    /**
     * Steps of the command sequence; a wrong byte part-way through mostly falls back to READ.
     */
    private enum Mode { READ, UNLOCK1, UNLOCK2, COMMAND_ID, PROGRAM, ERASE_SETUP, ERASE_UNLOCK1, ERASE_UNLOCK2 }

    /**
     * The unchanged image, used for header reads and for rebuilding rom in loadState.
     */
    private final byte[] original;
    /**
     * The working image that reads, programs and erases act on. It is exactly as long as the file,
     * so addresses past the file read 0xFF.
     */
    private final byte[] rom;
    private final long crc32;
    /**
     * One flag per erase block of each chip; a chip with no file bytes gets an empty array.
     */
    private final boolean[][] dirtyBlocks = new boolean[2][];
    private Mode mode = Mode.READ;
    /**
     * Kept apart from mode, so ID reads continue while a new command sequence is entered; only
     * 0xF0 or reset ends ID mode.
     */
    private boolean idMode;

    public Cartridge(byte[] data) {
        original = data.clone();
        rom = data.clone();
        CRC32 crc = new CRC32();
        crc.update(original);
        crc32 = crc.getValue();
        for (int chip = 0; chip < 2; chip++) {
            dirtyBlocks[chip] = new boolean[blockCount(chip)];
        }
    }

    public void reset() {
        mode = Mode.READ;
        idMode = false;
    }

    public int getRomLength() {
        return original.length;
    }

    public long getRomCrc32() {
        return crc32;
    }

    public String getTitle() {
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < NgpConstants.HEADER_TITLE_LENGTH; i++) {
            int c = headerByte(NgpConstants.HEADER_TITLE_OFFSET + i);
            // Bytes outside printable ASCII become spaces before the trim.
            title.append(c >= 0x20 && c < 0x7F ? (char) c : ' ');
        }
        return title.toString().trim();
    }

    public int getEntryPoint() {
        int offset = NgpConstants.HEADER_ENTRY_OFFSET;
        // A little-endian 32-bit value, cut down to the 24-bit address space.
        return (headerByte(offset) | headerByte(offset + 1) << 8 | headerByte(offset + 2) << 16
                | headerByte(offset + 3) << 24) & 0xFFFFFF;
    }

    public int getCatalog() {
        int offset = NgpConstants.HEADER_CATALOG_OFFSET;
        return headerByte(offset) | headerByte(offset + 1) << 8;
    }

    public int getSubCatalog() {
        return headerByte(NgpConstants.HEADER_SUB_CATALOG_OFFSET);
    }

    /** 0x10 in the mode byte marks a colour game. */
    public int getModeByte() {
        return headerByte(NgpConstants.HEADER_MODE_OFFSET);
    }

    public boolean hasValidLicenseHeader() {
        for (String license : LICENSES) {
            byte[] text = license.getBytes(StandardCharsets.US_ASCII);
            // Each string must match byte for byte at HEADER_LICENSE_OFFSET; either one is
            // accepted.
            boolean match = original.length >= text.length;
            for (int i = 0; match && i < text.length; i++) {
                match = original[NgpConstants.HEADER_LICENSE_OFFSET + i] == text[i];
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /** Reads a CPU address in either chip window. */
    public int read8(int address) {
        int chip = chipOf(address);
        // Example: 0x805555 falls in chip 1 at offset 0x5555, when chip 1 exists.
        int offset = address & (CHIP_SIZE - 1);
        if (chip < 0) {
            return 0xFF;
        }
        // In ID mode every address repeats a four-byte pattern: manufacturer, device, 0x00, 0x80.
        if (idMode) {
            switch (offset & 3) {
                case 0: return MANUFACTURER_ID;
                case 1: return deviceId(chip);
                case 2: return 0x00;
                default: return 0x80;
            }
        }
        int index = chip * CHIP_SIZE + offset;
        return index < rom.length ? rom[index] & 0xFF : 0xFF;
    }

    /** A write into either chip window drives the command state machine. */
    public void write8(int address, int value) {
        int chip = chipOf(address);
        if (chip < 0) {
            return;
        }
        int offset = address & (CHIP_SIZE - 1);
        // Unlock addresses are compared within 32 KiB, so 0x5555 also matches at 0xD555 and at
        // other aliases in the chip.
        int command = offset & 0x7FFF;
        value &= 0xFF;
        // 0xF0 aborts any sequence and leaves ID mode, except as the data of a byte program, where
        // it is programmed like any other value.
        if (value == 0xF0 && mode != Mode.PROGRAM) {
            reset();
            return;
        }
        switch (mode) {
            case READ:
            case COMMAND_ID:
                // Other writes leave the mode unchanged, so stray writes do not end COMMAND_ID.
                mode = command == 0x5555 && value == 0xAA ? Mode.UNLOCK1 : mode;
                break;
            case UNLOCK1:
                mode = command == 0x2AAA && value == 0x55 ? Mode.UNLOCK2 : Mode.READ;
                break;
            case UNLOCK2:
                // An unknown command, or a command not written at 0x5555, returns to READ.
                mode = Mode.READ;
                if (command == 0x5555) {
                    if (value == 0x90) {
                        idMode = true;
                        mode = Mode.COMMAND_ID;
                    } else if (value == 0xA0) {
                        mode = Mode.PROGRAM;
                    } else if (value == 0x80) {
                        mode = Mode.ERASE_SETUP;
                    }
                }
                break;
            case PROGRAM:
                program(chip, offset, value);
                mode = Mode.READ;
                break;
            case ERASE_SETUP:
                mode = command == 0x5555 && value == 0xAA ? Mode.ERASE_UNLOCK1 : Mode.READ;
                break;
            case ERASE_UNLOCK1:
                mode = command == 0x2AAA && value == 0x55 ? Mode.ERASE_UNLOCK2 : Mode.READ;
                break;
            case ERASE_UNLOCK2:
                mode = Mode.READ;
                // 0x30 erases whichever block holds the written address; a chip erase must be
                // written at 0x5555.
                if (value == 0x30) {
                    eraseBlock(chip, blockIndex(chip, offset));
                } else if (value == 0x10 && command == 0x5555) {
                    eraseChip(chip);
                }
                break;
            default:
                mode = Mode.READ;
        }
    }

    /** Flash programming can only clear bits. */
    public void program(int chip, int offset, int value) {
        int index = chip * CHIP_SIZE + offset;
        // Offsets outside the chip or past the end of the file are dropped.
        if (offset < 0 || offset >= CHIP_SIZE || index >= rom.length) {
            return;
        }
        // Because of the AND, programming can only turn 1s into 0s: 0xFF programmed with 0x5A
        // gives 0x5A, and programming 0xA5 after that gives 0x00.
        rom[index] &= (byte) value;
        dirtyBlocks[chip][blockIndex(chip, offset)] = true;
    }

    /** Writes a byte as the BIOS does after erasing its block. */
    public void writeDirect(int chip, int offset, int value) {
        int index = chip * CHIP_SIZE + offset;
        if (offset < 0 || offset >= CHIP_SIZE || index >= rom.length) {
            return;
        }
        // Unlike program, this overwrites the byte outright, so it can set bits as well as clear
        // them.
        rom[index] = (byte) value;
        dirtyBlocks[chip][blockIndex(chip, offset)] = true;
    }

    public void eraseBlock(int chip, int block) {
        if (block < 0 || block >= dirtyBlocks[chip].length) {
            return;
        }
        // The erase is clipped to the end of the file, but the block is marked dirty even if none
        // of its bytes exist.
        int start = chip * CHIP_SIZE + blockStart(chip, block);
        int end = Math.min(rom.length, start + blockSize(chip, block));
        for (int i = start; i < end; i++) {
            rom[i] = (byte) 0xFF;
        }
        dirtyBlocks[chip][block] = true;
    }

    public void eraseChip(int chip) {
        for (int block = 0; block < dirtyBlocks[chip].length; block++) {
            eraseBlock(chip, block);
        }
    }

    public int chipSize(int chip) {
        // The file bytes that fall in this chip. A 3 MiB image gives 2 MiB to chip 0 and 1 MiB to
        // chip 1; a 1 MiB image gives 0 to chip 1.
        return Math.max(0, Math.min(CHIP_SIZE, original.length - chip * CHIP_SIZE));
    }

    /** 64 KiB blocks, the chip's last 64 KiB split into 32, 8, 8 and 16 KiB blocks. */
    public int blockCount(int chip) {
        int size = chipSize(chip);
        if (size == 0) {
            return 0;
        }
        // Example: a 2 MiB chip has 32 units of 64 KiB, so it has 31 full blocks plus the four
        // parts of the last unit, 35 in all. Even a 16-byte chip has four blocks.
        int full = (size + 0xFFFF) >>> 16;
        return full - 1 + 4;
    }

    public int blockIndex(int chip, int offset) {
        // Offsets below the last 64 KiB map to one block per 64 KiB. Inside it, for example,
        // 0x1FA000 in a 2 MiB chip lies 0xA000 past 0x1F0000, which falls in part 2, so it is
        // block 33.
        int lastBase = (blockCount(chip) - 4) << 16;
        if (offset < lastBase) {
            return offset >>> 16;
        }
        int inLast = offset - lastBase;
        int sub = inLast < 0x8000 ? 0 : inLast < 0xA000 ? 1 : inLast < 0xC000 ? 2 : 3;
        return Math.min(blockCount(chip) - 4 + sub, blockCount(chip) - 1);
    }

    public int blockStart(int chip, int block) {
        // The inverse of blockIndex: block 33 of a 2 MiB chip starts at 0x1F0000 + 0xA000 =
        // 0x1FA000.
        int lastBase = (blockCount(chip) - 4) << 16;
        if (block < blockCount(chip) - 4) {
            return block << 16;
        }
        int[] starts = {0, 0x8000, 0xA000, 0xC000};
        return lastBase + starts[block - (blockCount(chip) - 4)];
    }

    public int blockSize(int chip, int block) {
        if (block < blockCount(chip) - 4) {
            return 0x10000;
        }
        // The parts of the last 64 KiB in order; together they fill 0x10000 bytes.
        int[] sizes = {0x8000, 0x2000, 0x2000, 0x4000};
        return sizes[block - (blockCount(chip) - 4)];
    }

    /** The changed blocks as (chip, offset, length, bytes) records; empty when nothing changed. */
    public byte[] saveRam() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = 0;
            for (boolean[] chip : dirtyBlocks) {
                for (boolean dirty : chip) {
                    count += dirty ? 1 : 0;
                }
            }
            for (int chip = 0; chip < 2; chip++) {
                for (int block = 0; block < dirtyBlocks[chip].length; block++) {
                    // Dirty blocks that start at or past the chip's last file byte have nothing to
                    // save, so they are left out of the count, just as they are left out of the
                    // records below. For a chip of 0x8000 bytes, these are blocks 1-3.
                    if (dirtyBlocks[chip][block] && blockStart(chip, block) >= chipSize(chip)) {
                        count--;
                    }
                }
            }
            if (count == 0) {
                return new byte[0];
            }
            // Format: magic, record count, then for each record a chip byte, start, length and the
            // bytes themselves.
            out.writeInt(SAVE_MAGIC);
            out.writeInt(count);
            for (int chip = 0; chip < 2; chip++) {
                for (int block = 0; block < dirtyBlocks[chip].length; block++) {
                    int start = blockStart(chip, block);
                    // When a chip's size is not on a block boundary, its last block is cut short:
                    // with 0x9000 bytes, block 1 starts at 0x8000 and saves 0x1000 bytes.
                    int length = Math.min(blockSize(chip, block), chipSize(chip) - start);
                    if (!dirtyBlocks[chip][block] || length <= 0) {
                        continue;
                    }
                    out.writeByte(chip);
                    out.writeInt(start);
                    out.writeInt(length);
                    out.write(rom, chip * CHIP_SIZE + start, length);
                }
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Applies saved blocks over the ROM; data in another format is ignored. */
    public void loadRam(byte[] data) {
        // Eight bytes is the minimum, for the magic and the count.
        if (data == null || data.length < 8) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != SAVE_MAGIC) {
                return;
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // readByte is signed, so a chip byte of 0x80 or more reads as negative and fails
                // the check.
                int chip = in.readByte();
                int start = in.readInt();
                int length = in.readInt();
                // A record that does not fit its chip ends the load; records already applied stay
                // in place.
                if (chip < 0 || chip > 1 || start < 0 || length < 0 || start + length > chipSize(chip)) {
                    return;
                }
                byte[] block = new byte[length];
                in.readFully(block);
                System.arraycopy(block, 0, rom, chip * CHIP_SIZE + start, length);
                // The block holding the start is marked dirty so the loaded data is saved again; a
                // record spanning several blocks marks only its first.
                dirtyBlocks[chip][blockIndex(chip, start)] = true;
            }
        } catch (IOException ignored) {
            // A truncated file keeps the blocks read so far.
        }
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(mode.ordinal());
            out.writeBoolean(idMode);
            // The flash contents are stored as the same change records as battery saves, not as
            // the full ROM.
            byte[] ram = saveRam();
            out.writeInt(ram.length);
            out.write(ram);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            mode = Mode.values()[in.readByte()];
            idMode = in.readBoolean();
            byte[] ram = new byte[in.readInt()];
            in.readFully(ram);
            // The image is rebuilt from the original and the dirty flags are cleared first. Blocks
            // changed after the state was saved therefore go back to their original bytes before
            // the saved records are applied.
            System.arraycopy(original, 0, rom, 0, original.length);
            for (boolean[] chip : dirtyBlocks) {
                java.util.Arrays.fill(chip, false);
            }
            loadRam(ram);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado de cartucho Neo Geo Pocket incompatible", exception);
        }
    }

    private int chipOf(int address) {
        address &= 0xFFFFFF;
        // Chip 0's window always answers, even past the end of a small file; chip 1 maps only when
        // the file runs past 2 MiB.
        if (address >= NgpConstants.CARTRIDGE_BASE && address < NgpConstants.CARTRIDGE_BASE + CHIP_SIZE) {
            return 0;
        }
        if (address >= CHIP1_BASE && address < CHIP1_BASE + CHIP_SIZE && chipSize(1) > 0) {
            return 1;
        }
        return -1;
    }

    private int deviceId(int chip) {
        int size = chipSize(chip);
        // The ID depends on chip size: up to 512 KiB gives 0xAB, up to 1 MiB gives 0x2C, and
        // anything larger gives 0x2F.
        return size <= 0x80000 ? 0xAB : size <= 0x100000 ? 0x2C : 0x2F;
    }

    private int headerByte(int offset) {
        // Header fields past the end of a short file read as 0.
        return offset < original.length ? original[offset] & 0xFF : 0;
    }
}
