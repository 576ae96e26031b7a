package core.mastersystem;

import core.mastersystem.common.SmsMachine;
import core.mastersystem.common.SmsRegion;
import core.mastersystem.cpu.Z80;
import core.mastersystem.input.SmsButton;

/** Sega Master System: 256x192 picture, two pad ports, and a pause button wired to the NMI. */
public final class MasterSystem extends SmsConsole {
    public MasterSystem() {
        super(SmsMachine.MASTER_SYSTEM);
    }

    /** NTSC (262 lines) or PAL (313 lines) timing; kept across loadRom. */
    public void setRegion(SmsRegion region) {
        applyRegion(region);
    }

    /** Port 1 or 2; START on either is the console's pause button. */
    public void setButtonPressed(int port, SmsButton button, boolean pressed) {
        setPadButton(port, button, pressed);
    }

    @Override
    void startButtonPressed(Z80 cpu) {
        cpu.requestNmi();
    }
}
