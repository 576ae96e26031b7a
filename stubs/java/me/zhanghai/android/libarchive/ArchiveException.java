// Stand-in for libarchive-android's ArchiveException; see the class comment.
package me.zhanghai.android.libarchive;

import java.io.IOException;

/**
 * STAND-IN for libarchive-android's ArchiveException (its JNI libraries are Android-only): a
 * failure reported by the archive reader, with libarchive's error code.
 */
public class ArchiveException extends IOException {
    private final int code;

    public ArchiveException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ArchiveException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
