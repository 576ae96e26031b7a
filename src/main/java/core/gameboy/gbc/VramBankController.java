package core.gameboy.gbc;

import java.io.Serializable;

/**
 * The two 8 KiB VRAM banks of the Color machine and the VBK (0xFF4F) selection. Bank 0 is the
 * array the bus and the picture unit share; bank 1 lives here.
 */
public final class VramBankController implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] bank0;
    private final byte[] bank1 = new byte[0x2000];
    private int selectedBank;

    public VramBankController(byte[] bank0) {
        this.bank0 = bank0;
    }

    public byte[] bankData(int bank) {
        return (bank & 1) == 0 ? bank0 : bank1;
    }

    public byte[] selectedBankData() {
        return bankData(selectedBank);
    }

    public int readVbk() {
        // Only bit 0 is stored; the other bits read as 1.
        return 0xFE | selectedBank;
    }

    public void writeVbk(int value) {
        selectedBank = value & 0x01;
    }
}
