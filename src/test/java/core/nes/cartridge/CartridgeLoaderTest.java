/*
 * Feeds iNES images built with TestRoms to CartridgeLoader and checks the mapper it picks, header
 * quirks, bank switching, battery RAM, mapper state and disk-image detection. PRG from banked()
 * starts every 8 KiB bank with its own number, so a read at the start of a window names the bank
 * mapped there. CHR from chrBanks() marks bank n with 0x40 + n.
 */
package core.nes.cartridge;

import core.nes.TestRoms;
import core.nes.mapper.AxromMapper;
import core.nes.mapper.Mapper;
import core.nes.mapper.Mmc1Mapper;
import core.nes.mapper.Mmc3Mapper;
import core.nes.mapper.Mmc5Mapper;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CartridgeLoaderTest {
    private final CartridgeLoader loader = new CartridgeLoader();

    /** PRG of the given size whose every 8 KiB bank starts with its own number. */
    private static TestRoms banked(int size) {
        TestRoms rom = new TestRoms(size);
        for (int bank = 0; bank < size / 0x2000; bank++) {
            rom.poke(bank * 0x2000, bank);
        }
        return rom;
    }

    private static byte[] chrBanks(int count) {
        byte[] chr = new byte[count * 0x2000];
        for (int bank = 0; bank < count; bank++) {
            chr[bank * 0x2000] = (byte) (0x40 + bank);
        }
        return chr;
    }

    @Test
    public void headerPicksMapperMirroringTrainerAndNes2Number() {
        Cartridge mmc1 = loader.load(banked(0x20000).ines(1, 0x01, new byte[0]));
        assertNotNull(mmc1.mapperAs(Mmc1Mapper.class));
        assertEquals(Mirroring.VERTICAL, mmc1.mapper().getMirroring());
        assertNull(mmc1.mapperAs(Mmc3Mapper.class));
        assertNotNull(loader.load(banked(0x8000).ines(5, 0, new byte[0])).mapperAs(Mmc5Mapper.class));

        // NES 2.0: flags 7 bits 2-3 = 10, mapper bits 8-11 in byte 8 (here 0 -> mapper 7).
        byte[] nes2 = banked(0x8000).ines(7, 0x08, new byte[0]);
        nes2[7] |= 0x08;
        Cartridge axrom = loader.load(nes2);
        assertNotNull(axrom.mapperAs(AxromMapper.class));

        // A trainer shifts PRG by 512 bytes.
        byte[] plain = TestRoms.nrom().poke(0, 0x5A).ines(0, 0x04, new byte[0x2000]);
        byte[] withTrainer = new byte[plain.length + 512];
        System.arraycopy(plain, 0, withTrainer, 0, 16);
        System.arraycopy(plain, 16, withTrainer, 16 + 512, plain.length - 16);
        assertEquals(0x5A, loader.load(withTrainer).cpuRead(0x8000));

        // Text in bytes 12-15 (old dumpers) leaves only the low mapper nibble.
        byte[] dirty = banked(0x8000).ines(0x11, 0, new byte[0]);
        dirty[12] = 'D';
        assertNotNull(loader.load(dirty).mapperAs(Mmc1Mapper.class));

        assertThrows(IllegalArgumentException.class, () -> loader.load(banked(0x8000).ines(99, 0, new byte[0])));
        assertThrows(IllegalArgumentException.class, () -> loader.load(new byte[] {'N', 'E', 'S'}));
    }

    @Test
    public void bankSwitchingThroughTheCartridge() {
        // MMC1: five serial writes to $E000 select 16 KiB bank 3 at $8000 (bank 7 stays at $C000).
        Cartridge mmc1 = loader.load(banked(0x20000).ines(1, 0, new byte[0]));
        // Bit 0 of 3 is shifted in low bit first over five writes: 1, 1, 0, 0, 0. The 16 KiB bank
        // 3 begins with 8 KiB bank 6, and the last 16 KiB bank, 7, begins with bank 14.
        for (int bit = 0; bit < 5; bit++) {
            mmc1.cpuWrite(0xE000, (3 >> bit) & 1);
        }
        assertEquals(6, mmc1.cpuRead(0x8000));
        assertEquals(14, mmc1.cpuRead(0xC000));

        // UxROM: 16 KiB bank at $8000, last bank fixed.
        Cartridge uxrom = loader.load(banked(0x20000).ines(2, 0, new byte[0]));
        uxrom.cpuWrite(0x8000, 5);
        // The 16 KiB bank 5 starts with 8 KiB bank 10.
        assertEquals(10, uxrom.cpuRead(0x8000));
        assertEquals(14, uxrom.cpuRead(0xC000));

        // CNROM: 8 KiB CHR bank.
        Cartridge cnrom = loader.load(banked(0x8000).ines(3, 0, chrBanks(4)));
        cnrom.cpuWrite(0x8000, 2);
        assertEquals(0x42, cnrom.mapper().ppuRead(0x0000));

        // AxROM: 32 KiB bank and one-screen mirroring from bit 4.
        Cartridge axrom = loader.load(banked(0x20000).ines(7, 0, new byte[0]));
        axrom.cpuWrite(0x8000, 0x12);
        // 0x12 selects 32 KiB bank 2, which starts with 8 KiB bank 8, and its bit 4 picks the
        // upper screen.
        assertEquals(8, axrom.cpuRead(0x8000));
        assertEquals(Mirroring.ONE_SCREEN_UPPER, axrom.mapper().getMirroring());

        // MMC3: R6 selects the 8 KiB bank at $8000; PRG mode 1 swaps it to $C000.
        Cartridge mmc3 = loader.load(banked(0x20000).ines(4, 0, chrBanks(1)));
        mmc3.cpuWrite(0x8000, 6);
        mmc3.cpuWrite(0x8001, 9);
        assertEquals(9, mmc3.cpuRead(0x8000));
        // 0x46 keeps register 6 selected and sets bit 6. Bank 9 moves to 0xC000, and 0x8000 gets
        // the second-to-last bank, 14 of 0 to 15.
        mmc3.cpuWrite(0x8000, 0x46);
        assertEquals(9, mmc3.cpuRead(0xC000));
        assertEquals(14, mmc3.cpuRead(0x8000));
    }

    @Test
    public void batteryRamSavesAndLoadsOnlyWithBattery() {
        Cartridge battery = loader.load(banked(0x20000).ines(4, 0x02, chrBanks(1)));
        // 0x02 in flags 6 marks a battery, and address 0x6123 lands at offset 0x123 of the 8 KiB
        // save.
        battery.cpuWrite(0x6123, 0x77);
        byte[] saved = battery.saveRam();
        assertEquals(0x2000, saved.length);
        assertEquals(0x77, saved[0x123]);

        Cartridge fresh = loader.load(banked(0x20000).ines(4, 0x02, chrBanks(1)));
        fresh.loadRam(saved);
        assertEquals(0x77, fresh.cpuRead(0x6123));
        assertArrayEquals(saved, fresh.saveRam());

        // Without the battery bit the save is empty.
        assertEquals(0, loader.load(TestRoms.nrom().ines(0, 0, new byte[0x2000])).saveRam().length);
    }

    @Test
    public void mapperStateRoundTripRestoresBanksInPlace() {
        Cartridge uxrom = loader.load(banked(0x20000).ines(2, 0, new byte[0]));
        Mapper mapper = uxrom.mapper();
        uxrom.cpuWrite(0x8000, 4);
        byte[] state = uxrom.saveState();
        uxrom.cpuWrite(0x8000, 1);
        uxrom.loadState(state);
        assertEquals(8, uxrom.cpuRead(0x8000));
        // loadState updates the existing mapper instead of replacing it. A state from a UxROM
        // cartridge is rejected by an NROM one.
        assertTrue(mapper == uxrom.mapper());
        assertThrows(IllegalArgumentException.class,
                () -> loader.load(banked(0x8000).ines(0, 0, new byte[0])).loadState(state));
    }

    @Test
    public void famicomDiskImagesAreDetected() {
        byte[] fwnes = new byte[16 + 65500];
        System.arraycopy("FDS\u001a".getBytes(StandardCharsets.ISO_8859_1), 0, fwnes, 0, 4);
        assertTrue(CartridgeLoader.isFamicomDiskSystemImage(fwnes));

        byte[] raw = new byte[65500];
        // A raw image is recognised by 0x01 followed by this text. Overwriting byte 5 below breaks
        // the text, and the check fails.
        raw[0] = 0x01;
        byte[] text = "*NINTENDO-HVC*".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, raw, 1, text.length);
        assertTrue(CartridgeLoader.isFamicomDiskSystemImage(raw));

        raw[5] = 'X';
        assertFalse(CartridgeLoader.isFamicomDiskSystemImage(raw));
        assertFalse(CartridgeLoader.isFamicomDiskSystemImage(TestRoms.nrom().nromImage()));
        assertFalse(CartridgeLoader.isFamicomDiskSystemImage(null));
        // Being detected as a disk image does not make the loader accept it.
        assertThrows(IllegalArgumentException.class, () -> loader.load(fwnes));
    }
}
