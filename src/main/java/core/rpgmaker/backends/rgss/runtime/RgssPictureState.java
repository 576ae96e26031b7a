/*
 * Immutable snapshot of one displayed picture's settings: id, image name, origin, position, zoom,
 * opacity and blend type. Every value is stored exactly as given except a null name, which becomes
 * an empty string. No range checks are applied here.
 */
package core.rpgmaker.backends.rgss.runtime;

public final class RgssPictureState {
    private final int id;
    private final String name;
    private final int origin;
    private final int x;
    private final int y;
    private final int zoomX;
    private final int zoomY;
    private final int opacity;
    private final int blendType;

    public RgssPictureState(
        int id,
        String name,
        int origin,
        int x,
        int y,
        int zoomX,
        int zoomY,
        int opacity,
        int blendType
    ) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.origin = origin;
        this.x = x;
        this.y = y;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.opacity = opacity;
        this.blendType = blendType;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int origin() {
        return origin;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int zoomX() {
        return zoomX;
    }

    public int zoomY() {
        return zoomY;
    }

    public int opacity() {
        return opacity;
    }

    public int blendType() {
        return blendType;
    }
}
