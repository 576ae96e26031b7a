/*
 * Runs one HLE step. It compares the CPU's PC with known BIOS entry addresses, performs the
 * matching routine in Java against boot memory, and completes the subroutine with the new
 * registers. It returns the cycles consumed, or 0 when no routine matched, so the caller knows
 * whether to run the CPU normally. Raw disk entries are tried before the load-files entry, and
 * both report their disk side through SideSelection.
 */
package core.nes.fds;

import core.nes.cpu.CpuRegisters;

public final class FdsHleRoutineDispatcher {

    public int step(FdsHleMemory bootMemory,
                    FdsHleLoadFiles loadFiles,
                    FdsHleRawDiskRoutines rawDisk,
                    CpuAccess cpu,
                    SideSelection sideSelection) {
        // Without a load-files handler, no routine is emulated at all, including the VRAM, delay
        // and raw disk ones.
        if (loadFiles == null) {
            return 0;
        }
        // Registers are copied once up front. Each branch then reads from that snapshot and writes
        // only through a completeSubroutine call.
        CpuRegisters registers = cpu.copyRegisters();
        int pc = registers.getPc();
        // Prepare a single VRAM string from the inline pointer
        if (pc == 0xE8D2) {
            int inline = cpu.subroutineInlineArgumentAddress();
            cpu.completeSubroutine(
                    2,
                    FdsHleVramBuffer.prepareString(
                            inline,
                            registers.getA(),
                            registers.getX(),
                            registers.getY(),
                            bootMemory),
                    registers.getY());
            return 64;
        }
        // Prepare several VRAM strings from the inline pointer
        if (pc == 0xE8E1) {
            int inline = cpu.subroutineInlineArgumentAddress();
            cpu.completeSubroutine(
                    2,
                    FdsHleVramBuffer.prepareStrings(
                            inline,
                            registers.getA(),
                            registers.getX(),
                            bootMemory),
                    registers.getY());
            return 64;
        }
        // Flush the VRAM buffer
        if (pc == 0xE86A) {
            cpu.completeSubroutine(
                    0,
                    FdsHleVramBuffer.writeBuffer(bootMemory),
                    registers.getY());
            return 64;
        }
        if (pc == FdsHleMemoryFill.MEM_FILL) {
            int startPage = registers.getX();
            int endPage = registers.getY();
            // Y = 0 matches the 6502 fill loop, which leaves Y wrapped to 0 after the last page.
            // When start is past end, the fill never runs and Y stays unchanged.
            cpu.completeSubroutine(0,
                    FdsHleMemoryFill.fillPages(
                            registers.getA(),
                            startPage,
                            endPage,
                            bootMemory),
                    (startPage & 0xFF) <= (endPage & 0xFF) ? 0 : registers.getY());
            return 64;
        }
        // Short delay
        if (pc == 0xE149) {
            int flags = FdsHleDelay.shortDelayStatus(registers.getStatus(), registers.getA());
            cpu.completeSubroutineWithStatus(0, registers.getA(), registers.getY(), flags);
            return 131;
        }
        // Delay scaled by Y
        if (pc == 0xE153) {
            int cycles = FdsHleDelay.delayCycles(registers.getY());
            // Y is cleared, and the cycle count scales with the Y value passed in.
            cpu.completeSubroutine(0, registers.getA(), 0);
            return cycles;
        }
        // Wait for vblank
        if (pc == 0xE1B2) {
            int cycles = FdsHleVblankWait.waitCycles(bootMemory);
            cpu.completeSubroutinePreservingStatus(0, registers.getA(), registers.getY());
            return cycles;
        }
        // 16-bit random number
        if (pc == 0xE9B1) {
            FdsHleUtilityRoutines.Result result = FdsHleUtilityRoutines.random(
                    registers.getX(),
                    registers.getY(),
                    bootMemory);
            cpu.completeSubroutineWithRegisters(
                    0,
                    result.a(),
                    result.x(),
                    result.y());
            return 96;
        }
        // Counter logic
        if (pc == 0xE9D3) {
            FdsHleUtilityRoutines.Result result = FdsHleUtilityRoutines.counterLogic(
                    registers.getA(),
                    registers.getX(),
                    registers.getY(),
                    bootMemory);
            cpu.completeSubroutineWithRegisters(
                    0,
                    result.a(),
                    result.x(),
                    result.y());
            return 96;
        }
        // Tileset transfer from the inline pointer
        if (pc == 0xEBAF) {
            int cycles = FdsHleTilesetTransfer.writeFromInlinePointer(
                    cpu.subroutineInlineArgumentAddress(),
                    registers.getA(),
                    registers.getX(),
                    registers.getY(),
                    bootMemory);
            // A, Y and status come back unchanged, and the two inline pointer bytes are skipped.
            cpu.completeSubroutineWithStatus(
                    2,
                    registers.getA(),
                    registers.getY(),
                    registers.getStatus());
            return cycles;
        }
        if (pc == FdsHleObjectRoutine.UPLOAD_OBJECT) {
            FdsHleObjectRoutine.upload(bootMemory);
            cpu.completeSubroutine(0, registers.getA(), registers.getY());
            return 64;
        }
        if (rawDisk != null && rawDisk.handles(pc)) {
            // Syncing first makes the cursor read from the side chosen by the last load-files
            // call.
            sideSelection.syncRawDiskSide();
            FdsHleRawDiskRoutines.Result result = rawDisk.handle(
                    pc, registers.getA(), registers.getY(), registers.getStatus());
            if (result.handled()) {
                cpu.completeSubroutineWithStatus(
                        0, result.a(), result.y(), result.status());
                return result.cycles();
            }
        }
        if (pc != FdsHleLoadFiles.ROUTINE_ADDRESS) {
            return 0;
        }
        int inlineArgumentAddress = cpu.subroutineInlineArgumentAddress();
        FdsHleLoadFiles.Result result = loadFiles.loadFromInlineArguments(
                inlineArgumentAddress, bootMemory);
        // The side index is passed even on error, in which case it is -1.
        sideSelection.selectLoadedSide(result.selectedSideIndex());
        // Skips the four inline pointer bytes. A receives the error code and Y receives the count
        // of loaded files.
        cpu.completeSubroutine(
                FdsHleLoadFiles.INLINE_ARGUMENT_BYTES,
                result.errorCode(),
                result.loadedFileCount());
        return 64;
    }

    public interface CpuAccess {
        CpuRegisters copyRegisters();

        int subroutineInlineArgumentAddress();

        /**
         * step passes returnPops as 0, 2 or 4, matching the inline argument bytes that follow the
         * call.
         */
        void completeSubroutine(int returnPops, int accumulator, int yRegister);

        void completeSubroutinePreservingStatus(int returnPops, int accumulator, int yRegister);

        void completeSubroutineWithStatus(
                int returnPops, int accumulator, int yRegister, int status);

        void completeSubroutineWithRegisters(
                int returnPops, int accumulator, int indexX, int indexY);
    }

    public interface SideSelection {
        void syncRawDiskSide();

        void selectLoadedSide(int sideIndex);
    }
}
