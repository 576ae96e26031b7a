/*
 * Holds the screen width and height as an immutable pair; the constructor stores them as given,
 * with no range check.
 */
package core.rpgmaker.backends.rgss.runtime;

public final class RgssRuntimeConfig {
    private final int screenWidth;
    private final int screenHeight;

    public RgssRuntimeConfig(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }
}
