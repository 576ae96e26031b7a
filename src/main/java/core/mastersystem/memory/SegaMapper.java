package core.mastersystem.memory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The Z80 memory map with the Sega mapper: three 16 KB ROM slots (the first 1 KB always bank 0),
 * 32 KB of cartridge RAM that can replace slot 2, and 8 KB of system RAM at 0xC000 mirrored at
 * 0xE000. Writes to 0xFFFC-0xFFFF set the mapper registers and also land in system RAM.
 */
public final class SegaMapper {
    private static final int BANK_SIZE = 0x4000;

    private byte[] rom = new byte[BANK_SIZE];
    private int bankCount = 1;
    private final byte[] systemRam = new byte[0x2000];
    private final byte[] cartridgeRam = new byte[0x8000];
    /** 0xFFFC: bit 3 maps cartridge RAM at 0x8000, bit 2 picks its 16 KB half. */
    private int ramControl;
    private final int[] banks = new int[3];
    /** Set once the game has mapped its cartridge RAM (or a battery file was loaded). */
    private boolean cartridgeRamUsed;

    public SegaMapper() {
        Arrays.fill(rom, (byte) 0xFF);
        reset();
    }

    /** Takes a new cartridge; the image is padded with 0xFF to whole 16 KB banks. */
    public void load(byte[] image) {
        bankCount = Math.max(1, (image.length + BANK_SIZE - 1) / BANK_SIZE);
        rom = new byte[bankCount * BANK_SIZE];
        Arrays.fill(rom, (byte) 0xFF);
        System.arraycopy(image, 0, rom, 0, image.length);
        Arrays.fill(cartridgeRam, (byte) 0);
        cartridgeRamUsed = false;
        reset();
    }

    public void reset() {
        Arrays.fill(systemRam, (byte) 0);
        ramControl = 0;
        banks[0] = 0;
        banks[1] = 1;
        banks[2] = 2;
    }

    public int read(int address) {
        address &= 0xFFFF;
        if (address < 0x0400) {
            return rom[address] & 0xFF;
        }
        if (address < 0xC000) {
            int slot = address >>> 14;
            if (slot == 2 && (ramControl & 0x08) != 0) {
                return cartridgeRam[cartridgeRamOffset(address)] & 0xFF;
            }
            int bank = banks[slot] % bankCount;
            return rom[bank * BANK_SIZE + (address & 0x3FFF)] & 0xFF;
        }
        return systemRam[address & 0x1FFF] & 0xFF;
    }

    public void write(int address, int value) {
        address &= 0xFFFF;
        value &= 0xFF;
        if (address >= 0xC000) {
            systemRam[address & 0x1FFF] = (byte) value;
            if (address >= 0xFFFC) {
                if (address == 0xFFFC) ramControl = value;
                else banks[address - 0xFFFD] = value;
            }
        } else if (address >= 0x8000 && (ramControl & 0x08) != 0) {
            cartridgeRam[cartridgeRamOffset(address)] = (byte) value;
            cartridgeRamUsed = true;
        }
    }

    private int cartridgeRamOffset(int address) {
        return (((ramControl >>> 2) & 1) * BANK_SIZE) + (address & 0x3FFF);
    }

    /** The cartridge RAM, or an empty array when the game never used it. */
    public byte[] saveRam() {
        return cartridgeRamUsed ? cartridgeRam.clone() : new byte[0];
    }

    public void loadRam(byte[] ram) {
        if (ram == null || ram.length == 0) {
            return;
        }
        System.arraycopy(ram, 0, cartridgeRam, 0, Math.min(ram.length, cartridgeRam.length));
        cartridgeRamUsed = true;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(systemRam);
            out.write(cartridgeRam);
            out.writeByte(ramControl);
            for (int bank : banks) out.writeByte(bank);
            out.writeBoolean(cartridgeRamUsed);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            in.readFully(systemRam);
            in.readFully(cartridgeRam);
            ramControl = in.readUnsignedByte();
            for (int n = 0; n < banks.length; n++) banks[n] = in.readUnsignedByte();
            cartridgeRamUsed = in.readBoolean();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado de mapper incompatible", exception);
        }
    }
}
