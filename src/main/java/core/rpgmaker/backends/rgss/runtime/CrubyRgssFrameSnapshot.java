package core.rpgmaker.backends.rgss.runtime;

/**
 * The frame published by the CRuby runtime. The pixel array is the runtime's front buffer, not a
 * copy; frame is the runtime's frame count and revision the host's frame revision.
 */
record CrubyRgssFrameSnapshot(int viewportWidth, int viewportHeight, int[] argbPixels,
                              int frame, long revision) implements RgssFrameSnapshot {
}
