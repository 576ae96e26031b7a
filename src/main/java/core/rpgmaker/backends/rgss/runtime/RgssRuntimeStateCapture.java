package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.OutputStream;

/** A captured RPGMState, written out once; closing it frees the files it holds. */
public interface RgssRuntimeStateCapture extends AutoCloseable {
    void writeTo(OutputStream output) throws IOException;

    @Override
    void close() throws IOException;
}
