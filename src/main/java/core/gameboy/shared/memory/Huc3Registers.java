/*
 * Models a HuC3-style register window in which the low nibble given to writeSelect decides what
 * the shared address range does: it either accesses banked RAM or acts as a command port backed by
 * a 256-nibble clock memory. A write with select 11 stores a 3-bit command and a 4-bit argument. A
 * later write with select 13 and bit 0 clear runs that command through executeCommand, which sets
 * response and moves an 8-bit access address through the nibble memory. The caller owns the
 * external RAM array and bank number and passes them in on every access.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;

final class Huc3Registers implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] rtcNibbles = new byte[256];
    /**
     * Starts at 0, so before any writeSelect, reads return RAM contents but writes are ignored,
     * because only select 10 writes RAM.
     */
    private int select = 0;
    private int command;
    private int argument;
    private int response;
    private int accessAddress;
    private boolean ready = true;
    private boolean infraredOutputEnabled;

    void writeSelect(int value) {
        select = value & 0x0f;
    }

    int read(int address, byte[] externalRam, int externalRamBank) {
        switch (select) {
            case 0, 10 -> {
                return readRam(address, externalRam, externalRamBank);
            }
            case 12 -> {
                // Bit 7 is set, the command goes in bits 4-6 and the response in bits 0-3; for
                // example, command 3 with response 0xa reads as 0x80 | 0x30 | 0x0a = 0xba.
                return 0x80 | ((command & 0x07) << 4) | (response & 0x0f);
            }
            case 13 -> {
                return ready ? 0x81 : 0x80;
            }
            case 14 -> {
                return 0xc0;
            }
            default -> {
                return 0xff;
            }
        }
    }

    void write(int address, int value, byte[] externalRam, int externalRamBank) {
        // Masking to 7 bits leaves the command in bits 4-6 of the written byte, while the argument
        // is the low nibble; writing 0x35 stores command 3 and argument 5.
        int data = value & 0x7f;
        switch (select) {
            case 10 -> writeRam(address, value, externalRam, externalRamBank);
            case 11 -> {
                command = (data >> 4) & 0x07;
                argument = value & 0x0f;
            }
            case 13 -> {
                // Only a write with bit 0 clear runs the stored command; a write with bit 0 set
                // leaves all state unchanged.
                if ((value & 0x01) == 0) {
                    executeCommand();
                }
            }
            case 14 -> infraredOutputEnabled = (value & 0x01) != 0;
            default -> {
                // Read-only or undefined in the HuC3 register map.
            }
        }
    }

    boolean infraredOutputEnabled() {
        return infraredOutputEnabled;
    }

    private void executeCommand() {
        // ready is cleared and set again within this call, so reads with select 13 made after the
        // call return 0x81.
        ready = false;
        switch (command & 0x07) {
            case 1 -> {
                // Command 1 returns the nibble at the access address and advances the address,
                // wrapping from 0xff to 0x00, so repeated runs stream consecutive nibbles.
                response = rtcNibbles[accessAddress & 0xff] & 0x0f;
                accessAddress = (accessAddress + 1) & 0xff;
            }
            case 2 -> response = 1;
            case 3 -> {
                rtcNibbles[accessAddress & 0xff] = (byte) (argument & 0x0f);
                response = argument & 0x0f;
                accessAddress = (accessAddress + 1) & 0xff;
            }
            case 4 -> {
                // Commands 4 and 5 each replace one nibble of the access address; argument 2 with
                // command 4 and then argument 1 with command 5 give address 0x12.
                accessAddress = (accessAddress & 0xf0) | (argument & 0x0f);
                response = accessAddress & 0x0f;
            }
            case 5 -> {
                accessAddress = (accessAddress & 0x0f) | ((argument & 0x0f) << 4);
                response = (accessAddress >> 4) & 0x0f;
            }
            case 6 -> executeExtended(argument & 0x0f);
            default -> response = 0x0f;
        }
        ready = true;
    }

    private void executeExtended(int operation) {
        switch (operation) {
            case 0 -> {
                copyCurrentTimeToRtcWindow();
                response = 0;
            }
            case 1 -> response = 0;
            case 2 -> response = 1;
            case 14 -> response = 0;
            default -> response = 0;
        }
    }

    private void copyCurrentTimeToRtcWindow() {
        LocalDate date = LocalDate.now();
        LocalTime time = LocalTime.now();
        // Seconds go in nibbles 0-1, minutes since midnight in nibbles 2-4 and the day count in
        // nibbles 5-7, each stored low nibble first; 13:45 gives 825 = 0x339, stored as 9, 3, 3.
        int minutesSinceMidnight = time.getHour() * 60 + time.getMinute();
        // The mask keeps only the low 12 bits of the epoch day, so the day count wraps every 4096
        // days.
        int dayCounter = Math.max(0, (int) (date.toEpochDay() & 0x0fff));

        storeLittleEndianNibbles(0, time.getSecond(), 2);
        storeLittleEndianNibbles(2, minutesSinceMidnight, 3);
        storeLittleEndianNibbles(5, dayCounter, 3);
    }

    /**
     * Stores count nibbles of value, lowest first, and drops any bits above count*4; 59 seconds =
     * 0x3b is stored as 0xb, then 0x3.
     */
    private void storeLittleEndianNibbles(int start, int value, int count) {
        int current = value;
        for (int i = 0; i < count; i++) {
            rtcNibbles[(start + i) & 0xff] = (byte) (current & 0x0f);
            current >>= 4;
        }
    }

    private int readRam(int address, byte[] externalRam, int externalRamBank) {
        if (externalRam.length == 0) {
            return 0xff;
        }
        // Each bank spans 0x2000 bytes, so bank 2 at 0xa010 maps to 0x4000 + 0x0010 = 0x4010.
        // Out-of-range reads return 0xff, and an empty array behaves as absent RAM.
        int ramAddress = (externalRamBank * 0x2000) + (address & 0x1fff);
        if (ramAddress < externalRam.length) {
            return externalRam[ramAddress] & 0xff;
        }
        return 0xff;
    }

    private void writeRam(int address, int value, byte[] externalRam, int externalRamBank) {
        if (externalRam.length == 0) {
            return;
        }
        int ramAddress = (externalRamBank * 0x2000) + (address & 0x1fff);
        if (ramAddress < externalRam.length) {
            externalRam[ramAddress] = (byte) value;
        }
    }
}
