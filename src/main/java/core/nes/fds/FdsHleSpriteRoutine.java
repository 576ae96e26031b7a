/*
 * Patches a BIOS image: the sprite DMA entry gets a jump to a six-byte body written at 0xE580
 * through 0xE585.
 */
package core.nes.fds;

final class FdsHleSpriteRoutine {
    private static final int SPRITE_DMA = 0xE9C8;
    private static final int SPRITE_DMA_BODY = 0xE580;

    private FdsHleSpriteRoutine() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeJump(bios, SPRITE_DMA, SPRITE_DMA_BODY);
        FdsHleBiosWriter.writeBytes(bios, SPRITE_DMA_BODY, new int[] {
                0xA9, 0x02,
                0x8D, 0x14, 0x40,
                0x60
        });
    }
}
