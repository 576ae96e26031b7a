package core.rpgmaker.backends.rgss.runtime;

/** A rendered RGSS frame: viewport size and its ARGB pixels, row by row. */
public interface RgssFrameSnapshot {
    int viewportWidth();

    int viewportHeight();

    int[] argbPixels();
}
