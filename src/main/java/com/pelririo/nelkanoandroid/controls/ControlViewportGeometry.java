/*
 * Fits a virtual editor canvas with a fixed long-to-short ratio into a view, scaled uniformly,
 * centered horizontally and pinned to the top. By default the short side is preserved: a portrait
 * view keeps its width and a landscape view keeps its height. runtimeCenterX and runtimeCenterY
 * turn saved normalized positions back into view coordinates, measured against the scaled canvas
 * size.
 */
package com.pelririo.nelkanoandroid.controls;

final class ControlViewportGeometry {
    /**
     * Long-side / short-side ratio of the editor's virtual canvas.
     */
    static final float LONG_SIDE_RATIO = 1.58f;

    final float virtualWidth;
    final float virtualHeight;
    final float scale;
    final float left;
    final float top;

    static ControlViewportGeometry create(float viewWidth, float viewHeight) {
        return create(viewWidth, viewHeight, viewWidth <= viewHeight);
    }

    static ControlViewportGeometry create(float viewWidth,
                                          float viewHeight,
                                          boolean preserveWidth) {
        float safeWidth = Math.max(1f, viewWidth);
        float safeHeight = Math.max(1f, viewHeight);
        float virtualWidth;
        float virtualHeight;
        if (preserveWidth) {
            virtualWidth = safeWidth;
            virtualHeight = virtualWidth * LONG_SIDE_RATIO;
        } else {
            virtualHeight = safeHeight;
            virtualWidth = virtualHeight * LONG_SIDE_RATIO;
        }
        // Example: a 1920x1080 landscape view gives a 1706.4x1080 canvas, scale = min(1.125, 1) =
        // 1, and left = (1920 - 1706.4) / 2 = 106.8. A 1080x1920 portrait view gives a 1080x1706.4
        // canvas with scale 1 and left 0.
        float scale = Math.min(safeWidth / virtualWidth, safeHeight / virtualHeight);
        float left = (safeWidth - virtualWidth * scale) * 0.5f;
        // The canvas is always anchored to the top edge.
        float top = 0f;
        return new ControlViewportGeometry(virtualWidth, virtualHeight, scale, left, top);
    }

    private ControlViewportGeometry(float virtualWidth,
                                    float virtualHeight,
                                    float scale,
                                    float left,
                                    float top) {
        this.virtualWidth = virtualWidth;
        this.virtualHeight = virtualHeight;
        this.scale = scale;
        this.left = left;
        this.top = top;
    }

    /**
     * Rounded to whole pixels and never below 1.
     */
    int pixelWidth() { return Math.max(1, Math.round(virtualWidth * scale)); }
    int pixelHeight() { return Math.max(1, Math.round(virtualHeight * scale)); }

    float runtimeCenterX(float normalizedX, float viewWidth) {
        return anchoredCenter(normalizedX, viewWidth, virtualWidth * scale);
    }

    float runtimeCenterY(float normalizedY, float viewHeight) {
        return anchoredCenter(normalizedY, viewHeight, virtualHeight * scale);
    }

    /**
     * Converts one normalized dimension to a view coordinate, keeping the
     * content anchored to the nearer edge of the view.
     */
    private static float anchoredCenter(float normalized,
                                        float viewSize,
                                        float contentSize) {
        float position = Math.max(0f, Math.min(1f, normalized));
        float safeView = Math.max(1f, viewSize);
        // Content larger than the view is capped at the view size, so overflow is never negative.
        float safeContent = Math.max(1f, Math.min(safeView, contentSize));
        float overflow = safeView - safeContent;
        // A position at the exact middle maps to the center of the view, whatever the content
        // size.
        if (Math.abs(position - 0.5f) < 0.0001f) return safeView * 0.5f;
        // Positions left of center anchor the content at the start, and positions right of center
        // anchor it at the far edge. Example: view 1920, content 1706.4, overflow 213.6: position
        // 0.25 gives 426.6, and 0.75 gives 213.6 + 1279.8 = 1493.4, which is 426.6 from the right
        // edge.
        float contentStart = position <= 0.5f ? 0f : overflow;
        return contentStart + position * safeContent;
    }
}
