/*
 * Holds an immutable snapshot of one visual object: the variable and class names it was found
 * under, position and depth, size, origin, zoom, source rectangle, blend type, an optional
 * viewport, opacity, visibility, disposal state and bitmap path. The three constructors chain from
 * shortest to longest, each filling the values it leaves out with defaults, and only the longest
 * one stores fields and normalizes them. Accessors return the stored values as they are.
 */
package core.rpgmaker.backends.rgss.runtime;

public final class RgssRubyVisualObject {
    private final String variableName;
    private final String className;
    private final int x;
    private final int y;
    private final int z;
    private final int width;
    private final int height;
    private final int ox;
    private final int oy;
    /**
     * Always positive: 100 is the default the shorter constructors pass, and any value of zero or
     * less is replaced by 100.
     */
    private final int zoomX;
    private final int zoomY;
    /**
     * The source rectangle fields and blendType are never negative; their default is 0.
     */
    private final int srcX;
    private final int srcY;
    private final int srcWidth;
    private final int srcHeight;
    private final int blendType;
    /**
     * When false, every viewport field is 0 if the object was built by either shorter constructor.
     */
    private final boolean hasViewport;
    private final int viewportX;
    private final int viewportY;
    private final int viewportWidth;
    private final int viewportHeight;
    private final int viewportOx;
    private final int viewportOy;
    private final int opacity;
    private final boolean visible;
    private final boolean disposed;
    private final String bitmapPath;

    /**
     * Fills in origin 0,0, zoom 100,100, an all-zero source rectangle, blend type 0 and no
     * viewport.
     */
    public RgssRubyVisualObject(String variableName, String className, int x, int y, int z, int width, int height,
                                int opacity, boolean visible, boolean disposed, String bitmapPath) {
        this(variableName, className, x, y, z, width, height, 0, 0, 100, 100, 0, 0, 0, 0, 0, opacity, visible, disposed, bitmapPath);
    }

    /**
     * Adds no viewport: hasViewport is false and all six viewport values are 0.
     */
    public RgssRubyVisualObject(String variableName, String className, int x, int y, int z, int width, int height,
                                int ox, int oy, int zoomX, int zoomY, int srcX, int srcY,
                                int srcWidth, int srcHeight, int blendType,
                                int opacity, boolean visible, boolean disposed, String bitmapPath) {
        this(variableName, className, x, y, z, width, height, ox, oy, zoomX, zoomY, srcX, srcY,
                srcWidth, srcHeight, blendType, false, 0, 0, 0, 0, 0, 0,
                opacity, visible, disposed, bitmapPath);
    }

    /**
     * Null names and bitmap path become empty strings, so accessors never return null. Position,
     * depth, size, origins, viewport position and opacity are stored as given; only zoom, the
     * source rectangle, blend type and viewport size are corrected.
     */
    public RgssRubyVisualObject(String variableName, String className, int x, int y, int z, int width, int height,
                                int ox, int oy, int zoomX, int zoomY, int srcX, int srcY,
                                int srcWidth, int srcHeight, int blendType,
                                boolean hasViewport, int viewportX, int viewportY, int viewportWidth,
                                int viewportHeight, int viewportOx, int viewportOy,
                                int opacity, boolean visible, boolean disposed, String bitmapPath) {
        this.variableName = variableName == null ? "" : variableName;
        this.className = className == null ? "" : className;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.ox = ox;
        this.oy = oy;
        // For example zoomX 0 or -50 becomes 100, while 150 stays 150.
        this.zoomX = zoomX <= 0 ? 100 : zoomX;
        this.zoomY = zoomY <= 0 ? 100 : zoomY;
        // Negative values clamp to 0, so srcX -8 becomes 0; there is no upper bound.
        this.srcX = Math.max(0, srcX);
        this.srcY = Math.max(0, srcY);
        this.srcWidth = Math.max(0, srcWidth);
        this.srcHeight = Math.max(0, srcHeight);
        this.blendType = Math.max(0, blendType);
        this.hasViewport = hasViewport;
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.viewportWidth = Math.max(0, viewportWidth);
        this.viewportHeight = Math.max(0, viewportHeight);
        this.viewportOx = viewportOx;
        this.viewportOy = viewportOy;
        // Opacity is not range-checked, so a value such as 300 or -1 is kept.
        this.opacity = opacity;
        this.visible = visible;
        this.disposed = disposed;
        this.bitmapPath = bitmapPath == null ? "" : bitmapPath;
    }

    public String variableName() {
        return variableName;
    }

    public String className() {
        return className;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int ox() {
        return ox;
    }

    public int oy() {
        return oy;
    }

    public int zoomX() {
        return zoomX;
    }

    public int zoomY() {
        return zoomY;
    }

    public int srcX() {
        return srcX;
    }

    public int srcY() {
        return srcY;
    }

    public int srcWidth() {
        return srcWidth;
    }

    public int srcHeight() {
        return srcHeight;
    }

    public int blendType() {
        return blendType;
    }

    public boolean hasViewport() {
        return hasViewport;
    }

    public int viewportX() {
        return viewportX;
    }

    public int viewportY() {
        return viewportY;
    }

    public int viewportWidth() {
        return viewportWidth;
    }

    public int viewportHeight() {
        return viewportHeight;
    }

    public int viewportOx() {
        return viewportOx;
    }

    public int viewportOy() {
        return viewportOy;
    }

    public int opacity() {
        return opacity;
    }

    public boolean visible() {
        return visible;
    }

    public boolean disposed() {
        return disposed;
    }

    public String bitmapPath() {
        return bitmapPath;
    }
}
