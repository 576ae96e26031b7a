/*
 * Checks Cartridge header parsing and its flash command interface. command() sends the two unlock
 * writes, AA to 0x205555 and 55 to 0x202AAA, then a command byte to 0x205555. The tests cover
 * block erase, single-byte program and ID mode, and show that saveRam()/loadRam() carry flash
 * changes to a fresh cartridge.
 */
package core.neogeopocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.neogeopocket.shared.cartridge.Cartridge;
import core.neogeopocket.shared.cartridge.CartridgeLoader;
import org.junit.Test;

public class NgpCartridgeTest {
    private static void command(Cartridge cartridge, int value) {
        cartridge.write8(0x205555, 0xAA);
        cartridge.write8(0x202AAA, 0x55);
        cartridge.write8(0x205555, value);
    }

    @Test
    public void headerFieldsAndLicence() {
        Cartridge cartridge = new CartridgeLoader().load(NgpRoms.rom(0x10000, true));
        // The header title is twelve bytes with trailing spaces, which getTitle() returns trimmed.
        assertEquals("TEST GAME", cartridge.getTitle());
        assertEquals(NgpRoms.ENTRY, cartridge.getEntryPoint());
        assertEquals(0x10000, cartridge.getRomLength());
        assertEquals(0x10, cartridge.getModeByte());
        assertTrue(cartridge.hasValidLicenseHeader());
        byte[] unlicensed = NgpRoms.rom(0x10000, true);
        // Byte 1 is the L after the leading space; changing it alone makes the licence check fail.
        unlicensed[1] = 'X';
        assertFalse(new CartridgeLoader().load(unlicensed).hasValidLicenseHeader());
    }

    @Test
    public void programAndEraseAreSavedAndRestored() {
        byte[] rom = NgpRoms.rom(0x10000, false);
        Cartridge cartridge = new CartridgeLoader().load(rom);
        // 0x80, a second unlock pair, then 0x30 at an address erases the block holding 0x20C000.
        // That makes 0x20C123 read 0xFF.
        command(cartridge, 0x80);
        cartridge.write8(0x205555, 0xAA);
        cartridge.write8(0x202AAA, 0x55);
        cartridge.write8(0x20C000, 0x30);
        assertEquals(0xFF, cartridge.read8(0x20C123));
        command(cartridge, 0xA0);
        cartridge.write8(0x20C010, 0x5A);
        assertEquals(0x5A, cartridge.read8(0x20C010));
        // After 0x90, 0x200000 reads 0x98 instead of ROM. Writing 0xF0 there brings back the ROM
        // byte.
        command(cartridge, 0x90);
        assertEquals(0x98, cartridge.read8(0x200000));
        cartridge.write8(0x200000, 0xF0);
        assertEquals(rom[0] & 0xFF, cartridge.read8(0x200000));

        byte[] save = cartridge.saveRam();
        Cartridge fresh = new CartridgeLoader().load(rom);
        // A fresh load shows the zeroed ROM byte. After loadRam(), the programmed and erased bytes
        // return, and saveRam() is byte-for-byte unchanged.
        assertEquals(0x00, fresh.read8(0x20C010));
        fresh.loadRam(save);
        assertEquals(0x5A, fresh.read8(0x20C010));
        assertEquals(0xFF, fresh.read8(0x20C123));
        assertArrayEquals(save, fresh.saveRam());
    }

    @Test
    public void badCommandSequenceIsIgnored() {
        byte[] rom = NgpRoms.rom(0x10000, false);
        Cartridge cartridge = new CartridgeLoader().load(rom);
        cartridge.write8(0x205555, 0xAA);
        // The second unlock write goes to 0x202AAB, so no program command starts. The following
        // writes change nothing, and saveRam() stays empty.
        cartridge.write8(0x202AAB, 0x55);
        cartridge.write8(0x205555, 0xA0);
        cartridge.write8(0x200050, 0x00);
        cartridge.write8(0x200020, 0x00);
        assertEquals(rom[0x20] & 0xFF, cartridge.read8(0x200020));
        assertEquals(0, cartridge.saveRam().length);
    }
}
