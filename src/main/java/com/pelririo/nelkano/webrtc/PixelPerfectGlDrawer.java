/*
 * Wraps a stock GlRectDrawer and, before each draw call, switches every texture it is about to
 * sample to nearest-neighbor filtering for both minification and magnification. Each draw method
 * binds and configures its textures through setNearest, then forwards all arguments unchanged to
 * the delegate, so geometry, texture matrices and shaders stay the delegate's own. Because filter
 * settings belong to the texture object in OpenGL ES, they stay in effect for later draws of the
 * same texture.
 */
package com.pelririo.nelkano.webrtc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;

/**
 * Renders WebRTC textures through {@link GlRectDrawer} with nearest-neighbor
 * sampling instead of the default linear filtering, so scaled frames stay sharp.
 */
public final class PixelPerfectGlDrawer implements RendererCommon.GlDrawer {
    /**
     * Does all the actual drawing and owns the GL resources; this class only adjusts texture
     * parameters before each call.
     */
    private final GlRectDrawer delegate = new GlRectDrawer();

    @Override
    public void drawOes(int oesTextureId,
                        float[] texMatrix,
                        int frameWidth,
                        int frameHeight,
                        int viewportX,
                        int viewportY,
                        int viewportWidth,
                        int viewportHeight) {
        setNearest(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, 0);
        delegate.drawOes(
                oesTextureId,
                texMatrix,
                frameWidth,
                frameHeight,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
    }

    @Override
    public void drawRgb(int textureId,
                        float[] texMatrix,
                        int frameWidth,
                        int frameHeight,
                        int viewportX,
                        int viewportY,
                        int viewportWidth,
                        int viewportHeight) {
        setNearest(GLES20.GL_TEXTURE_2D, textureId, 0);
        delegate.drawRgb(
                textureId,
                texMatrix,
                frameWidth,
                frameHeight,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
    }

    @Override
    public void drawYuv(int[] yuvTextures,
                        float[] texMatrix,
                        int frameWidth,
                        int frameHeight,
                        int viewportX,
                        int viewportY,
                        int viewportWidth,
                        int viewportHeight) {
        // Texture i is bound on unit GL_TEXTURE0 + i, so a three-plane frame uses units 0, 1 and
        // 2.
        for (int index = 0; index < yuvTextures.length; index++) {
            setNearest(GLES20.GL_TEXTURE_2D, yuvTextures[index], index);
        }
        // The loop left the last plane's unit active; switching back to unit 0 matches the active
        // unit that drawOes and drawRgb leave behind.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        delegate.drawYuv(
                yuvTextures,
                texMatrix,
                frameWidth,
                frameHeight,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
    }

    @Override
    public void release() {
        delegate.release();
    }

    /**
     * Binds the texture on the given unit as a side effect, which changes the active unit for the
     * caller; GL_NEAREST as the min filter also means no mipmap levels are needed for the texture
     * to be complete.
     */
    private static void setNearest(int target, int textureId, int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    }
}
