package com.pelririo.nelkanoandroid;

final class NdsNative {
  static {
    // The library loads when the class first initializes. A load failure surfaces there.
    System.loadLibrary("nds_android");
  }

  private NdsNative() {}

  /**
   * The returned handle goes to every other method until destroy.
   */
  static native long create(String romPath);

  /** Creates a core configured from fixed parameters for reproducible runs. */
  static native long createDeterministic(
      String romPath,
      int frames,
      int steps,
      int buttons,
      int touchX,
      int touchY,
      int flags);

  /**
   * The handle must not be used after this call.
   */
  static native void destroy(long handle);

  static native boolean loadBackup(long handle, String backupPath);

  static native boolean loadRom(long handle, String romPath);

  static native boolean saveBackup(long handle, String backupPath);

  static native int audioSampleRateHz(long handle);

  static native byte[] drainAudioPcm16(long handle);

  static native boolean saveState(long handle, String path);

  static native boolean loadState(long handle, String path);

  static native void reset(long handle);

  static native void setTouch(long handle, int x, int y, boolean pressed);

  static native void setButton(long handle, int button, boolean pressed);

  static native void setPerformanceCountersEnabled(long handle, boolean enabled);

  static native void setRendererActive(long handle, boolean active);

  static native void setPerformanceCollectionEnabled(long handle, boolean enabled);

  static native long stepVideoCycles(long handle, int maxSteps, long maxCycles);

  static native void resetPerformance(long handle);

  static native double recentSpeedPercent(long handle);

  static native String performanceSummary(long handle);

  static native String debugSummary(long handle);

  static native long guestCycle(long handle);

  static native int debugFaultFlags(long handle);

  /**
   * Copies the latest presented upper screen (in {@code topPixels}) and lower
   * screen (in {@code bottomPixels}) as ARGB_8888 pixels.
   */
  static native boolean copyFramesArgb(
      long handle, int[] topPixels, int[] bottomPixels);

  /** Copies the latest presented frames only when they changed since the last copy. */
  static native boolean copyFramesArgbIfChanged(
      long handle, int[] topPixels, int[] bottomPixels);
}
