package core.gameboy.shared.cartridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.gameboy.GbRom;
import org.junit.Test;

public class CartridgeTest {
    @Test
    public void headerGivesTypeFlagsAndSizes() {
        byte[] rom = GbRom.build(0x10, 1, 0x03, 0xC0);
        rom[0x146] = 0x03;
        rom[0x14B] = 0x33;
        GbRom.put(rom, 0x144, '0', '1');
        GbRom.fixChecksum(rom);
        Cartridge mbc3 = new Cartridge(rom);
        assertEquals("TEST", mbc3.getTitle());
        assertEquals("01", mbc3.getLicensee());
        assertTrue(mbc3.hasMbc3() && mbc3.hasRtc() && mbc3.hasBattery());
        assertFalse(mbc3.hasMbc1CompatibleBanking() || mbc3.hasMbc5());
        assertTrue(mbc3.isCgb() && mbc3.isSgb() && mbc3.isHeaderChecksumOk());
        assertEquals(0x10000, mbc3.getHeaderRomLength());
        assertEquals(4, mbc3.getMappedRomBankCount());
        assertEquals(0x8000, mbc3.getRamSizeBytes());
        assertEquals(4, mbc3.getRamBankCount());
        assertEquals(0, mbc3.getUnlicensedBoard());

        Cartridge mbc5 = new Cartridge(GbRom.build(0x1B, 0, 0x02, 0x00));
        assertTrue(mbc5.hasMbc5() && mbc5.hasBattery() && !mbc5.hasRtc() && !mbc5.isCgb());
        assertEquals("MBC5+RAM+BATTERY", mbc5.getCartridgeTypeName());
        assertTrue(new Cartridge(GbRom.build(0xFF, 0, 0x02, 0x00)).hasHuc1());
        assertTrue(new Cartridge(GbRom.build(0x06, 0, 0x00, 0x00)).hasMbc2());
        assertTrue(new Cartridge(GbRom.build(0xFC, 0, 0x04, 0x00)).hasGameBoyCamera());
        // A ROM-only header on a 64 KiB image is the plain 0x2000 bank board.
        assertEquals(2, new Cartridge(GbRom.build(0x00, 1, 0x00, 0x00)).getUnlicensedBoard());
        // Menu code storing to 0x5001 marks an NT board, to 0x2080 a Lasama board.
        assertEquals(1, new Cartridge(GbRom.build(0x01, 1, 0x00, 0x00, 0xEA, 0x01, 0x50)).getUnlicensedBoard());
        assertEquals(3, new Cartridge(GbRom.build(0x00, 1, 0x00, 0x00, 0xEA, 0x80, 0x20)).getUnlicensedBoard());
        // Two different images keep different save ids.
        assertFalse(mbc3.getStableId().equals(mbc5.getStableId()));
    }

    @Test
    public void badHeaderChecksumIsReported() {
        byte[] rom = GbRom.build(0x01, 0, 0x00, 0x00);
        rom[0x14D] ^= 0x01;
        assertFalse(new Cartridge(rom).isHeaderChecksumOk());
    }

    @Test
    public void mbc1MulticartNeedsLogosInItsGameBanks() {
        byte[] rom = GbRom.build(0x01, 5, 0x00, 0x00);
        assertFalse(new Cartridge(rom).isMbc1Multicart());
        GbRom.put(rom, 0x10 * 0x4000 + 0x104, logo());
        GbRom.put(rom, 0x20 * 0x4000 + 0x104, logo());
        assertTrue(new Cartridge(rom).isMbc1Multicart());
    }

    @Test
    public void sachenLogoIsFoundThroughScrambledAddresses() {
        assertEquals(0x155, Cartridge.sachenHeaderAddress(0x147));
        byte[] rom = GbRom.build(0x00, 0, 0x00, 0x00);
        int[] logo = logo();
        for (int i = 0; i < logo.length; i++) {
            rom[0x104 + i] = 0;
        }
        for (int i = 0; i < logo.length; i++) {
            rom[Cartridge.sachenHeaderAddress(0x104 + i)] = (byte) logo[i];
        }
        assertTrue(new Cartridge(rom).hasSachenMmc1());
    }

    private static int[] logo() {
        byte[] rom = GbRom.program();
        int[] logo = new int[48];
        for (int i = 0; i < logo.length; i++) {
            logo[i] = rom[0x104 + i] & 0xFF;
        }
        return logo;
    }
}
