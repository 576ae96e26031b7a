package core.nes.ppu;

import core.nes.TestRoms;
import core.nes.cartridge.Cartridge;
import core.nes.cartridge.CartridgeLoader;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PpuTest {
    private static final int DOTS_PER_LINE = 341;
    private static final int RED = 0xFF982220;
    private static final int BLACK = 0xFF000000;

    private final Ppu ppu = new Ppu();

    @Before
    public void setUp() {
        // Tile 1 of the test CHR is solid colour 1; vertical mirroring.
        ppu.insertCartridge(new CartridgeLoader().load(TestRoms.nrom().nromImage()));
        ppu.reset();
    }

    private void vramWrite(int address, int... values) {
        ppu.writeRegister(0x2006, address >>> 8);
        ppu.writeRegister(0x2006, address & 0xFF);
        for (int value : values) {
            ppu.writeRegister(0x2007, value);
        }
    }

    private void setUpScreen() {
        vramWrite(0x3F00, 0x0F, 0x16);
        vramWrite(0x3F11, 0x16);
        vramWrite(0x2000, 0x01);
        vramWrite(0x2082, 0x01);
        vramWrite(0x0000);
    }

    private int pixel(int x, int y) {
        return ppu.getFrameBuffer()[y * 256 + x];
    }

    @Test
    public void paletteAndNametableRenderAndScrollMovesThem() {
        setUpScreen();
        ppu.writeRegister(0x2001, 0x0A);
        // The first frame after reset lacks the two tiles prefetched on the pre-render line.
        ppu.step(DOTS_PER_LINE * 262 * 2);
        assertEquals(RED, pixel(0, 0));
        assertEquals(RED, pixel(7, 7));
        assertEquals(BLACK, pixel(8, 0));
        assertEquals(BLACK, pixel(0, 8));
        assertEquals(0x16, ppu.peekMemory(0x3F01));
        // $3F10 mirrors the backdrop at $3F00.
        assertEquals(0x0F, ppu.peekMemory(0x3F10));

        ppu.writeRegister(0x2005, 4);
        ppu.writeRegister(0x2005, 8);
        // Written at the top of a frame, the vertical scroll takes hold on the next one.
        ppu.step(DOTS_PER_LINE * 262 * 2);
        // Scrolled 4 right and 8 down: the tile at row 4 (y 32) now starts at y 24, x 12.
        assertEquals(BLACK, pixel(0, 0));
        assertEquals(RED, pixel(12, 24));
        assertEquals(RED, pixel(19, 31));
        assertEquals(BLACK, pixel(20, 24));

        // Rendering off shows the backdrop.
        ppu.writeRegister(0x2001, 0x00);
        vramWrite(0x2000);
        ppu.step(DOTS_PER_LINE * 262);
        assertEquals(BLACK, pixel(12, 24));
    }

    @Test
    public void spriteZeroHitAndOverflowSetStatusDuringTheFrame() {
        setUpScreen();
        // Sprite 0 over the background tile at (16, 32); nine more sprites on line 100.
        ppu.writeRegister(0x2003, 0);
        for (int index = 0; index < 256; index++) {
            ppu.writeRegister(0x2004, 0xFF);
        }
        int[] sprite0 = {31, 1, 0, 16};
        for (int value : sprite0) {
            ppu.writeRegister(0x2004, value);
        }
        for (int index = 1; index <= 9; index++) {
            int[] sprite = {100, 1, 0, index * 10};
            for (int value : sprite) {
                ppu.writeRegister(0x2004, value);
            }
        }
        ppu.writeRegister(0x2001, 0x1E);
        ppu.step(DOTS_PER_LINE * 30);
        assertEquals(0, ppu.readRegister(0x2002) & 0x60);
        ppu.step(DOTS_PER_LINE * 215);
        assertEquals(0x60, ppu.readRegister(0x2002) & 0x60);
        assertEquals(RED, pixel(16, 32));
        // Cleared again on the pre-render line.
        ppu.step(DOTS_PER_LINE * 20);
        assertEquals(0, ppu.readRegister(0x2002) & 0x60);
    }

    @Test
    public void tallSpritesTakeTheirTableFromBitZero() {
        setUpScreen();
        ppu.writeRegister(0x2003, 0);
        for (int index = 0; index < 256; index++) {
            ppu.writeRegister(0x2004, 0xFF);
        }
        // 8x16 sprite, tile pair 0/1 from $0000, top at line 50: blank top half, solid bottom half.
        ppu.writeRegister(0x2003, 0);
        for (int value : new int[] {49, 0x00, 0, 100}) {
            ppu.writeRegister(0x2004, value);
        }
        ppu.writeRegister(0x2000, 0x28);
        ppu.writeRegister(0x2001, 0x1E);
        ppu.step(DOTS_PER_LINE * 262);
        assertEquals(BLACK, pixel(100, 53));
        assertEquals(RED, pixel(100, 58));
        assertEquals(RED, pixel(107, 65));
        assertEquals(BLACK, pixel(100, 66));
    }

    @Test
    public void mapperHooksCountScanlinesAndSupplyNametables() {
        Cartridge mmc3 = new CartridgeLoader().load(new TestRoms(0x8000).ines(4, 0, new byte[0x2000]));
        ppu.insertCartridge(mmc3);
        mmc3.cpuWrite(0xC000, 10);
        mmc3.cpuWrite(0xC001, 0);
        mmc3.cpuWrite(0xE001, 0);
        ppu.writeRegister(0x2001, 0x18);
        ppu.step(DOTS_PER_LINE * 10);
        assertFalse(mmc3.mapper().isIrqAsserted());
        ppu.step(DOTS_PER_LINE);
        assertTrue(mmc3.mapper().isIrqAsserted());

        // MMC5 with nametable 0 in ExRAM: tile 1 at the top left comes from $5C00.
        byte[] chr = new byte[0x2000];
        java.util.Arrays.fill(chr, 0x10, 0x18, (byte) 0xFF);
        Cartridge mmc5 = new CartridgeLoader().load(new TestRoms(0x8000).ines(5, 0, chr));
        ppu.insertCartridge(mmc5);
        ppu.reset();
        mmc5.cpuWrite(0x5105, 0x02);
        mmc5.cpuWrite(0x5C00, 0x01);
        setUpScreen();
        assertEquals(0, mmc5.cpuRead(0x5C82));
        ppu.writeRegister(0x2001, 0x0A);
        ppu.step(DOTS_PER_LINE * 262 * 2);
        assertEquals(RED, pixel(0, 0));
        assertEquals(BLACK, pixel(8, 0));
    }

    @Test
    public void vblankSetsStatusAndRequestsNmi() {
        ppu.writeRegister(0x2000, 0x80);
        ppu.step(DOTS_PER_LINE * 241 + 1);
        assertFalse(ppu.pollNmi());
        ppu.step(1);
        assertTrue(ppu.pollNmi());
        assertFalse(ppu.pollNmi());
        assertEquals(0x80, ppu.readRegister(0x2002) & 0x80);
        assertEquals(0, ppu.readRegister(0x2002) & 0x80);

        // Enabling NMI while the flag is still set raises it at once.
        ppu.writeRegister(0x2000, 0x00);
        ppu.step(DOTS_PER_LINE * 262);
        ppu.writeRegister(0x2000, 0x80);
        assertTrue(ppu.pollNmi());
    }

    @Test
    public void stateRoundTripRestoresMemoryAndTiming() {
        setUpScreen();
        ppu.writeRegister(0x2001, 0x0A);
        ppu.step(1234);
        byte[] state = ppu.saveState();
        // Two frames: lines drawn before the save are not part of the state.
        ppu.step(DOTS_PER_LINE * 262 * 2);
        int[] expected = ppu.getFrameBuffer().clone();

        vramWrite(0x3F01, 0x2A);
        ppu.step(5000);
        ppu.loadState(state);
        assertEquals(0x16, ppu.peekMemory(0x3F01));
        ppu.step(DOTS_PER_LINE * 262 * 2);
        assertArrayEquals(expected, ppu.getFrameBuffer());
    }
}
