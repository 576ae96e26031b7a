/*
 * Immutable rectangle of four float edges in view pixels, with width and height derived from them.
 */
package com.pelririo.nelkano.online.projection;

/** An axis-aligned rectangle in view pixels, free of android.graphics. */
public final class FloatRect {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public FloatRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Negative when right is less than left, since no edge order is enforced.
     */
    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
