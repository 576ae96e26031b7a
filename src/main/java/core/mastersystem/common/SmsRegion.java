package core.mastersystem.common;

/** Video timing: lines per frame and the CPU clock that goes with it. */
public enum SmsRegion {
    NTSC(262, 3_579_545),
    PAL(313, 3_546_893);

    private final int linesPerFrame;
    private final int cpuClockHz;

    SmsRegion(int linesPerFrame, int cpuClockHz) {
        this.linesPerFrame = linesPerFrame;
        this.cpuClockHz = cpuClockHz;
    }

    public int linesPerFrame() {
        return linesPerFrame;
    }

    public int cpuClockHz() {
        return cpuClockHz;
    }
}
