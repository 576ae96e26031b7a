/*
 * Loads the ps1_android library once in a static initializer, records whether that worked, and
 * declares the JNI entry points. Most of them take the handle returned by create, which the
 * session treats as invalid when it is 0 and releases with destroy. The button constants are
 * single bits that are OR-ed into the controller mask; bits 1 and 2 have no constant here.
 */
package com.pelririo.nelkanoandroid;

final class Ps1Native {
    static final int BUTTON_SELECT = 1 << 0;
    static final int BUTTON_START = 1 << 3;
    static final int BUTTON_UP = 1 << 4;
    static final int BUTTON_RIGHT = 1 << 5;
    static final int BUTTON_DOWN = 1 << 6;
    static final int BUTTON_LEFT = 1 << 7;
    static final int BUTTON_L2 = 1 << 8;
    static final int BUTTON_R2 = 1 << 9;
    static final int BUTTON_L1 = 1 << 10;
    static final int BUTTON_R1 = 1 << 11;
    static final int BUTTON_TRIANGLE = 1 << 12;
    static final int BUTTON_CIRCLE = 1 << 13;
    static final int BUTTON_CROSS = 1 << 14;
    static final int BUTTON_SQUARE = 1 << 15;

    /**
     * Catching the load failure keeps class initialization from failing, so isAvailable can report
     * false and callers avoid the native methods.
     */
    private static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("ps1_android");
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private Ps1Native() {
    }

    static boolean isAvailable() {
        return AVAILABLE;
    }

    static native long create();

    static native void destroy(long handle);

    static native boolean loadCue(long handle, String cuePath);

    static native boolean prepareNoBiosDiscBoot(long handle);

    static native String[] inspectCue(String cuePath);

    static native void setControllerPressedMask(long handle, int port, int mask);

    static native int runFrame(long handle);

    static native boolean copyVideoInfo(long handle, int[] destination);

    static native boolean copyFrameArgb(long handle, int[] destination);

    /**
     * The session treats this as a count of int16 values and requests an even number of them.
     */
    static native int audioSamplesAvailable(long handle);

    static native int audioChannelCount(long handle);

    static native int audioSampleRateHz(long handle);

    /**
     * The session passes a sampleCount no larger than destination's length and returns this result
     * as the number copied.
     */
    static native int copyAudioPcm16(long handle, short[] destination, int sampleCount);

    static native byte[] saveState(long handle);

    static native boolean loadState(long handle, byte[] state);

    static native boolean canSaveState(long handle);

    static native boolean importMemoryCard(long handle, int slot, byte[] card);

    /**
     * The session writes a slot only while this is true and calls markMemoryCardPersisted after a
     * successful write.
     */
    static native boolean memoryCardDirty(long handle, int slot);

    static native byte[] exportMemoryCard(long handle, int slot);

    static native void markMemoryCardPersisted(long handle, int slot);

    static native String debugSummary(long handle);
}
