package core.mastersystem.cpu;

/**
 * What the Z80 sees of its machine: memory, I/O ports, the passing of time after each instruction
 * (the machine advances its video and sound there) and the data bus byte of an interrupt
 * acknowledge.
 */
public interface Z80Bus {
    int read(int address);

    void write(int address, int value);

    int in(int port);

    void out(int port, int value);

    /** Called after every instruction or interrupt response with the T-states it took. */
    default void tick(int cycles) {
    }

    /** The byte a device puts on the data bus when a maskable interrupt is accepted (IM 0 and IM 2). */
    default int acknowledgeInterrupt() {
        return 0xFF;
    }
}
