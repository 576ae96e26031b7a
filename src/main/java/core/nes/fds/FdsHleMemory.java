/*
 * Memory view for HLE routines: CPU reads plus the loader's write targets.
 */
package core.nes.fds;

public interface FdsHleMemory extends FdsDiskFileLoader.Target {
    int readCpu(int address);
}
