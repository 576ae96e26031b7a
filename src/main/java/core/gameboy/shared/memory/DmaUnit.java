/*
 * Copies 0xA0 bytes from a 256-byte-aligned source page into the OAM array, one byte per 4 cycles
 * after an 8-cycle start delay. start records the page, tick must be fed elapsed cycles with a
 * reader and the OAM array, and canAccessOam is false only while bytes are being copied.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class DmaUnit implements Serializable {
    private static final long serialVersionUID = 1L;
    private int dmaStartDelay;
    private int pendingDmaSource;
    private int dmaSource;
    private int dmaIndex;
    private int dmaCyclesRemaining;
    private int dmaCycleCounter;

    void start(int page) {
        // Calling start again during a transfer only sets the pending source; the running copy
        // continues until the new delay ends and begin resets it.
        pendingDmaSource = (page & 0xFF) << 8;
        dmaStartDelay = 8;
    }

    void tick(int cycles, SourceReader reader, byte[] oam) {
        while (dmaStartDelay > 0 && cycles > 0) {
            dmaStartDelay--;
            cycles--;
            if (dmaStartDelay == 0) {
                begin();
            }
        }
        if (dmaCyclesRemaining <= 0 || cycles <= 0) {
            return;
        }
        // Leftover cycles carry over between calls. For example, tick(10) right after start spends
        // 8 on the delay and keeps 2, so no byte is copied yet.
        dmaCycleCounter += cycles;
        while (dmaCyclesRemaining > 0 && dmaCycleCounter >= 4 && dmaIndex < 0xA0) {
            dmaCycleCounter -= 4;
            oam[dmaIndex] = (byte) reader.read(dmaSource + dmaIndex);
            dmaIndex++;
            dmaCyclesRemaining -= 4;
        }
        if (dmaIndex >= 0xA0) {
            dmaCyclesRemaining = 0;
            dmaCycleCounter = 0;
        }
    }

    boolean canAccessOam() {
        return dmaCyclesRemaining <= 0;
    }

    private void begin() {
        dmaSource = pendingDmaSource;
        dmaIndex = 0;
        dmaCycleCounter = 0;
        dmaCyclesRemaining = 0xA0 * 4;
    }

    interface SourceReader {
        int read(int address);
    }
}
