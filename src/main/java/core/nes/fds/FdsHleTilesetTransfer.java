package core.nes.fds;

/**
 * PPUDATA tile transfer used by the FDS high-level BIOS tileset service.
 */
public final class FdsHleTilesetTransfer {

    public static final int LOAD_TILESET = 0xEBAF;
    public static final int INLINE_ARGUMENT_BYTES = 2;
    private static final int TILE_BYTES = 16;
    private static final int PLANE_BYTES = 8;
    private static final int READ_MODE = 0x02;
    private static final int FILL_WITH_FF = 0x01;
    private static final int FORMAT_MASK = 0x0C;

    private FdsHleTilesetTransfer() {
    }

    /**
     * @param inlineArgument address of the two-byte inline source pointer
     * @param methodByte bit 1 selects read mode, bit 0 the fill value, bits 2-3 the format
     *                   and bits 4-7 the low PPU address
     * @param tileCount 256 when zero
     * @param upperPpuAddress bits 0-5 become PPU address bits 8-13
     * @return cycles charged for the call
     */
    public static int writeFromInlinePointer(
            int inlineArgument,
            int methodByte,
            int tileCount,
            int upperPpuAddress,
            FdsHleMemory memory) {
        if (memory == null) {
            throw new IllegalArgumentException("Memoria FDS HLE requerida");
        }

        int source = read16(memory, inlineArgument);
        if ((methodByte & READ_MODE) != 0) {
            // el modo lectura no se emula; solo se cobra el coste base
            return 64;
        }

        // Only the low byte counts, and 0 means 256, so the largest transfer is 4096 bytes.
        int count = tileCount & 0xFF;
        if (count == 0) {
            count = 0x100;
        }

        // Example: upper 0x01 with method 0x50 gives 0x0150. Only the method's high nibble reaches
        // the address, so tiles always start on a 16-byte boundary.
        int destination = ((upperPpuAddress & 0x3F) << 8)
                | (methodByte & 0xF0);
        destination = destination & 0x3FFF;

        // The fill byte is only used by formats 0x04, 0x08 and 0x0C.
        int fill = (methodByte & FILL_WITH_FF) != 0 ? 0xFF : 0x00;
        for (int tile = 0; tile < count; tile++) {
            // Format 0x00 copies 16 bytes, 0x04 copies plane 0 and fills plane 1, and 0x08 fills
            // plane 0 and copies plane 1.
            switch (methodByte & FORMAT_MASK) {
                case 0x00:
                    for (int i = 0; i < TILE_BYTES; i++) {
                        memory.writePpu(destination, readSource(memory, source));
                        destination++;
                        source++;
                    }
                    break;
                case 0x04:
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(destination, readSource(memory, source));
                        destination++;
                        source++;
                    }
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(destination, fill);
                        destination++;
                    }
                    break;
                case 0x08:
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(destination, fill);
                        destination++;
                    }
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(destination, readSource(memory, source));
                        destination++;
                        source++;
                    }
                    break;
                default:
                    // el mismo plano de origen se escribe dos veces, la primera combinado con el relleno
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(
                                destination,
                                readSource(memory, source + i) ^ fill);
                        destination++;
                    }
                    for (int i = 0; i < PLANE_BYTES; i++) {
                        memory.writePpu(destination, readSource(memory, source + i));
                        destination++;
                    }
                    // Format 0x0C reads its plane by offset, so the source advances only 8 per
                    // tile even though 16 bytes are written.
                    source += PLANE_BYTES;
                    source &= 0xFFFF;
                    break;
            }
            // las direcciones PPU se envuelven en 14 bits y las de CPU en 16
            destination &= 0x3FFF;
            source &= 0xFFFF;
        }
        // Cost is 16 per tile whatever the format. Example: 2 tiles cost 64 + 32 = 96, while read
        // mode pays only the base 64.
        return 64 + count * TILE_BYTES;
    }

    private static int readSource(FdsHleMemory memory, int address) {
        // Source addresses 0xE000-0xFFFF come from FdsHleBiosTileData instead of memory.readCpu.
        int normalized = address & 0xFFFF;
        return normalized >= 0xE000
                ? FdsHleBiosTileData.read(normalized)
                : memory.readCpu(normalized);
    }

    private static int read16(FdsHleMemory memory, int address) {
        // Little-endian: the low byte is at address and the high byte at address + 1, with no wrap
        // applied.
        return memory.readCpu(address)
            | (memory.readCpu(address + 1) << 8);
    }
}
