package com.pelririo.nelkanoandroid;

/** Converts pending catch-up frames into remaining time credit. */
final class NdsFramePacing {
  private NdsFramePacing() {}

  static long catchUpCreditNanos(long catchUpFrames, long framesPerSecond, long elapsedNanos) {
    if (catchUpFrames <= 0) {
      return 0;
    }
    // For example, 3 frames at 60 fps give 50,000,000 ns, minus elapsed time, floored at zero.
    return Math.max(0, catchUpFrames * 1_000_000_000L / framesPerSecond - elapsedNanos);
  }
}
