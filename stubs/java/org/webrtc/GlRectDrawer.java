// Stand-in for org.webrtc.GlRectDrawer: there is no GL surface here, so a draw records the last
// frame size and viewport it was asked to fill.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    private volatile int[] lastDraw = new int[6];

    private void record(int frameWidth, int frameHeight, int x, int y, int w, int h) {
        lastDraw = new int[] {frameWidth, frameHeight, x, y, w, h};
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        record(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        record(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        record(frameWidth, frameHeight, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    @Override
    public void release() {
    }
}
