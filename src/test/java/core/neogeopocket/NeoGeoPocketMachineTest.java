/*
 * Runs whole NeoGeoPocketColor and NeoGeoPocket machines on images from NgpRoms.rom(), whose code
 * starts at ENTRY. The tests check pixels drawn by a ROM, flash data written through the BIOS
 * vector call, button reads in a vblank handler, a state round trip, and the calls that work when
 * no ROM is loaded.
 */
package core.neogeopocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.neogeopocket.ngpc.NeoGeoPocketColor;
import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.neogeopocket.shared.input.NgpButton;
import org.junit.Test;

/** Whole machines with no BIOS image, running ROMs made here. */
public class NeoGeoPocketMachineTest {
    /**
     * Builds a 64 KB colour-flagged image and loads it into a fresh colour machine.
     */
    private static BaseNeoGeoPocket color(int... code) {
        BaseNeoGeoPocket machine = new NeoGeoPocketColor();
        machine.loadRom(NgpRoms.rom(0x10000, true, code));
        return machine;
    }

    @Test
    public void romDrawsAColouredTile() {
        BaseNeoGeoPocket machine = color(
                0x43, 0x10, 0xA0, 0, 0, 0x30, 0x55, 0x55,      // LD XHL,A010; LD WA,5555
                0x31, 0x08, 0x00, 0xF5, 0xED, 0x50,            // LD BC,8; LD (XHL+),WA
                0xD9, 0x1C, 0xFA,                              // DJNZ BC,-6
                0xF1, 0x00, 0x90, 0x00, 0x01,                  // LD (9000),1
                0xF1, 0x82, 0x82, 0x02, 0x0F, 0x00,            // LDW (8282),000F
                0x68, 0xFE);                                   // JR $
        machine.runFrame();
        machine.runFrame();
        int[] frame = machine.getFrameBuffer();
        // Colour word 0x000F comes out as opaque red, so its low four bits feed red. The top-left
        // 8 by 8 tile is red at both corners checked, while frame[8], just right of it, stays
        // white.
        assertEquals(0xFFFF0000, frame[0]);
        assertEquals(0xFFFF0000, frame[160 * 7 + 7]);
        assertEquals(0xFFFFFFFF, frame[8]);
        assertTrue(machine.hasVideoRenderActivity());
        // A count of zero shows every instruction in the snippet was executed as a known opcode.
        assertEquals(0, machine.getUnsupportedOpcodeCount());
    }

    @Test
    public void biosFlashCallsLeaveTheDataInSaveRam() {
        byte[] rom = NgpRoms.rom(0x10000, true,
                0xF1, 0x00, 0x40, 0x00, 0xAB,                  // LD (4000),AB
                0x17, 0x03, 0x21, 0x00, 0x22, 0x03,            // LDF 3; LD A,0; LD B,3
                0x20, 0x08, 0xF9,                              // LD W,8 (erase block); SWI 1
                0x21, 0x00, 0x31, 0x01, 0x00,                  // LD A,0; LD BC,1
                0x42, 0x00, 0xC0, 0, 0, 0x43, 0x00, 0x40, 0, 0, // LD XDE,C000; LD XHL,4000
                0xE2, 0x18, 0xFE, 0xFF, 0x24, 0xB4, 0xE8,      // LD XIX,(FFFE18); CALL XIX
                0x17, 0x00, 0x68, 0xFE);                       // LDF 0; JR $
        BaseNeoGeoPocket machine = new NeoGeoPocketColor();
        machine.loadRom(rom);
        machine.runFrame();
        // Cartridge offset 0xC000 appears at 0x20C000. It holds the 0xAB first stored at 0x4000,
        // so the copy through the vector at FFFE18 reached flash.
        assertEquals(0xAB, machine.read8(0x20C000));
        byte[] save = machine.saveRam();
        assertTrue(save.length > 0);

        BaseNeoGeoPocket fresh = new NeoGeoPocketColor();
        fresh.loadRom(rom);
        // A fresh machine shows only the zeroed ROM byte there until the save is loaded.
        assertEquals(0x00, fresh.read8(0x20C000));
        fresh.loadRam(save);
        assertEquals(0xAB, fresh.read8(0x20C000));
        assertEquals(0x00, fresh.read8(0x20C001));
        // The loaded save brings back the erase as well: 0x20C100, never programmed, reads 0xFF.
        assertEquals(0xFF, fresh.read8(0x20C100));
    }

    @Test
    public void gameReadsButtonsInItsVblankHandler() {
        BaseNeoGeoPocket machine = new NeoGeoPocket();
        // The program stores 0x200060 at 6FCC, enables interrupts and spins. The bytes at offset
        // 0x60 read the buttons at 6F82 and copy them to 0x4000.
        machine.loadRom(NgpRoms.rom(0x10000, false,
                0x40, 0x60, 0x00, 0x20, 0x00,                  // LD XWA,200060
                0xF1, 0xCC, 0x6F, 0x60,                        // LD (6FCC),XWA
                0x06, 0x00, 0x68, 0xFE,                        // EI 0; JR $
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0xC1, 0x82, 0x6F, 0x21,                        // 60: LD A,(6F82)
                0xF1, 0x00, 0x40, 0x41, 0x07));                // LD (4000),A; RETI
        machine.setButtonPressed(NgpButton.A, true);
        machine.runFrame();
        // A reads as 0x10 and RIGHT as 0x08. releaseAllButtons clears A first, so the second frame
        // sees only RIGHT.
        assertEquals(0x10, machine.read8(0x4000));
        machine.releaseAllButtons();
        machine.setButtonPressed(NgpButton.RIGHT, true);
        machine.runFrame();
        assertEquals(0x08, machine.read8(0x4000));
    }

    @Test
    public void stateRoundTripResumes() {
        BaseNeoGeoPocket machine = color(0x43, 0x00, 0x40, 0, 0, // LD XHL,4000
                0x83, 0x61, 0xC9, 0xC8, 0x03, 0x68, 0xF9);      // INC 1,(XHL); ADD A,3; JR -7
        // The state is taken after frame one; then the counter and PC after frame two are
        // recorded. Restoring and running one frame must reproduce both, even though a third frame
        // ran in between.
        machine.runFrame();
        byte[] state = machine.saveState();
        machine.runFrame();
        int counter = machine.read8(0x4000);
        int pc = machine.getPc();
        machine.runFrame();
        machine.loadState(state);
        machine.runFrame();
        assertEquals(counter, machine.read8(0x4000));
        assertEquals(pc, machine.getPc());
    }

    @Test
    public void noRomMachineAnswersTheAppsCalls() {
        BaseNeoGeoPocket machine = new NeoGeoPocket();
        // With no cartridge, saveRam() is empty and loadRam() and setAudioEnabled() do not throw.
        // Only runFrame() refuses, with IllegalStateException.
        assertEquals(0, machine.saveRam().length);
        machine.loadRam(new byte[] {1, 2, 3});
        machine.setAudioEnabled(false);
        assertEquals(0, machine.drainAudioPcm16().length);
        assertFalse(machine.hasCartridge());
        assertThrows(IllegalStateException.class, machine::runFrame);
    }
}
