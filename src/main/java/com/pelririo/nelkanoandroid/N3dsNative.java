/*
 * Declares the JNI entry points of the native library "n3ds_android", which the static initializer
 * loads when the class is first used. Each method except create takes the long handle that create
 * returns, so one native instance is threaded through all calls. N3dsKeyboardUi treats a null
 * array from keyboardRequest or miiRequest as no pending request, and a null string from
 * submitKeyboard or submitMii as accepted, with any other string being an error code. The class
 * holds only static members.
 */
package com.pelririo.nelkanoandroid;

import android.view.Surface;

final class N3dsNative {
    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private N3dsNative() {}

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, so the
        // first use of the class fails.
        System.loadLibrary("n3ds_android");
    }

    /**
     * The returned handle is the first argument of every other method here.
     */
    static native long create(String dataPath, int rendererMode, int threadingMode,
            int rasterWorkers, boolean activateRecommendedProfile);
    static native void destroy(long handle);
    static native boolean loadRom(long handle, String path);
    static native boolean loadSystemFiles(long handle, String directory);
    static native boolean loadRomWithState(long handle, String contentUri, String stateUri);
    static native boolean saveState(long handle, String contentUri);
    static native boolean loadState(long handle, String contentUri);
    static native int runFrame(long handle);
    static native void reset(long handle);
    static native void resetPerformance(long handle);
    static native void setButton(long handle, int button, boolean pressed);
    static native void setTouch(long handle, int x, int y, boolean pressed);
    static native double[] fpsMeterSnapshot(long handle);
    static native double recentCapacityPercent(long handle);
    static native String performanceSummary(long handle);
    static native String displayTimingSnapshot(long handle);
    static native void setFpsMeterEnabled(long handle, boolean enabled);
    static native long captureStateSnapshot(long handle, String contentUri);
    /**
     * sessionHandle is meant to be the value returned by captureStateSnapshot.
     */
    static native boolean finishStateSnapshot(long handle, long sessionHandle);
    static native boolean persistStateSnapshot(long handle);
    static native byte[] drainAudioPcm16(long handle);
    static native int audioSampleRateHz(long handle);
    static native String lastError(long handle);
    static native boolean setProfileArm11JitRequested(long handle, boolean requested);
    static native boolean setProfileDirectVulkanRequested(long handle, boolean requested);
    static native boolean setVulkanSurface(long handle, Surface surface);
    static native boolean presentVulkan(long handle, boolean waitForResult);
    static native void clearVulkanSurface(long handle);
    static native boolean copyFramesArgb(long handle, int[] destinationTop, int[] destinationBottom);
    static native String[] miiRequest(long handle);
    /**
     * N3dsKeyboardUi expects exactly 11 fields, and miiRequest exactly 4; arrays of any other
     * length are ignored.
     */
    static native String[] keyboardRequest(long handle);
    static native String submitMii(long handle, long requestId, int button);
    static native String submitKeyboard(long handle, long requestId, int button, String text);

}
