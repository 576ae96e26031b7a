/*
 * Maps a touch on a view to a pixel of a source image drawn centered and letterboxed in that view.
 * It also reports whether the touch fell on the image at all.
 */
package com.pelririo.nelkano.secondscreen;

final class TouchCoordinateMapper {
    private TouchCoordinateMapper() {}

    static Point map(float touchX, float touchY, int viewWidth, int viewHeight,
                     int sourceWidth, int sourceHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return new Point(0, 0, false);
        }
        // The smaller axis ratio makes the whole image fit. For example, a 1000x600 view showing
        // 256x192 gives min(3.906, 3.125) = 3.125. The image renders at 800x600 with offsetX 100
        // and offsetY 0.
        float scale = Math.min(viewWidth / (float) sourceWidth,
                viewHeight / (float) sourceHeight);
        float renderedWidth = sourceWidth * scale;
        float renderedHeight = sourceHeight * scale;
        float offsetX = (viewWidth - renderedWidth) * 0.5f;
        float offsetY = (viewHeight - renderedHeight) * 0.5f;
        // Touches in the letterbox bars, or at or past the far edge, give the same not-inside
        // result as invalid sizes.
        if (touchX < offsetX || touchY < offsetY
                || touchX >= offsetX + renderedWidth || touchY >= offsetY + renderedHeight) {
            return new Point(0, 0, false);
        }
        // Clamping keeps float rounding within the source. In the example above, touch x 500 gives
        // (500 - 100) / 3.125 = 128.
        int x = Math.min(sourceWidth - 1, Math.max(0, (int) ((touchX - offsetX) / scale)));
        int y = Math.min(sourceHeight - 1, Math.max(0, (int) ((touchY - offsetY) / scale)));
        return new Point(x, y, true);
    }

    static final class Point {
        final int x;
        final int y;
        final boolean inside;

        Point(int x, int y, boolean inside) {
            this.x = x;
            this.y = y;
            this.inside = inside;
        }
    }
}
