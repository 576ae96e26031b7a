package core.gameboy.gbc;

/**
 * The attribute byte of a background tile (VRAM bank 1 map) or a sprite (OAM byte 3): palette in
 * bits 0-2, VRAM bank in bit 3, X flip in bit 5, Y flip in bit 6 and priority in bit 7.
 */
public final class CgbTileAttributes {
    private final int value;

    public CgbTileAttributes(int value) {
        this.value = value & 0xFF;
    }

    public int paletteIndex() {
        return value & 0x07;
    }

    public int vramBank() {
        return value >> 3 & 1;
    }

    public boolean xFlip() {
        return (value & 0x20) != 0;
    }

    public boolean yFlip() {
        return (value & 0x40) != 0;
    }

    public boolean bgPriority() {
        return (value & 0x80) != 0;
    }
}
