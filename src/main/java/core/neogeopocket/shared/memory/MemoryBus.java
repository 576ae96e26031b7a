/*
 * Routes every CPU access by its 24-bit address to the I/O registers, work RAM, the sound unit's
 * shared RAM, video, the BIOS image or the cartridge, and builds 16- and 32-bit accesses
 * little-endian out of byte accesses. The four micro-DMA channels live here as plain arrays set
 * through the control-register methods. runDmaForVector moves data through the same read8/write8
 * path and raises end-of-transfer interrupts on the attached CPU, using vectors read from work
 * RAM. Interrupts are only delivered once attachCpu has been called. Save and load serialize the
 * registers, RAM and DMA state in one fixed order.
 */
package core.neogeopocket.shared.memory;

import core.neogeopocket.shared.HardwareMode;
import core.neogeopocket.shared.NgpBios;
import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.input.Joypad;
import core.neogeopocket.shared.video.VideoUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The 24-bit memory map: internal I/O and timer registers 0x00-0xFF, work RAM 0x4000-0x6FFF, the
 * sound RAM 0x7000-0x7FFF, video 0x8000-0xBFFF, the cartridge's flash chips at 0x200000 and
 * 0x800000 and the BIOS at 0xFF0000. It also holds the micro-DMA channels the CPU sets with LDC.
 */
public final class MemoryBus {
    private static final int WORK_RAM_BASE = 0x4000;
    private static final int WORK_RAM_SIZE = 0x3000;
    /**
     * Reads here return the live joypad latch instead of RAM; writes still land in workRam but are
     * hidden from reads.
     */
    private static final int JOYPAD_SHADOW = 0x6F82;
    /**
     * Base of the 32-bit user vector table: slot n is read with read32 at USER_VECTORS + n * 4.
     */
    private static final int USER_VECTORS = 0x6FB8;

    private final VideoUnit video;
    private final SoundUnit sound;
    private final Joypad joypad;
    private final byte[] io = new byte[0x100];
    private final byte[] workRam = new byte[WORK_RAM_SIZE];
    private final int[] dmaSource = new int[4];
    private final int[] dmaDestination = new int[4];
    private final int[] dmaCount = new int[4];
    private final int[] dmaMode = new int[4];
    /**
     * Only stored, read back through LDC code 0x3C, and saved; nothing else here uses it.
     */
    private int interruptNest;
    private Cartridge cartridge;
    private Tlcs900h cpu;
    private HardwareMode hardwareMode = HardwareMode.MONOCHROME;

    public MemoryBus(VideoUnit video, SoundUnit sound, Joypad joypad) {
        this.video = video;
        this.sound = sound;
        this.joypad = joypad;
    }

    /** The CPU attaches itself so DMA ends and the Z80 can interrupt it. */
    public void attachCpu(Tlcs900h processor) {
        cpu = processor;
    }

    public void insertCartridge(Cartridge inserted) {
        cartridge = inserted;
    }

    public Cartridge getCartridge() {
        return cartridge;
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    /**
     * Clears this bus's own state but keeps the attached cartridge and CPU; the video, sound and
     * joypad units are not reset here.
     */
    public void reset(HardwareMode mode) {
        hardwareMode = mode;
        java.util.Arrays.fill(io, (byte) 0);
        java.util.Arrays.fill(workRam, (byte) 0);
        java.util.Arrays.fill(dmaSource, 0);
        java.util.Arrays.fill(dmaDestination, 0);
        java.util.Arrays.fill(dmaCount, 0);
        java.util.Arrays.fill(dmaMode, 0);
        interruptNest = 0;
    }

    public int read8(int address) {
        // Wraps to 24 bits, so 0x1004000 reads work RAM at 0x4000; addresses matching no range
        // below, such as 0x100-0x3FFF, read 0.
        address &= 0xFFFFFF;
        if (address < 0x100) {
            return readIo(address);
        }
        if (address >= WORK_RAM_BASE && address < WORK_RAM_BASE + WORK_RAM_SIZE) {
            return address == JOYPAD_SHADOW ? joypad.read() : workRam[address - WORK_RAM_BASE] & 0xFF;
        }
        if (address >= SoundUnit.SHARED_RAM_BASE && address < SoundUnit.SHARED_RAM_BASE + SoundUnit.SHARED_RAM_SIZE) {
            return sound.readSharedRam(address - SoundUnit.SHARED_RAM_BASE);
        }
        if (address >= VideoUnit.BASE && address < VideoUnit.BASE + VideoUnit.SIZE) {
            return video.read8(address);
        }
        if (address >= NgpBios.BIOS_BASE) {
            int value = NgpBios.read8(address);
            // A negative result from the BIOS image reads as 0.
            return value < 0 ? 0 : value;
        }
        // The cartridge sees the full bus address, not an offset, across 0x200000-0x9FFFFF.
        if (cartridge != null && address >= 0x200000 && address < 0xA00000) {
            return cartridge.read8(address);
        }
        return 0;
    }

    public int read16(int address) {
        // Little-endian: bytes 0x34 at address and 0x12 at address+1 give 0x1234; an access at
        // 0xFFFFFF wraps its high byte to address 0.
        return read8(address) | read8(address + 1) << 8;
    }

    public int read32(int address) {
        return read16(address) | read16(address + 2) << 16;
    }

    public void write8(int address, int value) {
        address &= 0xFFFFFF;
        // Masking lets write16 and write32 pass shifted values whole, since only the low byte is
        // kept.
        value &= 0xFF;
        if (address < 0x100) {
            writeIo(address, value);
        } else if (address >= WORK_RAM_BASE && address < WORK_RAM_BASE + WORK_RAM_SIZE) {
            workRam[address - WORK_RAM_BASE] = (byte) value;
        } else if (address >= SoundUnit.SHARED_RAM_BASE && address < SoundUnit.SHARED_RAM_BASE + SoundUnit.SHARED_RAM_SIZE) {
            sound.writeSharedRam(address - SoundUnit.SHARED_RAM_BASE, value);
        } else if (address >= VideoUnit.BASE && address < VideoUnit.BASE + VideoUnit.SIZE) {
            video.write8(address, value);
        } else if (cartridge != null && address >= 0x200000 && address < 0xA00000) {
            cartridge.write8(address, value);
        }
    }

    public void write16(int address, int value) {
        write8(address, value);
        write8(address + 1, value >>> 8);
    }

    public void write32(int address, int value) {
        write16(address, value);
        write16(address + 2, value >>> 16);
    }

    private int readIo(int address) {
        // Reads of 0xA0-0xBC go to the sound unit, except 0xB0, the joypad, and 0xB1, which comes
        // from the io array.
        if (address >= 0xA0 && address <= 0xBC && address != 0xB0 && address != 0xB1) {
            return sound.readRegister(address);
        }
        if (address == 0xB0) {
            return joypad.read();
        }
        if (address >= 0x91 && address <= 0x97) {
            return readClock(address);
        }
        return io[address] & 0xFF;
    }

    private void writeIo(int address, int value) {
        // Every write is kept in io; the sound unit also gets 0xB0 and 0xB1, which its reads
        // exclude.
        io[address] = (byte) value;
        if (address >= 0xA0 && address <= 0xBC) {
            sound.writeRegister(address, value);
        }
    }

    /** The real-time clock in BCD: year, month, day, hour, minute, second, then weekday. */
    private int readClock(int address) {
        // The host clock is sampled on every read, so the seven registers can straddle a second
        // change. Calendar months count from 0, hence the +1.
        Calendar now = Calendar.getInstance();
        int value;
        switch (address) {
            case 0x91: value = now.get(Calendar.YEAR) % 100; break;
            case 0x92: value = now.get(Calendar.MONTH) + 1; break;
            case 0x93: value = now.get(Calendar.DAY_OF_MONTH); break;
            case 0x94: value = now.get(Calendar.HOUR_OF_DAY); break;
            case 0x95: value = now.get(Calendar.MINUTE); break;
            case 0x96: value = now.get(Calendar.SECOND); break;
            // Register 0x97 packs year % 4 in the high nibble and the weekday in the low nibble,
            // Sunday being 0 because Calendar.SUNDAY is 1.
            default: return (now.get(Calendar.YEAR) % 4) << 4 | (now.get(Calendar.DAY_OF_WEEK) - 1);
        }
        // Binary to BCD: minute 37 gives 3 << 4 | 7 = 0x37.
        return (value / 10) << 4 | value % 10;
    }

    /** LDC control registers: DMAS0-3 0x00-0x0C, DMAD0-3 0x10-0x1C, DMAC0-3 0x20-0x2C, DMAM0-3 0x22-0x2E, INTNEST 0x3C. */
    public int getControlRegister(int code) {
        // Bits 2-3 select the channel and the high nibble the group: code 0x26 gives channel 1 in
        // group 0x20, and bit 1 set picks the mode rather than the count.
        int channel = (code >>> 2) & 3;
        switch (code & 0xF0) {
            case 0x00: return dmaSource[channel];
            case 0x10: return dmaDestination[channel];
            case 0x20: return (code & 2) != 0 ? dmaMode[channel] : dmaCount[channel];
            default: return code == 0x3C ? interruptNest : 0;
        }
    }

    public void setControlRegister(int code, int value) {
        int channel = (code >>> 2) & 3;
        switch (code & 0xF0) {
            // Addresses keep 24 bits, counts 16 bits and modes 8 bits.
            case 0x00: dmaSource[channel] = value & 0xFFFFFF; break;
            case 0x10: dmaDestination[channel] = value & 0xFFFFFF; break;
            case 0x20:
                if ((code & 2) != 0) {
                    dmaMode[channel] = value & 0xFF;
                } else {
                    dmaCount[channel] = value & 0xFFFF;
                }
                break;
            default:
                if (code == 0x3C) {
                    interruptNest = value & 0xFFFF;
                }
        }
    }

    /**
     * Each channel whose start vector (0x7C-0x7F) equals vector moves one unit; when its count
     * runs out the vector clears and the channel's end-of-transfer interrupt is raised.
     */
    public void runDmaForVector(int vector) {
        if (vector == 0) {
            return;
        }
        for (int channel = 0; channel < 4; channel++) {
            if ((io[0x7C + channel] & 0xFF) != vector) {
                continue;
            }
            // The low two mode bits give the unit size: 0 is 1 byte, 1 is 2 bytes, 2 or 3 are 4
            // bytes.
            int size = 1 << Math.min(2, dmaMode[channel] & 3);
            int source = dmaSource[channel];
            int destination = dmaDestination[channel];
            int mode = (dmaMode[channel] >>> 2) & 7;
            // Mode 5 copies nothing and only counts the source up by one; modes 4, 6 and 7 copy
            // without moving either address.
            if (mode == 5) {
                dmaSource[channel] = (source + 1) & 0xFFFFFF;
            } else {
                copy(source, destination, size);
                switch (mode) {
                    case 0: dmaDestination[channel] = (destination + size) & 0xFFFFFF; break;
                    case 1: dmaDestination[channel] = (destination - size) & 0xFFFFFF; break;
                    case 2: dmaSource[channel] = (source + size) & 0xFFFFFF; break;
                    case 3: dmaSource[channel] = (source - size) & 0xFFFFFF; break;
                    default: break;
                }
            }
            // The count wraps at 16 bits, so a channel started with count 0 runs 65536 units
            // before it ends.
            dmaCount[channel] = (dmaCount[channel] - 1) & 0xFFFF;
            if (dmaCount[channel] == 0) {
                io[0x7C + channel] = 0;
                // Levels sit in nibbles of 0x79 (channels 0 and 1) and 0x7A (channels 2 and 3),
                // low nibble for even channels. Channel 1 uses the high nibble of 0x79 and its
                // vector at 0x6FB8 + 15 * 4 = 0x6FF4. Level 0 ends the transfer with no interrupt.
                int level = (io[0x79 + (channel >>> 1)] >>> ((channel & 1) * 4)) & 7;
                if (cpu != null && level > 0) {
                    cpu.requestInterrupt(level, read32(USER_VECTORS + (14 + channel) * 4));
                }
            }
        }
    }

    private void copy(int source, int destination, int size) {
        for (int i = 0; i < size; i++) {
            // Byte by byte through the bus, so DMA reaches devices, the joypad shadow and ignored
            // regions exactly as CPU accesses do.
            write8(destination + i, read8(source + i));
        }
    }

    /** Called by the CPU before each instruction: forwards the Z80's interrupt (INT5, vector 0x6FD0). */
    public void pollDeviceInterrupts() {
        // The sound unit's request is taken on every call, so it is consumed even when no CPU is
        // attached or the level is 0.
        if (sound.takeMainCpuInterrupt() && cpu != null) {
            // The level is the high nibble of 0x71, bits 4-6.
            int level = (io[0x71] >>> 4) & 7;
            if (level > 0) {
                cpu.requestInterrupt(level, read32(USER_VECTORS + 6 * 4));
            }
        }
    }

    public String debugSummary() {
        // The VBL and Z80 fields come from the video and sound units, not from io.
        return String.format("TRUN=%02X INTE=%02X/%02X VBL=%02X DMAV=%02X%02X%02X%02X Z80=%02X",
                io[0x20] & 0xFF, io[0x73] & 0xFF, io[0x74] & 0xFF, video.read8(0x8000),
                io[0x7C] & 0xFF, io[0x7D] & 0xFF, io[0x7E] & 0xFF, io[0x7F] & 0xFF,
                sound.readRegister(0xB9));
    }

    /**
     * Layout: 256 io bytes, 0x3000 RAM bytes, then 16 big-endian ints (source, destination, count,
     * mode for channels 0-3) and the nest value, 12612 bytes in all. The cartridge and hardware
     * mode are not included.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(io);
            out.write(workRam);
            for (int[] array : new int[][] {dmaSource, dmaDestination, dmaCount, dmaMode}) {
                for (int value : array) {
                    out.writeInt(value);
                }
            }
            out.writeInt(interruptNest);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Fields are read back in save order; a short array raises IllegalArgumentException after
     * earlier fields were overwritten, and trailing bytes are ignored.
     */
    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            in.readFully(io);
            in.readFully(workRam);
            for (int[] array : new int[][] {dmaSource, dmaDestination, dmaCount, dmaMode}) {
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readInt();
                }
            }
            interruptNest = in.readInt();
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado de memoria Neo Geo Pocket incompatible", exception);
        }
    }
}
