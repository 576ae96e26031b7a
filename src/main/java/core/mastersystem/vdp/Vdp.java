package core.mastersystem.vdp;

import core.mastersystem.common.SmsMachine;
import core.mastersystem.common.SmsRegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The Sega VDP in mode 4: 16 KB of VRAM, CRAM (32 bytes, or 64 on the Game Gear), the control and
 * data ports, the V/H counters, the line counter and the frame and line interrupts. Time comes in
 * CPU cycles through tick(); every line lasts 228 of them and each visible line is drawn by
 * Mode4Renderer when it ends.
 */
public final class Vdp {
    public static final int CYCLES_PER_LINE = 228;
    public static final int ACTIVE_LINES = 192;
    private static final int STATUS_FRAME = 0x80;
    private static final int STATUS_OVERFLOW = 0x40;
    private static final int STATUS_COLLISION = 0x20;

    private final SmsMachine machine;
    private final byte[] vram = new byte[0x4000];
    private final byte[] cram = new byte[64];
    private final int[] registers = new int[16];
    private final int[] frameBuffer = new int[256 * ACTIVE_LINES];
    private final Mode4Renderer renderer;
    private SmsRegion region = SmsRegion.NTSC;

    private int address;
    private int code;
    private boolean secondControlByte;
    private int readBuffer;
    private int status;
    private boolean lineInterruptPending;
    private int lineCounter;
    private int line;
    private int lineCycles;
    private int verticalScroll;
    /** Game Gear CRAM is written in pairs: the even byte waits here for the odd one. */
    private int cramLatch;
    private boolean frameReady;

    public Vdp(SmsMachine machine) {
        this.machine = machine;
        this.renderer = new Mode4Renderer(vram, cram, registers, frameBuffer);
        reset();
    }

    public void reset() {
        Arrays.fill(vram, (byte) 0);
        Arrays.fill(cram, (byte) 0);
        Arrays.fill(registers, 0);
        Arrays.fill(frameBuffer, 0xFF000000);
        renderer.reset();
        address = 0;
        code = 0;
        secondControlByte = false;
        readBuffer = 0;
        status = 0;
        lineInterruptPending = false;
        lineCounter = 0xFF;
        line = 0;
        lineCycles = 0;
        verticalScroll = 0;
        cramLatch = 0;
        frameReady = false;
    }

    public void setRegion(SmsRegion region) {
        this.region = region;
        if (line >= region.linesPerFrame()) {
            line = 0;
        }
    }

    public int cpuCyclesPerFrame() {
        return CYCLES_PER_LINE * region.linesPerFrame();
    }

    /** True once per finished picture (the start of line 192); reading it clears it. */
    public boolean consumeFrameReady() {
        boolean ready = frameReady;
        frameReady = false;
        return ready;
    }

    /** The interrupt output: a pending frame or line interrupt whose enable bit is set. */
    public boolean isIrqAsserted() {
        return ((status & STATUS_FRAME) != 0 && (registers[1] & 0x20) != 0)
                || (lineInterruptPending && (registers[0] & 0x10) != 0);
    }

    public void tick(int cycles) {
        lineCycles += cycles;
        while (lineCycles >= CYCLES_PER_LINE) {
            lineCycles -= CYCLES_PER_LINE;
            endLine();
        }
    }

    private void endLine() {
        if (line < ACTIVE_LINES) {
            renderer.renderScanline(line, machine, (registers[1] & 0x40) != 0, verticalScroll);
        }
        // The line counter runs on lines 0-192 and is reloaded from register 10 below them.
        if (line <= ACTIVE_LINES) {
            lineCounter--;
            if (lineCounter < 0) {
                lineCounter = registers[10] & 0xFF;
                lineInterruptPending = true;
            }
        } else {
            lineCounter = registers[10] & 0xFF;
        }
        line++;
        if (line == ACTIVE_LINES) {
            status |= STATUS_FRAME;
            if ((registers[1] & 0x40) != 0) {
                Mode4Renderer.SpriteStatus sprites = renderer.evaluateSpriteStatus();
                if (sprites.overflow) status |= STATUS_OVERFLOW;
                if (sprites.collision) status |= STATUS_COLLISION;
            }
            frameReady = true;
        } else if (line >= region.linesPerFrame()) {
            line = 0;
            // Vertical scroll changes take effect from the next frame.
            verticalScroll = registers[9] & 0xFF;
        }
    }

    public void writeControl(int value) {
        value &= 0xFF;
        if (!secondControlByte) {
            address = (address & 0x3F00) | value;
            secondControlByte = true;
            return;
        }
        secondControlByte = false;
        code = value >>> 6;
        address = ((value & 0x3F) << 8) | (address & 0xFF);
        if (code == 0) {
            readBuffer = vram[address] & 0xFF;
            address = (address + 1) & 0x3FFF;
        } else if (code == 2) {
            registers[value & 0x0F] = address & 0xFF;
        }
    }

    /** Status: frame interrupt, sprite overflow and collision; reading clears them and the line interrupt. */
    public int readControl() {
        int value = status | 0x1F;
        status = 0;
        lineInterruptPending = false;
        secondControlByte = false;
        return value;
    }

    public void writeData(int value) {
        value &= 0xFF;
        secondControlByte = false;
        if (code == 3) {
            if (machine.usesGameGearPalette()) {
                if ((address & 1) == 0) {
                    cramLatch = value;
                } else {
                    cram[(address - 1) & 0x3F] = (byte) cramLatch;
                    cram[address & 0x3F] = (byte) value;
                }
            } else {
                cram[address & 0x1F] = (byte) value;
            }
        } else {
            vram[address] = (byte) value;
        }
        readBuffer = value;
        address = (address + 1) & 0x3FFF;
    }

    public int readData() {
        secondControlByte = false;
        int value = readBuffer;
        readBuffer = vram[address] & 0xFF;
        address = (address + 1) & 0x3FFF;
        return value;
    }

    /** Lines past the counter's range read back from a second run of values (NTSC 0xD5-0xFF, PAL 0xBA-0xFF). */
    public int readVCounter() {
        if (region == SmsRegion.PAL) {
            return line <= 0xF2 ? line : line - 57;
        }
        return line <= 0xDA ? line : line - 6;
    }

    /** Pixel position within the line, halved, skipping from 0x93 to 0xE9 like the hardware's. */
    public int readHCounter() {
        int value = (lineCycles * 3 / 2) >>> 1;
        return value > 0x93 ? (value + 0x55) & 0xFF : value;
    }

    /** Copies the visible picture: 256x192, or the Game Gear's 160x144 window. */
    public void copyFrameBufferTo(int[] destination) {
        int[] source = renderer.visibleFrameBuffer(machine);
        System.arraycopy(source, 0, destination, 0, Math.min(source.length, destination.length));
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(vram);
            out.write(cram);
            for (int value : registers) out.writeByte(value);
            int[] values = {address, code, secondControlByte ? 1 : 0, readBuffer, status,
                    lineInterruptPending ? 1 : 0, lineCounter, line, lineCycles, verticalScroll, cramLatch};
            for (int value : values) out.writeInt(value);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            in.readFully(vram);
            in.readFully(cram);
            for (int n = 0; n < registers.length; n++) registers[n] = in.readUnsignedByte();
            address = in.readInt() & 0x3FFF;
            code = in.readInt() & 3;
            secondControlByte = in.readInt() != 0;
            readBuffer = in.readInt() & 0xFF;
            status = in.readInt() & 0xE0;
            lineInterruptPending = in.readInt() != 0;
            lineCounter = in.readInt() & 0xFF;
            line = Math.floorMod(in.readInt(), region.linesPerFrame());
            lineCycles = Math.floorMod(in.readInt(), CYCLES_PER_LINE);
            verticalScroll = in.readInt() & 0xFF;
            cramLatch = in.readInt() & 0xFF;
            frameReady = false;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Estado VDP incompatible", exception);
        }
    }
}
