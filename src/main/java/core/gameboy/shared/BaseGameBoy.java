/*
 * Wraps one emulated Game Boy: loading a ROM builds a cartridge, memory bus and CPU wired
 * together, and most run, input, audio, video and debug calls are forwarded to the CPU or bus
 * after checking that a ROM is loaded. Battery-backed cartridge RAM is read from and written to an
 * optional save store under an id that falls back to the cartridge's stable id. Snapshots use Java
 * serialization of this object; the store and the load-failure flag are transient and the current
 * store is reattached after restoring. The hardware mode is fixed at construction, and a snapshot
 * must match it.
 */
package core.gameboy.shared;

import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.cpu.Cpu;
import core.gameboy.shared.joypad.Button;
import core.gameboy.shared.memory.MemoryBus;
import core.gameboy.shared.save.SaveStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public abstract class BaseGameBoy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HardwareMode hardwareMode;
    private MemoryBus bus;
    private Cpu cpu;
    private Cartridge cartridge;
    private String saveId;
    /**
     * Left out of snapshots, so a deserialized copy has a null store; loadState keeps this
     * instance's store instead.
     */
    private transient SaveStore saveStore;
    /**
     * Set when the last read from the store threw; while set, saveRam writes nothing, so stored
     * RAM that could not be read is not replaced by the in-memory RAM.
     */
    private transient boolean saveRamLoadFailed;

    protected BaseGameBoy(HardwareMode hardwareMode) {
        this.hardwareMode = hardwareMode;
    }

    public void loadRom(String romPath) throws IOException {
        loadRom(Files.readAllBytes(Paths.get(romPath)), null);
    }

    public void loadRom(String romPath, String saveId) throws IOException {
        loadRom(Files.readAllBytes(Paths.get(romPath)), saveId);
    }

    public void loadRom(byte[] romData) {
        loadRom(romData, null);
    }

    /**
     * Built in dependency order: the bus needs the cartridge and mode, and the CPU needs the bus.
     * loadSaveRam runs last because it needs the new bus and resolves its key from the new saveId;
     * a null saveId falls back to the cartridge id.
     */
    public void loadRom(byte[] romData, String saveId) {
        this.cartridge = new Cartridge(romData);
        this.bus = new MemoryBus(cartridge, hardwareMode);
        this.cpu = new Cpu(bus);
        this.saveId = saveId;
        loadSaveRam();
    }

    public int step() {
        ensureLoaded();
        return cpu.step();
    }

    /**
     * Whole instructions run until at least targetCycles base-clock cycles have passed, so the
     * result can exceed the target. For example, a target of 100 with 12-cycle steps stops after
     * nine steps (96 is still below 100) and returns 108. A target of zero or less returns 0
     * without stepping.
     */
    public int runCycles(int targetCycles) {
        ensureLoaded();
        long startCycles = bus.getBaseClockCycles();
        while (bus.getBaseClockCycles() - startCycles < targetCycles) {
            cpu.step();
        }
        return (int) (bus.getBaseClockCycles() - startCycles);
    }

    public void reset() {
        ensureLoaded();
        // The cartridge object is reused, but the bus and CPU are rebuilt. Saved RAM is then
        // reloaded, so battery RAM comes back from the store rather than from the bus that existed
        // before the reset.
        this.bus = new MemoryBus(cartridge, hardwareMode);
        this.cpu = new Cpu(bus);
        loadSaveRam();
    }

    public int[] getFrameBuffer() {
        ensureLoaded();
        return bus.getPpu().getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] destination) {
        ensureLoaded();
        bus.getPpu().copyFrameBufferTo(destination);
    }

    public void setAudioEnabled(boolean audioEnabled) {
        ensureLoaded();
        bus.setAudioEnabled(audioEnabled);
    }

    public void setTraceEnabled(boolean traceEnabled) {
        ensureLoaded();
        cpu.setTraceEnabled(traceEnabled);
    }

    public byte[] drainAudioPcm16() {
        ensureLoaded();
        return bus.drainAudioPcm16();
    }

    public void pressButton(Button button) {
        ensureLoaded();
        bus.pressButton(button);
    }

    public void releaseButton(Button button) {
        ensureLoaded();
        bus.releaseButton(button);
    }

    /**
     * If a ROM is already loaded, its RAM is loaded at once; otherwise the store is only kept, and
     * loadRom loads the RAM later.
     */
    public void setSaveStore(SaveStore saveStore) {
        this.saveStore = saveStore;
        loadSaveRam();
    }

    /**
     * No reload happens here, so the new id only affects later saves and loads.
     */
    public void setSaveId(String saveId) {
        this.saveId = saveId;
    }

    /**
     * Does nothing without a store, a loaded bus or battery-backed RAM, or when the stored RAM
     * could not be read. Write failures are ignored.
     */
    public void saveRam() {
        if (saveStore != null && bus != null && bus.hasBatteryBackedRam() && !saveRamLoadFailed) {
            try {
                // The key is resolved the same way as on load, so after setSaveId the RAM is
                // written under the new id even though it was read under the old one.
                saveStore.save(currentSaveId(), bus.getExternalRamCopy());
            } catch (IOException ignored) {
            }
        }
    }

    public byte[] saveState() throws IOException {
        ensureLoaded();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            // Writes the whole object graph, including the cartridge, bus, CPU, saveId and mode. A
            // component that is not Serializable makes this throw NotSerializableException, which
            // is an IOException.
            output.writeObject(this);
        }
        return bytes.toByteArray();
    }

    public void loadState(byte[] stateData) throws IOException {
        if (stateData == null || stateData.length == 0) {
            throw new IOException("Save state vacio");
        }
        // Captured before reading because the restored object's store is null; it is put back
        // after the swap.
        SaveStore currentSaveStore = saveStore;
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(stateData))) {
            // Installed before readObject so that classes the filter rejects fail during reading,
            // before any object is built from them.
            input.setObjectInputFilter(saveStateFilter());
            Object object = input.readObject();
            if (!(object instanceof BaseGameBoy)) {
                throw new IOException("Save state incompatible");
            }
            BaseGameBoy other = (BaseGameBoy) object;
            if (other.hardwareMode != hardwareMode) {
                throw new IOException("Save state de otro modo de hardware");
            }
            // Fields are copied only after every check has passed, so a rejected state leaves this
            // machine untouched. Saved RAM is not reloaded, so the RAM inside the snapshot wins,
            // and saveRamLoadFailed keeps its current value.
            this.cartridge = other.cartridge;
            this.bus = other.bus;
            this.cpu = other.cpu;
            this.saveId = other.saveId;
            this.saveStore = currentSaveStore;
        } catch (ClassNotFoundException e) {
            throw new IOException("Save state incompatible", e);
        }
    }

    public Cartridge getCartridge() {
        ensureLoaded();
        return cartridge;
    }

    public HardwareMode getHardwareMode() {
        return hardwareMode;
    }

    public String getStatus() {
        if (cartridge == null) {
            return "Sin ROM GB cargada";
        }
        // Covers all four combinations of hardware mode and cartridge flag; for example, CGB
        // hardware with a non-CGB cartridge reports "CGB en compatibilidad DMG".
        String modeDescription = hardwareMode == HardwareMode.CGB
            ? (cartridge.isCgb() ? "CGB base compartida" : "CGB en compatibilidad DMG")
            : (cartridge.isCgb() ? "DMG compatibility for now" : "DMG");
        return String.format(
            "Title: %s%nType: %s (0x%02X)%nROM: %d bytes (header says %d)%nRAM: %d bytes%nMode: %s%nCGB: %s%nSGB: %s%nLicensee: %s%nHeader checksum: %s%nSave ID: %s",
            cartridge.getTitle(),
            cartridge.getCartridgeTypeName(),
            cartridge.getCartridgeType(),
            cartridge.getRomLength(),
            cartridge.getHeaderRomLength(),
            cartridge.getRamSizeBytes(),
            modeDescription,
            cartridge.isCgb() ? "yes" : "no",
            cartridge.isSgb() ? "yes" : "no",
            cartridge.getLicensee(),
            cartridge.isHeaderChecksumOk() ? "OK" : "BAD",
            currentSaveId()
        );
    }

    public String getDebugInfo() {
        // Without a CPU only the cartridge status is shown. Otherwise the register pairs are
        // printed as two hex bytes each, such as A then F for AF, and a STOP line is added only
        // when the CPU is stopped.
        if (cpu == null) {
            return getStatus();
        }
        StringBuilder builder = new StringBuilder(getStatus());
        builder.append(String.format(
            "%n%nPC=%04X SP=%04X AF=%02X%02X BC=%02X%02X DE=%02X%02X HL=%02X%02X cycles=%d halted=%s ime=%s%n%s%s",
            cpu.getPc(), cpu.getSp(), cpu.getA(), cpu.getF(), cpu.getB(), cpu.getC(),
            cpu.getD(), cpu.getE(), cpu.getH(), cpu.getL(), cpu.getCycles(),
            cpu.isHalted(), cpu.isImeEnabled(), bus.debugSummary(),
            cpu.isStopped() ? System.lineSeparator() + "STOP: " + cpu.getStopReason() : ""
        ));
        return builder.toString();
    }

    public List<String> getRecentTrace() {
        ensureLoaded();
        return cpu.getRecentTrace();
    }

    public String getSerialOutput() {
        ensureLoaded();
        return bus.getSerialOutput();
    }

    public int getPc() { ensureLoaded(); return cpu.getPc(); }
    public int getB() { ensureLoaded(); return cpu.getB(); }
    public int getC() { ensureLoaded(); return cpu.getC(); }
    public int getD() { ensureLoaded(); return cpu.getD(); }
    public int getE() { ensureLoaded(); return cpu.getE(); }
    public int getH() { ensureLoaded(); return cpu.getH(); }
    public int getL() { ensureLoaded(); return cpu.getL(); }

    public int read8(int address) { ensureLoaded(); return bus.read8(address); }
    public void write8(int address, int value) { ensureLoaded(); bus.write8(address, value); }

    public int readPpuRawLy() { ensureLoaded(); return bus.getPpu().readRawLy(); }
    public int readPpuDot() { ensureLoaded(); return bus.getPpu().getDot(); }
    public int debugReadVramByte(int bank, int offset) { ensureLoaded(); return bus.debugReadVramByte(bank, offset); }

    private void loadSaveRam() {
        // This early return leaves saveRamLoadFailed untouched, so it keeps the result of the
        // previous attempt.
        if (saveStore == null || bus == null || !bus.hasBatteryBackedRam()) {
            return;
        }
        try {
            // A store that throws marks the RAM as unreadable; whatever load returns for a missing
            // save is decided by the store.
            bus.loadExternalRam(saveStore.load(currentSaveId()));
            saveRamLoadFailed = false;
        } catch (IOException e) {
            saveRamLoadFailed = true;
        }
    }

    private ObjectInputFilter saveStateFilter() {
        // Accepts classes in core.gameboy and its subpackages, the runtime subclass by exact name,
        // and classes directly in java.lang and java.util; the trailing !* rejects everything
        // else.
        return ObjectInputFilter.Config.createFilter(
            "core.gameboy.**;" + getClass().getName() + ";java.lang.*;java.util.*;!*");
    }

    private String currentSaveId() {
        // An empty saveId counts the same as null. After that the cartridge's stable id is used,
        // and "gameboy" only when no cartridge exists.
        if (saveId != null && !saveId.isEmpty()) {
            return saveId;
        }
        if (cartridge != null) {
            return cartridge.getStableId();
        }
        return "gameboy";
    }

    private void ensureLoaded() {
        // Whether a ROM is loaded is judged by the CPU alone; loadRom and loadState set it
        // together with the bus.
        if (cpu == null) {
            throw new IllegalStateException("No hay ROM GB cargada");
        }
    }
}
