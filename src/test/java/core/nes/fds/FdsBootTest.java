/*
 * Boots hand-built Famicom Disk System images through the Nes high-level BIOS path. The tests
 * check that the game runs, that LoadFiles switches sides, that the timer IRQ reaches the game's
 * handler, and that the drive streams block bytes under IRQ. bootSide builds a side whose two boot
 * files put a program at $6000 and a vector table at $DFF6, so each test steers reset and IRQ into
 * its own code. run advances the console by whole instructions.
 */
package core.nes.fds;

import core.nes.Nes;
import core.nes.apu.ExpansionAudioSource;
import core.nes.cartridge.Cartridge;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FdsBootTest {
    /** Boot file 1 at $DFF6: NMI vectors 1-3, reset, IRQ. */
    private static FdsTestDisk bootSide(int reset, int irq, int[] program) {
        return new FdsTestDisk(0, 1, 2)
                .file(0, 0x6000, 0, program)
                .file(1, 0xDFF6, 0, 0x30, 0x60, 0x30, 0x60, 0x30, 0x60, reset & 0xFF, reset >>> 8, irq & 0xFF, irq >>> 8);
    }

    private static void run(Nes nes, int cycles) {
        // Stops once at least cycles have been counted, so the total can overshoot by the length
        // of the last instruction.
        for (int done = 0; done < cycles; ) {
            done += nes.stepInstruction();
        }
    }

    @Test
    public void hleBootRunsTheGameWhichLoadsFilesFromTheOtherSide() {
        int[] program = new int[0x60];
        int[] code = {
            0xA9, 0xA5, 0x8D, 0x00, 0x03,
            0x20, 0xF8, 0xE1, 0x40, 0x60, 0x50, 0x60,
            0x8D, 0x01, 0x03, 0x8C, 0x02, 0x03,
            0x4C, 0x12, 0x60
        };
        System.arraycopy(code, 0, program, 0, code.length);
        // Disk id the game asks for: name TST and side number 1 at index 6, with 0xFF wildcards
        // elsewhere, so only side B can match.
        int[] id = {0xFF, 'T', 'S', 'T', 0xFF, 0xFF, 0x01, 0xFF, 0xFF, 0xFF};
        System.arraycopy(id, 0, program, 0x40, id.length);
        // File list at $6050 names file id 2, which only side B holds, at $6800.
        program[0x50] = 0x02;
        program[0x51] = 0xFF;
        program[0x30] = 0x40;
        FdsTestDisk sideB = new FdsTestDisk(1, 0, 1).file(2, 0x6800, 0, 0x42);

        Nes nes = new Nes();
        nes.loadFdsHle(FdsTestDisk.image(true, bootSide(0x6000, 0x6030, program), sideB));
        assertEquals(0x1E, nes.peekPpuMemory(0x0410) & 0x1E);
        run(nes, 20_000);
        assertEquals(0xA5, nes.peekCpuMemory(0x0300));
        assertEquals(0x53, nes.peekCpuMemory(0x0103));
        assertEquals(0x42, nes.peekCpuMemory(0x6800));
        assertEquals(0, nes.peekCpuMemory(0x0301));
        assertEquals(1, nes.peekCpuMemory(0x0302));
        assertEquals(0x6012, nes.getCpuRegisters().getPc());
        // LoadFiles chose side B, so the drive now holds it.
        assertEquals(2, nes.fdsSideCount());
        assertEquals(1, nes.currentFdsSide());
    }

    @Test
    public void sidesSwitchThroughTheDiskControl() {
        Nes nes = new Nes();
        nes.loadFdsHle(FdsTestDisk.image(false, bootSide(0x6000, 0x6000, new int[] {0x4C, 0x00, 0x60}),
                new FdsTestDisk(1, 0, 0)));
        assertTrue(nes.isFdsDiskInserted());
        assertEquals(0, nes.currentFdsSide());
        nes.ejectFdsDisk();
        assertFalse(nes.isFdsDiskInserted());
        // Bit 0 of $4032 reads set while the drive is empty and clear once a side is inserted.
        assertEquals(0x01, nes.peekCpuMemory(0x4032) & 0x01);
        nes.insertNextFdsSide();
        assertTrue(nes.isFdsDiskInserted());
        assertEquals(1, nes.currentFdsSide());
        assertEquals(0, nes.peekCpuMemory(0x4032) & 0x01);
        // The saved state records which side is inserted, so loading it undoes the later switch to
        // side 0.
        byte[] state = nes.saveState();
        nes.insertFdsSide(0);
        assertEquals(0, nes.currentFdsSide());
        nes.loadState(state);
        assertEquals(1, nes.currentFdsSide());
        assertThrows(IllegalArgumentException.class, () -> nes.insertFdsSide(2));

        Nes cartridgeNes = new Nes();
        cartridgeNes.loadRom(core.nes.TestRoms.nrom().nromImage());
        // A cartridge game has no disk, so FDS queries throw instead of answering.
        assertThrows(IllegalStateException.class, cartridgeNes::fdsSideCount);
    }

    @Test
    public void timerIrqReachesTheGameHandlerThroughTheBios() {
        int[] program = new int[0x30];
        int[] code = {
            0xA9, 0x00, 0x8D, 0x20, 0x40,
            0xA9, 0x10, 0x8D, 0x21, 0x40,
            0xA9, 0x03, 0x8D, 0x22, 0x40,
            0x58, 0x4C, 0x10, 0x60
        };
        System.arraycopy(code, 0, program, 0, code.length);
        int[] handler = {0xEE, 0x00, 0x03, 0xAD, 0x30, 0x40, 0x40};
        System.arraycopy(handler, 0, program, 0x20, handler.length);
        Nes nes = new Nes();
        nes.loadFdsHle(FdsTestDisk.image(false, bootSide(0x6000, 0x6020, program)));
        // Seven reloads take 7 × 4,097 = 28,679 of the 29,781 cycles, and boot time shifts the
        // count, hence the delta of 1 in the assertion.
        run(nes, 29_781);
        // A reload of $1000 fires every 4,097 cycles.
        assertEquals(7, nes.peekCpuMemory(0x0300), 1);
    }

    @Test
    public void driveStreamsBlockBytesWithIrqs() {
        byte[] disk = FdsTestDisk.image(false, bootSide(0x6000, 0x6000, new int[] {0x60}));
        FdsDiskImage image = FdsDiskImage.parse(disk);
        // Builds the cartridge straight from the parsed image and an HLE BIOS made from the
        // catalog's boot plan, without a Nes, so the test drives the disk registers by hand.
        Cartridge cartridge = FdsCartridgeFactory.create(image,
                FdsHleBios.create(FdsHleBootPlan.from(FdsDiskCatalog.parse(image))));
        // The mapper's expansion-audio clock also moves the drive, so clocking it is how the loop
        // advances the disk.
        ExpansionAudioSource clock = cartridge.mapperAs(ExpansionAudioSource.class);
        // Motor on, read mode, disk ready, byte IRQs on.
        cartridge.cpuWrite(0x4025, 0xC5);
        int[] received = new int[3];
        int count = 0;
        // Runs up to 5,000 chunks of 151 clocks (755,000 in all). Each chunk that ends with the
        // IRQ line up records one byte from $4031, until three are read.
        for (int chunk = 0; chunk < 5_000 && count < received.length; chunk++) {
            clock.clockExpansionAudio(151);
            if (cartridge.mapper().isIrqAsserted()) {
                received[count++] = cartridge.cpuRead(0x4031);
            }
        }
        // These are the side's first three bytes: disk info block code 0x01, then the start of
        // *NINTENDO-HVC*.
        assertArrayEquals(new int[] {0x01, '*', 'N'}, received);
        assertThrows(IllegalArgumentException.class, () -> FdsCartridgeFactory.create(image, new byte[10]));
    }
}
