/*
 * Declares the entry points of the gba_android native library, which is loaded when the class
 * first initializes. Every method except create takes the long handle that create returns and
 * destroy releases. The methods cover BIOS and ROM loading, frame stepping, video and audio
 * output, save states, save files, buttons, memory reads, debug text and link event exchange.
 */
package com.pelririo.nelkanoandroid;

final class GbaNative {
    static {
        // If the library cannot be loaded, class initialization fails and no native method can be
        // called.
        System.loadLibrary("gba_android");
    }

    private GbaNative() {
    }

    static native long create();
    static native void destroy(long handle);
    static native boolean loadBios(long handle, String path);
    static native boolean loadRom(long handle, String path);
    static native void reset(long handle);
    static native boolean copyFrameArgb(long handle, int[] output);
    static native int[] frameArgb(long handle);
    static native int stepFrame(long handle);
    static native byte[] stepFrameLinkAware(long handle, byte[] linkIn);
    static native byte[] stepLinkSlice(long handle, byte[] linkIn, int cycles, boolean retainRemainder);
    static native byte[] saveState(long handle);
    static native boolean loadState(long handle, byte[] state);
    static native boolean isStateSaveSafe(long handle);
    static native byte[] drainAudioPcm16(long handle);
    static native int audioSampleRateHz(long handle);
    static native boolean loadSave(long handle, String path);
    static native boolean saveSave(long handle, String path);
    static native String debugSummary(long handle);
    static native String getTraces(long handle);
    static native String debugLinkSummary(long handle);
    static native int linkFrameCycles(long handle);
    /**
     * The cable session passes player id 0 or 1 and a player count of 2.
     */
    static native void enableLink(long handle, int playerId, int playerCount);
    static native void disableLink(long handle);
    static native void injectLinkEvents(long handle, byte[] eventsBuffer);
    static native byte[] drainLinkEvents(long handle);
    static native void setButton(long handle, int button, boolean pressed);
    static native byte[] readMemory(long handle, int address, int length);
}
