/*
 * Holds fixed Neo Geo Pocket screen, timing, cartridge-header, interrupt and timer register values
 * as compile-time constants; the private constructor prevents instances.
 */
package core.neogeopocket.shared;

public final class NgpConstants {
    public static final int SCREEN_WIDTH = 160;
    public static final int SCREEN_HEIGHT = 152;
    public static final int FRAMES_PER_SECOND = 60;
    public static final int CPU_CLOCK_HZ = 6_144_000;
    public static final int SCANLINES_PER_FRAME = 199;
    /**
     * 6,144,000 / 60 = 102,400 cycles per frame; the divisor is the literal 60, not
     * FRAMES_PER_SECOND.
     */
    public static final int CYCLES_PER_FRAME = CPU_CLOCK_HZ / 60;
    public static final int CARTRIDGE_BASE = 0x200000;

    /**
     * Header offsets count from the start of the ROM image; the 12-byte title at 0x24 ends before
     * 0x30.
     */
    public static final int HEADER_LICENSE_OFFSET = 0x00;
    public static final int HEADER_TITLE_LENGTH = 12;
    public static final int HEADER_ENTRY_OFFSET = 0x1C;
    public static final int HEADER_CATALOG_OFFSET = 0x20;
    public static final int HEADER_SUB_CATALOG_OFFSET = 0x22;
    public static final int HEADER_MODE_OFFSET = 0x23;
    public static final int HEADER_TITLE_OFFSET = 0x24;

    public static final int INTERRUPT_VECTOR_TABLE = 0x6FB8;
    public static final int VIDEO_INTERRUPT_CONTROL_REGISTER = 0x8000;
    public static final int VBLANK_INTERRUPT_ENABLE_MASK = 0x80;
    public static final int VBLANK_INTERRUPT_INDEX = 0x05;
    public static final int VBLANK_INTERRUPT_LEVEL = 0x04;
    public static final int VBLANK_DMA_VECTOR = 0x0B;
    /**
     * Vector addresses are INTERRUPT_VECTOR_TABLE plus four bytes per index: 0x6FB8 + 5 × 4 =
     * 0x6FCC for VBLANK_INTERRUPT_INDEX, and 0x6FB8 + 7 × 4 = 0x6FD4 for timer 0.
     */
    public static final int VBLANK_VECTOR_ADDRESS = 0x6FCC;
    public static final int TIMER_INTERRUPT_BASE_INDEX = 0x07;
    /**
     * Four timer interrupts from index 7 cover indexes 7 to 10.
     */
    public static final int TIMER_INTERRUPT_COUNT = 0x04;
    public static final int TIMER_OPERATION_CONTROL_ADDRESS = 0x20;
    public static final int TIMER_FLIP_FLOP_CONTROL_ADDRESS = 0x25;
    public static final int TIMER0_THRESHOLD_ADDRESS = 0x22;
    public static final int TIMER1_THRESHOLD_ADDRESS = 0x23;
    public static final int TIMER2_THRESHOLD_ADDRESS = 0x26;
    public static final int TIMER3_THRESHOLD_ADDRESS = 0x27;
    public static final int TIMER0_INTERRUPT_LEVEL_ADDRESS = 0x73;
    /**
     * Timers 2 and 3 share one interrupt-level register.
     */
    public static final int TIMER23_INTERRUPT_LEVEL_ADDRESS = 0x74;
    public static final int TIMER0_DMA_VECTOR = 0x10;
    public static final int TIMER0_INTERRUPT_INDEX = 0x07;
    public static final int TIMER0_VECTOR_ADDRESS = 0x6FD4;
    public static final int TIMER0_ENABLE_MASK = 0x01;
    public static final int TIMER0_HBLANK_CLOCK_MASK = 0x80;
    public static final int TIMER01_MODE_ADDRESS = 0x24;

    private NgpConstants() {
    }
}
