/*
 * Wires a CPU, memory bus, video, sound, joypad and clock into one Neo Geo Pocket machine whose
 * hardware mode a subclass fixes, and exposes ROM loading, running, input, audio, save RAM, save
 * states and debug access. Loading a ROM inserts the cartridge into the bus and resets everything,
 * and most calls that run or inspect the machine throw IllegalStateException until then. Save
 * states pair a header tying them to the mode and ROM with one block per component.
 */
package core.neogeopocket.shared;

import core.neogeopocket.shared.audio.SoundUnit;
import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.cartridge.CartridgeLoader;
import core.neogeopocket.shared.cpu.Tlcs900h;
import core.neogeopocket.shared.input.Joypad;
import core.neogeopocket.shared.input.NgpButton;
import core.neogeopocket.shared.memory.MemoryBus;
import core.neogeopocket.shared.timing.NgpClock;
import core.neogeopocket.shared.video.VideoUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class BaseNeoGeoPocket {
    /**
     * Marker written first in every state and checked first on load.
     */
    private static final int STATE_MAGIC = 0x4E475053;
    /**
     * A state carrying any other version number is rejected.
     */
    private static final int STATE_VERSION = 1;
    private final CartridgeLoader cartridgeLoader = new CartridgeLoader();
    private final VideoUnit video = new VideoUnit();
    private final SoundUnit sound = new SoundUnit();
    private final Joypad joypad = new Joypad();
    /**
     * Field order matters: the bus is built from video, sound and joypad, the CPU from the bus,
     * and the clock from all four.
     */
    private final MemoryBus bus = new MemoryBus(video, sound, joypad);
    private final Tlcs900h cpu = new Tlcs900h(bus);
    private final NgpClock clock = new NgpClock(cpu, video, sound, bus);
    private final HardwareMode hardwareMode;
    /**
     * Null until a ROM is loaded; ensureCartridge rejects most running and inspection calls while
     * it is null.
     */
    private Cartridge cartridge;

    protected BaseNeoGeoPocket(HardwareMode hardwareMode) {
        this.hardwareMode = hardwareMode;
    }

    public static int screenWidth() {
        return NgpConstants.SCREEN_WIDTH;
    }

    public static int screenHeight() {
        return NgpConstants.SCREEN_HEIGHT;
    }

    public void loadRom(String path) throws IOException {
        loadRom(Files.readAllBytes(Paths.get(path)));
    }

    public void loadRom(byte[] romData) {
        insertCartridge(cartridgeLoader.load(romData));
    }

    /**
     * Components are reset against the current hardware mode, with the CPU last; a reset before
     * any ROM hands the CPU a null cartridge.
     */
    public void reset() {
        video.reset(hardwareMode);
        sound.reset();
        joypad.reset();
        bus.reset(hardwareMode);
        if (cartridge != null) {
            cartridge.reset();
        }
        clock.reset();
        cpu.reset(cartridge);
    }

    public int stepInstruction() {
        ensureCartridge();
        return cpu.step();
    }

    /**
     * One frame is driven by the clock, which holds the CPU, video, sound and bus.
     */
    public int runFrame() {
        ensureCartridge();
        return clock.runFrame();
    }

    public int[] getFrameBuffer() {
        ensureCartridge();
        return video.getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] destination) {
        ensureCartridge();
        video.copyFrameBufferTo(destination);
    }

    /**
     * This and the audio and statistics getters below need no cartridge.
     */
    public byte[] drainAudioPcm16() {
        return sound.drainAudioPcm16();
    }

    public void setAudioEnabled(boolean enabled) {
        sound.setAudioEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return sound.audioSampleRateHz();
    }

    public int audioChannelCount() {
        return sound.audioChannelCount();
    }

    public long getVideoFrameCount() {
        return video.frameCount();
    }

    public boolean hasVideoRenderActivity() {
        return video.hasRenderActivity();
    }

    public long getGeneratedAudioSampleCount() {
        return sound.generatedSamples();
    }

    public long getNonSilentAudioSampleCount() {
        return sound.nonSilentSamples();
    }

    public int getAudioPeakAbsSample() {
        return sound.peakAbsSample();
    }

    public void setButtonPressed(NgpButton button, boolean pressed) {
        joypad.setPressed(button, pressed);
    }

    public void releaseAllButtons() {
        joypad.reset();
    }

    public boolean hasCartridge() {
        return cartridge != null;
    }

    public Cartridge getCartridge() {
        ensureCartridge();
        return cartridge;
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    /**
     * Without a cartridge this gives an empty array, and loadRam below does nothing.
     */
    public byte[] saveRam() {
        return cartridge == null ? new byte[0] : cartridge.saveRam();
    }

    public void loadRam(byte[] ram) {
        if (cartridge != null) {
            cartridge.loadRam(ram);
        }
    }

    /**
     * Layout: magic, version, mode name, ROM length and CRC32, then one length-prefixed block each
     * for CPU, bus, video, sound, joypad and cartridge. An IOException from the in-memory streams
     * is rethrown unchecked.
     */
    public byte[] saveState() {
        ensureCartridge();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(hardwareMode.name());
            out.writeInt(cartridge.getRomLength());
            out.writeLong(cartridge.getRomCrc32());
            writeBlock(out, cpu.saveState());
            writeBlock(out, bus.saveState());
            writeBlock(out, video.saveState());
            writeBlock(out, sound.saveState());
            writeBlock(out, joypad.saveState());
            writeBlock(out, cartridge.saveState());
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo guardar estado Neo Geo Pocket", exception);
        }
    }

    /**
     * Header fields are read and checked in the order saveState wrote them; the blocks are then
     * applied in that same order, each as soon as it is read.
     */
    public void loadState(byte[] state) {
        ensureCartridge();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC) {
                throw new IllegalArgumentException("Estado Neo Geo Pocket incompatible");
            }
            if (in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Version de estado Neo Geo Pocket incompatible");
            }
            // An unknown mode name makes valueOf throw IllegalArgumentException.
            HardwareMode stateMode = HardwareMode.valueOf(in.readUTF());
            int romLength = in.readInt();
            long romCrc = in.readLong();
            // A state is only accepted for the same mode and for a ROM of equal length and CRC32.
            if (stateMode != hardwareMode
                    || romLength != cartridge.getRomLength()
                    || romCrc != cartridge.getRomCrc32()) {
                throw new IllegalArgumentException("Estado Neo Geo Pocket de otra ROM o modo");
            }
            cpu.loadState(readBlock(in));
            bus.loadState(readBlock(in));
            video.loadState(readBlock(in));
            sound.loadState(readBlock(in));
            joypad.loadState(readBlock(in));
            cartridge.loadState(readBlock(in));
        } catch (IOException exception) {
            throw new IllegalArgumentException("No se pudo cargar estado Neo Geo Pocket", exception);
        }
    }

    public int getPc() {
        ensureCartridge();
        return cpu.getPc();
    }

    /**
     * Reads the CPU counter without a cartridge check.
     */
    public int getUnsupportedOpcodeCount() {
        return cpu.getUnsupportedOpcodeCount();
    }

    public int getLastOpcode() {
        ensureCartridge();
        return cpu.getLastOpcode();
    }

    public int getLastOpcodeAddress() {
        ensureCartridge();
        return cpu.getLastOpcodeAddress();
    }

    public boolean isCpuStopped() {
        ensureCartridge();
        return cpu.isStopped();
    }

    public boolean isCpuHalted() {
        ensureCartridge();
        return cpu.isHalted();
    }

    public String getCpuStopReason() {
        ensureCartridge();
        return cpu.getStopReason();
    }

    public int read8(int address) {
        ensureCartridge();
        return bus.read8(address);
    }

    public void write8(int address, int value) {
        ensureCartridge();
        bus.write8(address, value);
    }

    /**
     * Without a ROM this returns a fixed message; otherwise header fields plus CPU and bus
     * summaries, one per line.
     */
    public String getDebugInfo() {
        if (cartridge == null) {
            return "Sin ROM Neo Geo Pocket cargada";
        }
        return String.format(
                "Title: %s%nMode: %s%nROM: %d bytes%nEntry: %08X%nHeader: %s%n%s%n%s",
                cartridge.getTitle(),
                hardwareMode.displayName(),
                cartridge.getRomLength(),
                cartridge.getEntryPoint(),
                cartridge.hasValidLicenseHeader() ? "SNK" : "unknown",
                cpu.debugSummary(),
                bus.debugSummary());
    }

    /**
     * The bus receives the cartridge before reset so every component resets against the new ROM.
     */
    private void insertCartridge(Cartridge loadedCartridge) {
        cartridge = loadedCartridge;
        bus.insertCartridge(loadedCartridge);
        reset();
    }

    private void ensureCartridge() {
        if (cartridge == null) {
            throw new IllegalStateException("Neo Geo Pocket no tiene cartucho cargado");
        }
    }

    /**
     * Each block is its length as a four-byte int followed by the bytes; readBlock reverses this,
     * and readFully throws EOFException when the data runs short.
     */
    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
