package core.gameboy.shared.save;

import java.io.IOException;

/**
 * Keeps battery RAM under a key (the save id). load may return null when nothing is stored.
 */
public interface SaveStore {
    byte[] load(String key) throws IOException;

    void save(String key, byte[] data) throws IOException;
}
