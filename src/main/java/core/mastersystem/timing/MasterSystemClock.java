/*
 * Runs Z80 instructions until the VDP reports a completed frame, capped at twice the VDP's
 * per-frame cycle count; a frame flagged before the call is discarded first.
 */
package core.mastersystem.timing;

import core.mastersystem.cpu.Z80;
import core.mastersystem.vdp.Vdp;

public final class MasterSystemClock {
    private final Z80 cpu;
    private final Vdp vdp;

    public MasterSystemClock(Z80 cpu, Vdp vdp) {
        this.cpu = cpu;
        this.vdp = vdp;
    }

    public int runFrame() {
        vdp.consumeFrameReady();
        int executed = 0;
        int budget = vdp.cpuCyclesPerFrame() * 2;
        while (executed < budget) {
            // Counting at least one cycle per step keeps the cap reachable even when a step
            // reports zero or fewer cycles.
            executed += Math.max(1, cpu.step());
            if (vdp.consumeFrameReady()) {
                break;
            }
        }
        return executed;
    }

}
