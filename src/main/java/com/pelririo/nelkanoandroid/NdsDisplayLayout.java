/*
 * Sizes the composed display for a screen mode and orientation, copies the two 256×192 screen
 * buffers into one row-major output buffer, and maps a touch on that output back to bottom-screen
 * coordinates. width and height set the shape that compose fills and that mapBottomTouch checks
 * bounds against. Both follow one layout: top over bottom in landscape, side by side otherwise,
 * and a single screen for TOP or BOTTOM.
 */
package com.pelririo.nelkanoandroid;

/** Pure layout rules for composing and hit-testing the two NDS screens. */
final class NdsDisplayLayout {
  static final int SCREEN_WIDTH = 256;
  static final int SCREEN_HEIGHT = 192;
  static final int SCREEN_PIXELS = SCREEN_WIDTH * SCREEN_HEIGHT;

  private NdsDisplayLayout() {}

  /**
   * Only BOTH in portrait doubles the width to 512; every other case is 256 wide.
   */
  static int width(NdsScreenMode screenMode, boolean landscape) {
    return screenMode == NdsScreenMode.BOTH && !landscape ? SCREEN_WIDTH * 2 : SCREEN_WIDTH;
  }

  static int height(NdsScreenMode screenMode, boolean landscape) {
    return screenMode == NdsScreenMode.BOTH && landscape ? SCREEN_HEIGHT * 2 : SCREEN_HEIGHT;
  }

  static int pixelCount(NdsScreenMode screenMode, boolean landscape) {
    return width(screenMode, landscape) * height(screenMode, landscape);
  }

  /**
   * With both screens shown, {@code landscape} stacks the bottom screen below the top one;
   * otherwise the two screens are placed side by side.
   */
  static void compose(
      int[] topPixels,
      int[] bottomPixels,
      int[] output,
      NdsScreenMode screenMode,
      boolean landscape) {
    // Null or short buffers make the call a no-op, leaving output untouched rather than throwing.
    if (topPixels == null
        || bottomPixels == null
        || output == null
        || topPixels.length < SCREEN_PIXELS
        || bottomPixels.length < SCREEN_PIXELS
        || output.length < pixelCount(screenMode, landscape)) {
      return;
    }
    if (screenMode == NdsScreenMode.TOP) {
      System.arraycopy(topPixels, 0, output, 0, SCREEN_PIXELS);
      return;
    }
    if (screenMode == NdsScreenMode.BOTTOM) {
      System.arraycopy(bottomPixels, 0, output, 0, SCREEN_PIXELS);
      return;
    }

    if (landscape) {
      System.arraycopy(topPixels, 0, output, 0, SCREEN_PIXELS);
      System.arraycopy(bottomPixels, 0, output, SCREEN_PIXELS, SCREEN_PIXELS);
      return;
    }

    // Each output row is 512 wide: for row 1 the top screen's row goes to 512–767 and the bottom
    // screen's row to 768–1023.
    for (int row = 0; row < SCREEN_HEIGHT; ++row) {
      int source = row * SCREEN_WIDTH;
      int target = row * SCREEN_WIDTH * 2;
      System.arraycopy(topPixels, source, output, target, SCREEN_WIDTH);
      System.arraycopy(
          bottomPixels, source, output, target + SCREEN_WIDTH, SCREEN_WIDTH);
    }
  }

  static boolean mapBottomTouch(
      NdsScreenMode screenMode, boolean landscape, int x, int y, int[] bottomPixel) {
    int width = width(screenMode, landscape);
    int height = height(screenMode, landscape);
    // bottomPixel is written only when true is returned, and a TOP layout never hits the bottom
    // screen.
    if (bottomPixel == null
        || bottomPixel.length < 2
        || x < 0
        || y < 0
        || x >= width
        || y >= height
        || screenMode == NdsScreenMode.TOP) {
      return false;
    }
    if (screenMode == NdsScreenMode.BOTTOM) {
      bottomPixel[0] = x;
      bottomPixel[1] = y;
      return true;
    }
    if (landscape) {
      if (y < SCREEN_HEIGHT) {
        return false;
      }
      bottomPixel[0] = x;
      bottomPixel[1] = y - SCREEN_HEIGHT;
      return true;
    }
    // Side by side, the left half is the top screen, so x=300, y=10 maps to bottom pixel (44, 10).
    if (x < SCREEN_WIDTH) {
      return false;
    }
    bottomPixel[0] = x - SCREEN_WIDTH;
    bottomPixel[1] = y;
    return true;
  }
}
