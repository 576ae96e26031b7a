package core.gameboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.gameboy.gbc.GameBoyColor;
import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.cartridge.Cartridge;
import core.gameboy.shared.save.SaveStore;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class GameBoyTest {
    /**
     * Waits for LY 144, turns the LCD off, then runs the given code.
     */
    private static int[] withLcdOff(int... code) {
        int[] prefix = {0xF0, 0x44, 0xFE, 0x90, 0x20, 0xFA, 0xAF, 0xE0, 0x40};
        int[] all = new int[prefix.length + code.length];
        System.arraycopy(prefix, 0, all, 0, prefix.length);
        System.arraycopy(code, 0, all, prefix.length, code.length);
        return all;
    }

    private static void runFrames(BaseGameBoy machine, int frames) {
        for (int i = 0; i < frames; i++) {
            machine.runCycles(70224);
        }
    }

    @Test
    public void serialPortPrintsOk() {
        GameBoy machine = new GameBoy();
        machine.loadRom(GbRom.program(
            0x3E, 'O', 0xE0, 0x01, 0x3E, 0x81, 0xE0, 0x02,  // 0150 SB = 'O'; SC = 81
            0xF0, 0x02, 0xCB, 0x7F, 0x20, 0xFA,             // 0158 wait for SC bit 7 to clear
            0x3E, 'K', 0xE0, 0x01, 0x3E, 0x81, 0xE0, 0x02,
            0x18, 0xFE));
        runFrames(machine, 2);
        assertEquals("OK", machine.getSerialOutput());
    }

    @Test
    public void tileLoadedWithLcdOffShowsInTheFrame() {
        GameBoy machine = new GameBoy();
        machine.loadRom(GbRom.program(withLcdOff(
            0x21, 0x00, 0x80, 0x06, 0x08,   // LD HL,8000; LD B,8
            0x3E, 0xF0, 0x22, 0xAF, 0x22,   // rows: low F0, high 00 (colour 1 left, 0 right)
            0x05, 0x20, 0xF8,               // DEC B; JR NZ
            0x3E, 0xE4, 0xE0, 0x47,         // BGP = E4
            0x3E, 0x91, 0xE0, 0x40,         // LCDC = 91
            0x18, 0xFE)));
        runFrames(machine, 3);
        int[] frame = machine.getFrameBuffer();
        assertEquals(0xF0, machine.debugReadVramByte(0, 0));
        assertEquals(0xFFAAAAAA, frame[0]);
        assertEquals(0xFFFFFFFF, frame[4]);
        assertEquals(0xFFAAAAAA, frame[100 * 160 + 8 + 3]);
    }

    @Test
    public void colorRomPaletteShowsInTheFrame() {
        byte[] rom = GbRom.build(0x00, 0, 0x00, 0x80, withLcdOff(
            0x3E, 0x80, 0xE0, 0x68,         // BCPS = 80
            0x3E, 0x1F, 0xE0, 0x69,         // BCPD: palette 0 colour 0 = red
            0xAF, 0xE0, 0x69,
            0x3E, 0x91, 0xE0, 0x40,
            0x18, 0xFE));
        assertTrue(new Cartridge(rom).isCgb());
        GameBoyColor machine = new GameBoyColor();
        machine.loadRom(rom);
        runFrames(machine, 3);
        int[] frame = machine.getFrameBuffer();
        assertEquals(0xFFFF0000, frame[0]);
        assertEquals(0xFFFF0000, frame[frame.length - 1]);
    }

    @Test
    public void batteryRamAndStatesRoundTripAndResume() throws IOException {
        Map<String, byte[]> saves = new HashMap<>();
        SaveStore store = new SaveStore() {
            @Override
            public byte[] load(String key) {
                return saves.get(key);
            }

            @Override
            public void save(String key, byte[] data) {
                saves.put(key, data);
            }
        };
        // MBC1+RAM+BATTERY: enables RAM, stores 5A at A000, then counts at C000 for ever.
        byte[] rom = GbRom.build(0x03, 0, 0x02, 0x00,
            0x3E, 0x0A, 0xEA, 0x00, 0x00, 0x3E, 0x5A, 0xEA, 0x00, 0xA0,
            0x21, 0x00, 0xC0, 0x34, 0x18, 0xFD);
        GameBoy machine = new GameBoy();
        machine.setSaveStore(store);
        machine.loadRom(rom, "slot");
        machine.runCycles(1000);
        machine.saveRam();
        assertEquals(0x5A, saves.get("slot")[0] & 0xFF);

        GameBoy reloaded = new GameBoy();
        reloaded.setSaveStore(store);
        reloaded.loadRom(rom, "slot");
        reloaded.write8(0x0000, 0x0A);
        assertEquals(0x5A, reloaded.read8(0xA000));

        byte[] state = machine.saveState();
        machine.runCycles(5000);
        int counterAfter = machine.read8(0xC000);
        int[] frameAfter = machine.getFrameBuffer();
        machine.loadState(state);
        machine.runCycles(5000);
        assertEquals(counterAfter, machine.read8(0xC000));
        assertArrayEquals(frameAfter, machine.getFrameBuffer());

        GameBoyColor color = new GameBoyColor();
        color.loadRom(rom);
        assertThrows(IOException.class, () -> color.loadState(state));
    }

    @Test
    public void aSaveThatCouldNotBeReadIsNotOverwrittenWithBlankRam() {
        List<byte[]> written = new ArrayList<>();
        SaveStore store = new SaveStore() {
            @Override
            public byte[] load(String key) throws IOException {
                throw new IOException("unreadable");
            }

            @Override
            public void save(String key, byte[] data) {
                written.add(data);
            }
        };
        GameBoy machine = new GameBoy();
        machine.setSaveStore(store);
        machine.loadRom(GbRom.build(0x03, 0, 0x02, 0x00, 0x18, 0xFE), "slot");
        machine.runCycles(1000);
        machine.saveRam();
        assertTrue(written.isEmpty());
    }

    @Test
    public void huc3CartridgeRamKeepsTheTopBitOfEachByte() {
        GameBoy machine = new GameBoy();
        machine.loadRom(GbRom.build(0xFE, 0, 0x02, 0x00, 0x18, 0xFE));
        machine.write8(0x0000, 0x0A);
        machine.write8(0xA000, 0xA5);
        assertEquals(0xA5, machine.read8(0xA000));
    }
}
