/*
 * Builds one console from a Z80, a VDP, a PSG and a Sega mapper, and links them through the inner
 * Bus. CPU memory accesses go to the mapper. Port accesses first go to the subclass's system-port
 * hook, then to the Master System decoding on port bits 7, 6 and 0. After each CPU step, Bus.tick
 * advances the VDP and the PSG by that step's T-states and copies the VDP interrupt output onto
 * the CPU's IRQ line. Save states put a header that ties the state to machine and ROM in front of
 * each chip's own state block.
 */
package core.mastersystem;

import core.mastersystem.audio.Psg;
import core.mastersystem.common.SmsMachine;
import core.mastersystem.common.SmsRegion;
import core.mastersystem.cpu.Z80;
import core.mastersystem.cpu.Z80Bus;
import core.mastersystem.input.SmsButton;
import core.mastersystem.memory.SegaMapper;
import core.mastersystem.timing.MasterSystemClock;
import core.mastersystem.vdp.Vdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * What the Master System and the Game Gear share: the Z80, the VDP, the PSG, the Sega mapper and
 * the I/O ports with two pads. The machines differ in picture window, palette, the pause/start
 * button and the Game Gear's ports 0x00-0x06.
 */
public abstract class SmsConsole {
    /**
     * loadState checks these two fields first, and a mismatch in either rejects the state before
     * anything else is read.
     */
    private static final int STATE_MAGIC = 0x534D5331; // "SMS1"
    private static final int STATE_VERSION = 1;
    /** Pad bits as ports 0xDC/0xDD number them for pad 1: up, down, left, right, TL, TR. */
    private static final int[] PAD_BITS = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0};

    private final SmsMachine machine;
    private final Vdp vdp;
    private final Psg psg;
    private final SegaMapper mapper = new SegaMapper();
    private final Z80 cpu;
    private final MasterSystemClock clock;
    /**
     * NTSC until applyRegion is called; the constructor reads it to clock the PSG. reset and
     * loadRom leave it unchanged.
     */
    private SmsRegion region = SmsRegion.NTSC;
    /**
     * Indexed by pad port 1 and 2, so slot 0 stays unused. A set bit means pressed, which is the
     * inverse of what the ports return.
     */
    private final int[] pads = new int[3];
    /**
     * Kept apart from pads because START has no pad bit: its PAD_BITS entry is 0.
     */
    private boolean startPressed;
    /**
     * Last value written to the ports decoding as 0x01 (odd ports 0x01-0x3F). Bits 1 and 3 make TH
     * A and TH B inputs when set; bits 5 and 7 are the levels driven when they are outputs.
     */
    private int ioControl = 0xFF;
    /**
     * Last value written to the even ports 0x00-0x3E; it is kept and carried in save states.
     */
    private int memoryControl;
    /**
     * Length and CRC32 of the loaded ROM identify it; loadState refuses a state whose values
     * differ.
     */
    private int romLength;
    private long romCrc;

    /**
     * The PSG is built from the region field's default clock. The CPU gets a Bus that reaches back
     * into this console's fields. The clock comes last because it needs both the CPU and the VDP.
     */
    protected SmsConsole(SmsMachine machine) {
        this.machine = machine;
        this.vdp = new Vdp(machine);
        this.psg = new Psg(region.cpuClockHz());
        this.cpu = new Z80(new Bus());
        this.clock = new MasterSystemClock(cpu, vdp);
    }

    /**
     * The mapper takes the ROM before the checksum is computed. The reset at the end starts the
     * new ROM from PC 0 with fresh chip state.
     */
    public void loadRom(byte[] rom) {
        mapper.load(rom);
        CRC32 crc = new CRC32();
        crc.update(rom);
        romCrc = crc.getValue();
        romLength = rom.length;
        reset();
    }

    /**
     * Pads, the START flag and the region survive a reset; only the chips and the two I/O
     * registers return to power-on values.
     */
    public void reset() {
        mapper.reset();
        vdp.reset();
        psg.reset();
        cpu.reset();
        ioControl = 0xFF;
        memoryControl = 0;
    }

    void applyRegion(SmsRegion region) {
        this.region = region;
        vdp.setRegion(region);
        // The PSG paces its samples against this clock, so changing region keeps output at 44.1
        // kHz.
        psg.setClockHz(region.cpuClockHz());
    }

    /** Runs until the VDP finishes a picture; returns the CPU cycles spent. */
    public int runFrame() {
        return clock.runFrame();
    }

    public void copyFrameBufferTo(int[] destination) {
        vdp.copyFrameBufferTo(destination);
    }

    /**
     * START acts only on its press edge: a press while already held does not call
     * startButtonPressed again. Other buttons go to pads[2] for port 2 and to pads[1] for any
     * other number. PAD_BITS is indexed by ordinal, so its order must follow SmsButton's
     * declaration order. For example, RIGHT on port 2 sets 0x08 in pads[2].
     */
    void setPadButton(int port, SmsButton button, boolean pressed) {
        if (button == SmsButton.START) {
            if (pressed && !startPressed) {
                startButtonPressed(cpu);
            }
            startPressed = pressed;
            return;
        }
        int index = port == 2 ? 2 : 1;
        int bit = PAD_BITS[button.ordinal()];
        pads[index] = pressed ? pads[index] | bit : pads[index] & ~bit;
    }

    /** What pressing START does on this machine, on its press edge. */
    abstract void startButtonPressed(Z80 cpu);

    boolean isStartPressed() {
        return startPressed;
    }

    /**
     * startButtonPressed is not called here, so the next START press counts as a new edge.
     */
    public void releaseAllButtons() {
        pads[1] = pads[2] = 0;
        startPressed = false;
    }

    public byte[] saveRam() {
        return mapper.saveRam();
    }

    public void loadRam(byte[] ram) {
        mapper.loadRam(ram);
    }

    public void setAudioEnabled(boolean enabled) {
        psg.setEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return Psg.SAMPLE_RATE_HZ;
    }

    public int audioChannelCount() {
        return Psg.CHANNELS;
    }

    public byte[] drainAudioPcm16() {
        return psg.drainPcm16();
    }

    /**
     * Layout: magic, version, machine and region names, ROM length and CRC32, the I/O registers,
     * then length-prefixed CPU, VDP, PSG and mapper blocks.
     */
    public byte[] saveState() {
        // The write order here is exactly the order loadState reads back. writeByte keeps the low
        // 8 bits of each I/O register.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(machine.name());
            out.writeUTF(region.name());
            out.writeInt(romLength);
            out.writeLong(romCrc);
            out.writeByte(ioControl);
            out.writeByte(memoryControl);
            writeBlock(out, cpu.saveState());
            writeBlock(out, vdp.saveState());
            writeBlock(out, psg.saveState());
            writeBlock(out, mapper.saveState());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo guardar estado " + machine, exception);
        }
    }

    /** Refuses states of another machine or ROM before anything is replaced. */
    public void loadState(byte[] state) {
        // The header and all four blocks are read into locals before any field is touched, so a
        // truncated or foreign state fails without changing the console. SmsMachine.valueOf and
        // SmsRegion.valueOf throw IllegalArgumentException for an unknown name.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Estado " + machine + " incompatible");
            }
            SmsMachine stateMachine = SmsMachine.valueOf(in.readUTF());
            SmsRegion stateRegion = SmsRegion.valueOf(in.readUTF());
            // With || short-circuiting, a machine mismatch throws before the ROM length and CRC
            // are read.
            if (stateMachine != machine || in.readInt() != romLength || in.readLong() != romCrc) {
                throw new IllegalArgumentException("Estado " + machine + " de otra ROM");
            }
            int savedIoControl = in.readUnsignedByte();
            int savedMemoryControl = in.readUnsignedByte();
            byte[] cpuState = readBlock(in);
            byte[] vdpState = readBlock(in);
            byte[] psgState = readBlock(in);
            byte[] mapperState = readBlock(in);
            // The region comes from the state, so loading a PAL state switches the VDP and the PSG
            // to PAL timing.
            applyRegion(stateRegion);
            ioControl = savedIoControl;
            memoryControl = savedMemoryControl;
            cpu.loadState(cpuState);
            vdp.loadState(vdpState);
            psg.loadState(psgState);
            mapper.loadState(mapperState);
        } catch (IOException exception) {
            throw new IllegalArgumentException("No se pudo cargar estado " + machine, exception);
        }
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    /**
     * ByteArrayInputStream reports the bytes left as available(), so a negative or oversized
     * length is rejected before any allocation. For example, 0x7FFFFFFF with 100 bytes left throws
     * at once instead of allocating 2 GB.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bloque de estado truncado");
        }
        byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    /** Game Gear ports 0x00-0x06; returns -1 where the Master System map applies. */
    int readSystemPort(int port) {
        // Port values are 0-255, so -1 can never be confused with a real value.
        return -1;
    }

    boolean writeSystemPort(int port, int value) {
        // Returning true claims the write, and writePort then skips its own decoding.
        return false;
    }

    void writeStereo(int value) {
        psg.writeStereo(value);
    }

    /**
     * A non-negative answer from the system hook wins. Otherwise only bits 7, 6 and 0 of the port
     * select the device. For example, 0xBE & 0xC1 = 0x80 is VDP data, 0x7E gives 0x40 (V counter)
     * and 0xDC gives 0xC0 (pads).
     */
    private int readPort(int port) {
        int system = readSystemPort(port);
        if (system >= 0) {
            return system;
        }
        switch (port & 0xC1) {
            case 0x40:
                return vdp.readVCounter();
            case 0x41:
                return vdp.readHCounter();
            case 0x80:
                return vdp.readData();
            case 0x81:
                return vdp.readControl();
            case 0xC0:
                // Pad 1 fills bits 0-5 and pad 2 up/down fill bits 6-7, all inverted. For example,
                // pad 1 left with pad 2 down gives 0x04 | 0x80 = 0x84, which reads back as 0x7B.
                return ~(pads[1] | ((pads[2] & 0x03) << 6)) & 0xFF;
            case 0xC1: {
                // TH lines read back what port 0x3F drives when set as outputs (an export console).
                int thA = (ioControl & 0x02) != 0 ? 1 : (ioControl >>> 5) & 1;
                int thB = (ioControl & 0x08) != 0 ? 1 : (ioControl >>> 7) & 1;
                // Pad 2 left/right/TL/TR are shifted down to bits 0-3 and inverted, and bits 4-5
                // read as 1. With ioControl at its reset value 0xFF and nothing pressed, the read
                // is 0x0F | 0x30 | 0x40 | 0x80 = 0xFF.
                return (~(pads[2] >>> 2) & 0x0F) | 0x30 | (thA << 6) | (thB << 7);
            }
            default:
                // Reached for ports 0x00-0x3F, whose decoded value is 0x00 or 0x01.
                return 0xFF;
        }
    }

    private void writePort(int port, int value) {
        // On the Game Gear, ports 0x00-0x06 are claimed here even when only 0x06 does something,
        // so the other writes are dropped.
        if (writeSystemPort(port, value)) {
            return;
        }
        switch (port & 0xC1) {
            case 0x00:
                // Even ports 0x00-0x3E go to memoryControl and odd ports 0x01-0x3F to ioControl.
                // Both even and odd ports 0x40-0x7F go to the PSG. Ports 0xC0-0xFF fall to default
                // and are ignored.
                memoryControl = value;
                break;
            case 0x01:
                ioControl = value;
                break;
            case 0x40:
            case 0x41:
                psg.write(value);
                break;
            case 0x80:
                vdp.writeData(value);
                break;
            case 0x81:
                vdp.writeControl(value);
                break;
            default:
                break;
        }
    }

    private final class Bus implements Z80Bus {
        @Override
        public int read(int address) {
            return mapper.read(address);
        }

        @Override
        public void write(int address, int value) {
            mapper.write(address, value);
        }

        @Override
        public int in(int port) {
            // The Z80 puts A or B in the upper byte of the port address, so only the low byte
            // selects a port here.
            return readPort(port & 0xFF);
        }

        @Override
        public void out(int port, int value) {
            writePort(port & 0xFF, value & 0xFF);
        }

        /**
         * The VDP and PSG run first and the IRQ level is sampled afterwards. An interrupt the VDP
         * raises during this instruction is therefore seen by the CPU at its next step.
         */
        @Override
        public void tick(int cycles) {
            vdp.tick(cycles);
            psg.tick(cycles);
            cpu.setIrqLine(vdp.isIrqAsserted());
        }
    }
}
