package core.nes.fds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The Disk System BIOS ROM (8 KiB at $E000-$FFFF).
 */
public final class FdsBios {
    public static final int SIZE = 0x2000;

    private FdsBios() {
    }

    public static boolean isValid(byte[] data) {
        return data != null && data.length == SIZE;
    }

    /**
     * Reads a BIOS file. An 8 KiB file is taken as is; a larger dump (with a header or padding)
     * gives its last 8 KiB, where the vectors live. Anything shorter is refused.
     */
    public static byte[] readPlausibleDefault(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        if (isValid(data)) {
            return data;
        }
        if (data.length > SIZE) {
            return Arrays.copyOfRange(data, data.length - SIZE, data.length);
        }
        throw new IOException("BIOS FDS invalida: " + data.length + " bytes");
    }
}
