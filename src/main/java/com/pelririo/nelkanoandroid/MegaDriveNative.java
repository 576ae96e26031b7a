/*
 * Declares static JNI entry points into the megadrive_android library, which is loaded when the
 * class initializes. Every method except create takes the long handle that create returns. An
 * emulator instance is created first, then used for ROM and save loading, per-frame stepping,
 * input, frame and audio output, and state snapshots, and finally passed to destroy. The private
 * constructor blocks instantiation.
 */
package com.pelririo.nelkanoandroid;

final class MegaDriveNative {
    static {
        System.loadLibrary("megadrive_android");
    }

    private MegaDriveNative() {
    }

    static native long create();

    static native void destroy(long handle);

    static native boolean loadRom(long handle, String path);

    static native boolean loadRomBytes(long handle, byte[] romBytes, String path);

    static native boolean loadSave(long handle, String path);

    static native boolean saveSave(long handle, String path);

    static native void reset(long handle);

    static native int stepFrame(long handle);

    static native void setButton(long handle, int button, boolean pressed);

    static native boolean copyFrameArgb(long handle, int[] output);

    static native byte[] drainAudioPcm16(long handle);

    static native String debugSummary(long handle);

    static native int videoRefreshRateHz(long handle);

    static native int audioSampleRateHz(long handle);

    static native boolean loadState(long handle, byte[] stateBytes);

    static native byte[] saveState(long handle);
}
