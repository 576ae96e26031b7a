/*
 * Reports, once per input, that the presented frames' sampled fingerprint stayed the same for at
 * least STALL_NANOS. noteInput bumps an atomic epoch and may run on another thread.
 * captureIfStalled runs per frame: on a new epoch it restarts tracking, and any fingerprint change
 * restarts the stable timer. It emits one Capture once the timer passes the threshold. The other
 * fields are plain, so captureIfStalled and reset belong on one thread.
 */
package com.pelririo.nelkanoandroid;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Detects an interval after input where the presented framebuffers do not
 * change. A capture is emitted at most once for each input epoch.
 */
final class NdsFreezeProbe {
  static final long STALL_NANOS = 1_500_000_000L;
  private final AtomicLong inputEpoch = new AtomicLong();
  private long observedInputEpoch;
  private long capturedInputEpoch = -1L;
  private long stableSinceNanos;
  private int lastFingerprint;
  private boolean hasFingerprint;

  void reset() {
    observedInputEpoch = inputEpoch.get();
    // Marking the current epoch as captured suppresses any capture until the next noteInput.
    capturedInputEpoch = observedInputEpoch;
    stableSinceNanos = 0L;
    hasFingerprint = false;
  }

  void noteInput() {
    inputEpoch.incrementAndGet();
  }

  Capture captureIfStalled(
      int[] topPixels, int[] bottomPixel, long frameNanos) {
    long epoch = inputEpoch.get();
    if (epoch != observedInputEpoch) {
      observedInputEpoch = epoch;
      capturedInputEpoch = -1L;
      stableSinceNanos = 0L;
      hasFingerprint = false;
    }
    // Once an epoch has produced a Capture, later frames of that epoch return early without
    // hashing.
    if (capturedInputEpoch == epoch) return null;

    int fingerprint = fingerprint(topPixels, bottomPixel);
    if (!hasFingerprint) {
      hasFingerprint = true;
      lastFingerprint = fingerprint;
      stableSinceNanos = frameNanos;
      return null;
    }
    if (fingerprint != lastFingerprint) {
      lastFingerprint = fingerprint;
      stableSinceNanos = frameNanos;
      return null;
    }
    // Frames stable since 1.0 s and now at 2.6 s give stableNanos 1.6e9, reported as 1600 ms.
    long stableNanos = frameNanos - stableSinceNanos;
    if (stableNanos < STALL_NANOS) return null;

    if (capturedInputEpoch == epoch) return null;
    capturedInputEpoch = epoch;
    return new Capture(epoch, stableNanos / 1_000_000L, fingerprint);
  }

  /** Cheap hash of both framebuffers, sampled at about 64 points each. */
  private static int fingerprint(int[] topPixels, int[] bottomPixel) {
    int fingerprint = sample(1, topPixels);
    return sample(fingerprint, bottomPixel);
  }

  private static int sample(int fingerprint, int[] pixels) {
    if (pixels == null || pixels.length == 0) return fingerprint;
    // A 256×192 buffer gives stride 768, sampling indexes 0 to 48384 (64 points). Differing frames
    // that hash equal count as unchanged.
    int stride = Math.max(1, pixels.length / 64);
    for (int index = 0; index < pixels.length; index += stride) {
      fingerprint = fingerprint * 31 + pixels[index];
    }
    // Always include the last pixel, which the stride may skip.
    return fingerprint * 31 + pixels[pixels.length - 1];
  }

  static final class Capture {
    final long inputEpoch;
    final long stableMillis;
    final int fingerprint;

    Capture(long inputEpoch, long stableMillis, int fingerprint) {
      this.inputEpoch = inputEpoch;
      this.stableMillis = stableMillis;
      this.fingerprint = fingerprint;
    }
  }
}
