/*
 * Assembles a NES/Famicom machine from a PPU, an APU, two joypads, a CPU bus, a 6502 and a clock,
 * and exposes loading, stepping, input, audio, save RAM and save states. Every load path ends in
 * insertCartridge, which wires the cartridge into the PPU, bus and APU and then resets. For disk
 * images loaded in HLE mode, it builds a BIOS from the disk catalog, seeds memory, and on each
 * step offers a routine dispatcher the chance to handle code at or above 0xE000 in place of CPU
 * execution. Disk-side changes made by the caller or by the dispatcher are mirrored into the raw
 * disk routines.
 */
package core.nes;

import core.nes.apu.Apu;
import core.nes.apu.ExpansionAudioSource;
import core.nes.cartridge.Cartridge;
import core.nes.cartridge.CartridgeLoader;
import core.nes.cpu.Cpu6502;
import core.nes.cpu.CpuRegisters;
import core.nes.fds.FdsBios;
import core.nes.fds.FdsCartridgeFactory;
import core.nes.fds.FdsDiskCatalog;
import core.nes.fds.FdsDiskControl;
import core.nes.fds.FdsDiskFileLoader;
import core.nes.fds.FdsDiskImage;
import core.nes.fds.FdsHleBios;
import core.nes.fds.FdsHleBiosWorkRam;
import core.nes.fds.FdsHleBootLoader;
import core.nes.fds.FdsHleBootPlan;
import core.nes.fds.FdsHleFileLoadTarget;
import core.nes.fds.FdsHleLoadFiles;
import core.nes.fds.FdsHleMemory;
import core.nes.fds.FdsHleRawDiskRoutines;
import core.nes.fds.FdsHleRoutineDispatcher;
import core.nes.fds.FdsHleStartupGraphics;
import core.nes.input.Joypad;
import core.nes.input.JoypadButton;
import core.nes.memory.CpuMemoryBus;
import core.nes.ppu.Ppu;
import core.nes.profile.NesProfile;
import core.nes.timing.NesClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Nes {
    /**
     * loadState accepts versions 2 through 3; version 2 states carry no profile id, so the current
     * profile is kept.
     */
    private static final int STATE_MAGIC = 0x4e455353; // NESS
    private static final int STATE_VERSION = 3;
    private static final int MIN_SUPPORTED_STATE_VERSION = 2;

    private final CartridgeLoader cartridgeLoader = new CartridgeLoader();
    private final Ppu ppu = new Ppu();
    private final Apu apu = new Apu();
    private final Joypad joypad1 = new Joypad();
    private final Joypad joypad2 = new Joypad();
    /**
     * Field initializers run in textual order, so the bus, CPU and clock see already-built
     * components.
     */
    private final CpuMemoryBus cpuBus = new CpuMemoryBus(ppu, apu, joypad1, joypad2);
    private final Cpu6502 cpu = new Cpu6502(cpuBus);
    private final NesClock clock = new NesClock(cpu, ppu, apu);
    private final FdsHleRoutineDispatcher fdsHleRoutineDispatcher = new FdsHleRoutineDispatcher();
    /**
     * Gives the HLE dispatcher CPU-bus reads and writes and PPU writes, all routed through the
     * same objects the guest uses.
     */
    private final FdsHleMemory fdsHleMemoryAccess = new FdsHleMemory() {
        @Override
        public int readCpu(int address) {
            return cpuBus.read(address);
        }

        @Override
        public void writeCpu(int address, int value) {
            cpuBus.write(address, value);
        }

        @Override
        public void writePpu(int address, int value) {
            ppu.writeMemory(address, value);
        }
    };
    /**
     * Forwards register snapshots and the different ways an HLE routine returns control to the
     * CPU. completeSubroutineWithStatus takes status before index, and that order is passed on
     * unchanged.
     */
    private final FdsHleRoutineDispatcher.CpuAccess fdsHleCpuAccess = new FdsHleRoutineDispatcher.CpuAccess() {
        @Override
        public CpuRegisters copyRegisters() {
            return cpu.copyRegisters();
        }

        @Override
        public int subroutineInlineArgumentAddress() {
            return cpu.subroutineInlineArgumentAddress();
        }

        @Override
        public void completeSubroutine(int programCounter, int accumulator, int index) {
            cpu.completeHleSubroutine(programCounter, accumulator, index);
        }

        @Override
        public void completeSubroutineWithRegisters(int programCounter, int accumulator, int index, int status) {
            cpu.completeHleSubroutineWithRegisters(programCounter, accumulator, index, status);
        }

        @Override
        public void completeSubroutinePreservingStatus(int programCounter, int accumulator, int index) {
            cpu.completeHleSubroutinePreservingStatus(programCounter, accumulator, index);
        }

        @Override
        public void completeSubroutineWithStatus(int programCounter, int accumulator, int status, int index) {
            cpu.completeHleSubroutineWithStatus(programCounter, accumulator, status, index);
        }
    };
    /**
     * Lets the dispatcher ask for the raw disk side to be resynced or for a given loaded side to
     * be inserted.
     */
    private final FdsHleRoutineDispatcher.SideSelection fdsHleSideSelection = new FdsHleRoutineDispatcher.SideSelection() {
        @Override
        public void syncRawDiskSide() {
            syncFdsHleRawDiskSide();
        }

        @Override
        public void selectLoadedSide(int side) {
            syncFdsHleSelectedSide(side);
        }
    };

    private NesProfile profile;
    private Cartridge cartridge;
    /**
     * Set only by loadFdsHleImage and nulled by insertCartridge. While this field is null,
     * stepFdsHleRoutine never dispatches.
     */
    private FdsHleLoadFiles fdsHleLoadFiles;
    private FdsHleRawDiskRoutines fdsHleRawDiskRoutines;

    public Nes(NesProfile profile) {
        setProfile(profile);
    }

    public Nes() {
        this(NesProfile.NES);
    }

    /**
     * Keeps the current profile; the overloads taking a profile set it first and throw on null
     * before anything is loaded.
     */
    public void loadRom(String path) throws IOException {
        insertCartridge(cartridgeLoader.load(path));
    }

    public void loadRom(String path, NesProfile profile) throws IOException {
        setProfile(profile);
        loadRom(path);
    }

    public void loadRom(byte[] romData) {
        insertCartridge(cartridgeLoader.load(romData));
    }

    public void loadRom(byte[] romData, NesProfile profile) {
        setProfile(profile);
        loadRom(romData);
    }

    /**
     * Reads the BIOS through FdsBios.readPlausibleDefault, then forces the FAMICOM profile like
     * the byte-array overload.
     */
    public void loadFds(String diskPath, String biosPath) throws IOException {
        byte[] diskData = Files.readAllBytes(Paths.get(diskPath));
        byte[] biosData = FdsBios.readPlausibleDefault(Paths.get(biosPath));
        loadFds(diskData, biosData);
    }

    public void loadFds(byte[] diskData, byte[] biosData) {
        setProfile(NesProfile.FAMICOM);
        insertCartridge(FdsCartridgeFactory.create(diskData, biosData));
    }

    public void loadFdsHle(String diskPath) throws IOException {
        loadFdsHle(Files.readAllBytes(Paths.get(diskPath)));
    }

    public void loadFdsHle(byte[] diskData) {
        loadFdsHleImage(FdsDiskImage.parse(diskData));
    }

    public void loadFdsHle(byte[] diskData, byte[]... additionalDiskData) {
        // A null or empty varargs array falls back to the single-image path; otherwise every extra
        // image is parsed and combined after the first.
        if (additionalDiskData == null || additionalDiskData.length == 0) {
            loadFdsHle(diskData);
            return;
        }
        FdsDiskImage[] additionalImages = new FdsDiskImage[additionalDiskData.length];
        for (int index = 0; index < additionalDiskData.length; index++) {
            additionalImages[index] = FdsDiskImage.parse(additionalDiskData[index]);
        }
        loadFdsHleImage(FdsDiskImage.combine(FdsDiskImage.parse(diskData), additionalImages));
    }

    /**
     * The HLE fields are assigned after insertCartridge because that call nulls them and resets
     * the machine. The seeding and preloading writes therefore land after that reset.
     */
    private void loadFdsHleImage(FdsDiskImage image) {
        setProfile(NesProfile.FAMICOM);
        FdsDiskCatalog catalog = FdsDiskCatalog.parse(image);
        FdsHleBootPlan bootPlan = FdsHleBootPlan.from(catalog);
        insertCartridge(FdsCartridgeFactory.create(image, FdsHleBios.create(bootPlan)));
        requireFdsDiskControl().setAutoDiskCyclingEnabled(true);
        fdsHleLoadFiles = new FdsHleLoadFiles(catalog);
        fdsHleRawDiskRoutines = new FdsHleRawDiskRoutines(image);
        seedFdsHleBiosWorkRam();
        seedFdsHleStartupGraphics();
        preloadFdsHleBootSide(catalog, bootPlan);
    }

    public NesProfile getProfile() {
        return profile;
    }

    public void setProfile(NesProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("Perfil NES requerido");
        }
        this.profile = profile;
    }

    public void reset() {
        ppu.reset();
        apu.reset();
        joypad1.reset();
        joypad2.reset();
        cpuBus.reset();
        if (cartridge != null) {
            cartridge.reset();
        }
        // The profile and HLE state are left untouched; a missing cartridge is simply skipped.
        cpu.reset();
    }

    public void softReset() {
        cpu.softReset();
    }

    public int stepInstruction() {
        // A positive count means the dispatcher handled the current routine, so the clock advances
        // by those cycles without running an instruction; otherwise one real instruction runs.
        int hleCycles = stepFdsHleRoutine();
        return hleCycles > 0 ? clock.stepCpuCycles(hleCycles) : clock.stepCpuInstruction();
    }

    public int[] getFrameBuffer() {
        return ppu.getFrameBuffer();
    }

    public void setAudioEnabled(boolean enabled) {
        apu.setAudioEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return apu.audioSampleRateHz();
    }

    public byte[] drainAudioPcm16() {
        return apu.drainAudioPcm16();
    }

    public CpuRegisters getCpuRegisters() {
        return cpu.copyRegisters();
    }

    public int peekCpuMemory(int address) {
        return cpuBus.read(address);
    }

    public int peekPpuMemory(int address) {
        return ppu.peekMemory(address);
    }

    public void setButtonPressed(int player, JoypadButton button, boolean pressed) {
        // Player 2 selects the second joypad; any other number, including 0 or 3, selects the
        // first.
        player(player).setPressed(button, pressed);
    }

    public void releaseAllButtons() {
        joypad1.reset();
        joypad2.reset();
    }

    /**
     * Returns an empty array when no cartridge is present.
     */
    public byte[] saveRam() {
        if (cartridge == null) {
            return new byte[0];
        }
        return cartridge.saveRam();
    }

    public void loadRam(byte[] data) {
        // Null data or a missing cartridge is silently ignored.
        if (cartridge == null || data == null) {
            return;
        }
        cartridge.loadRam(data);
    }

    /**
     * This and the other disk methods throw IllegalStateException when there is no cartridge or
     * its mapper has no disk control.
     */
    public int fdsSideCount() {
        return requireFdsDiskControl().sideCount();
    }

    public int currentFdsSide() {
        return requireFdsDiskControl().currentSide();
    }

    public boolean isFdsDiskInserted() {
        return requireFdsDiskControl().isDiskInserted();
    }

    public void insertFdsSide(int side) {
        // After the side changes, the HLE raw routines follow the newly inserted side; outside HLE
        // mode the sync does nothing.
        requireFdsDiskControl().insertSide(side);
        syncFdsHleRawDiskSide();
    }

    public void insertNextFdsSide() {
        requireFdsDiskControl().insertNextSide();
        syncFdsHleRawDiskSide();
    }

    public void ejectFdsDisk() {
        requireFdsDiskControl().ejectDisk();
    }

    /**
     * Layout: magic, version, profile id, then length-prefixed blocks for CPU, bus RAM, stall
     * count (a bare int), PPU, APU, both joypads and cartridge. loadState must read them in
     * exactly this order. Any failure is wrapped in IllegalStateException.
     */
    public byte[] saveState() {
        ensureCartridge();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(profile.stateId());
            writeBlock(out, cpu.saveState());
            writeBlock(out, cpuBus.saveRamState());
            out.writeInt(cpuBus.getPendingStallCycles());
            writeBlock(out, ppu.saveState());
            writeBlock(out, apu.saveState());
            writeBlock(out, joypad1.saveState());
            writeBlock(out, joypad2.saveState());
            writeBlock(out, cartridge.saveState());
            return buffer.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo guardar estado NES", ex);
        }
    }

    /**
     * Blocks are applied one by one, so a failure partway leaves the earlier components already
     * loaded. Null data, a bad header or truncated input all surface as IllegalArgumentException.
     */
    public void loadState(byte[] data) {
        ensureCartridge();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int magic = in.readInt();
            int version = in.readInt();
            if (magic != STATE_MAGIC || version < MIN_SUPPORTED_STATE_VERSION || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado NES incompatible");
            }
            if (version >= 3) {
                profile = NesProfile.fromStateId(in.readUTF());
            }

            cpu.loadState(readBlock(in));
            cpuBus.loadRamState(readBlock(in));
            cpuBus.setPendingStallCycles(in.readInt());
            ppu.loadState(readBlock(in));
            apu.loadState(readBlock(in));
            joypad1.loadState(readBlock(in));
            joypad2.loadState(readBlock(in));
            cartridge.loadState(readBlock(in));
        } catch (Exception ex) {
            throw new IllegalArgumentException("No se pudo cargar estado NES", ex);
        }
    }

    public boolean hasCartridge() {
        return cartridge != null;
    }

    private void insertCartridge(Cartridge cartridge) {
        // Clearing the HLE fields first means any non-HLE load turns dispatching off.
        fdsHleLoadFiles = null;
        fdsHleRawDiskRoutines = null;
        this.cartridge = cartridge;
        ppu.insertCartridge(cartridge);
        cpuBus.insertCartridge(cartridge);
        // The APU gets the mapper viewed as an expansion audio source, as returned by mapperAs.
        apu.setExpansionAudioSource(cartridge.mapperAs(ExpansionAudioSource.class));
        reset();
    }

    private void preloadFdsHleBootSide(FdsDiskCatalog catalog, FdsHleBootPlan bootPlan) {
        // A disk with no sides preloads nothing; otherwise only the first side is loaded, through
        // a side-effect-free wrapper.
        if (catalog.sides().isEmpty()) {
            return;
        }
        FdsHleBootLoader.loadSide(catalog.sides().get(0), bootPlan,
            FdsHleFileLoadTarget.sideEffectFree(fdsDiskFileTarget()));
    }

    private void seedFdsHleStartupGraphics() {
        FdsHleStartupGraphics.seed(fdsDiskFileTarget());
    }

    private void seedFdsHleBiosWorkRam() {
        FdsHleBiosWorkRam.seed(fdsDiskFileTarget());
    }

    private FdsDiskFileLoader.Target fdsDiskFileTarget() {
        // A fresh target on each call, writing to the CPU bus and the PPU.
        return new FdsDiskFileLoader.Target() {
            @Override
            public void writeCpu(int address, int value) {
                cpuBus.write(address, value);
            }

            @Override
            public void writePpu(int address, int value) {
                ppu.writeMemory(address, value);
            }
        };
    }

    private int stepFdsHleRoutine() {
        // Returning 0 tells stepInstruction to run a normal CPU instruction.
        if (fdsHleLoadFiles == null || cpu.getProgramCounter() < 0xe000) {
            return 0;
        }
        return fdsHleRoutineDispatcher.step(fdsHleMemory(), fdsHleLoadFiles, fdsHleRawDiskRoutines,
            fdsHleCpuAccess, fdsHleSideSelection);
    }

    private void syncFdsHleSelectedSide(int side) {
        // A negative side is ignored. The side is re-inserted only when the disk is ejected or a
        // different side is in, and the raw routines are synced afterward.
        if (side < 0) {
            return;
        }
        FdsDiskControl diskControl = requireFdsDiskControl();
        if (!diskControl.isDiskInserted() || diskControl.currentSide() != side) {
            diskControl.insertSide(side);
        }
        syncFdsHleRawDiskSide();
    }

    private void syncFdsHleRawDiskSide() {
        // Does nothing outside HLE mode or while the disk is ejected.
        if (fdsHleRawDiskRoutines == null) {
            return;
        }
        FdsDiskControl diskControl = requireFdsDiskControl();
        if (diskControl.isDiskInserted()) {
            fdsHleRawDiskRoutines.selectSide(diskControl.currentSide());
        }
    }

    private FdsHleMemory fdsHleMemory() {
        return fdsHleMemoryAccess;
    }

    private Joypad player(int player) {
        return player == 2 ? joypad2 : joypad1;
    }

    private void ensureCartridge() {
        if (cartridge == null) {
            throw new IllegalStateException("NES no tiene cartucho cargado");
        }
    }

    private FdsDiskControl requireFdsDiskControl() {
        ensureCartridge();
        FdsDiskControl diskControl = cartridge.mapperAs(FdsDiskControl.class);
        if (diskControl == null) {
            throw new IllegalStateException("El cartucho cargado no es Famicom Disk System");
        }
        return diskControl;
    }

    /**
     * Blocks are prefixed by their length. On read, a negative length or truncated input throws,
     * and loadState wraps that exception.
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
