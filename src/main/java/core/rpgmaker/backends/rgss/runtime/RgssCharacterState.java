/*
 * Holds a map character's tile position and display attributes, and animates tile-to-tile
 * movement. The drawn position is interpolated between the previous and current tile over a frame
 * count derived from move speed. setTile starts or extends a glide, drawPixelX and drawPixelY turn
 * the state into pixel coordinates, and snapAnimation ends any glide at the current tile.
 */
package core.rpgmaker.backends.rgss.runtime;

final class RgssCharacterState {
    /**
     * Pixels per tile, used to turn tile coordinates into drawing coordinates.
     */
    private static final int TILE_SIZE = 32;

    int x;
    int y;
    int previousX;
    int previousY;
    int direction;
    int moveSpeed = 4;
    int moveFrequency = 3;
    int opacity = 255;
    int blendType;
    int animationId;
    int animationFramesRemaining;
    int animationFramesTotal;
    boolean through;
    boolean alwaysOnTop;
    boolean directionFixed;
    int moveFramesRemaining;
    int moveFramesTotal;
    int autonomousWait;
    int autonomousRouteIndex;

    RgssCharacterState(int x, int y, int direction, int opacity, int blendType) {
        this.x = x;
        this.y = y;
        this.previousX = x;
        this.previousY = y;
        this.direction = direction;
        this.opacity = clamp(opacity, 0, 255);
        this.blendType = Math.max(0, blendType);
    }

    int drawPixelX() {
        return interpolatedTilePixel(previousX, x, moveFramesRemaining, moveFramesTotal);
    }

    int drawPixelY() {
        return interpolatedTilePixel(previousY, y, moveFramesRemaining, moveFramesTotal);
    }

    /**
     * If a glide is already running, the new frames are added to both counters but the old start
     * tile is kept. The glide then runs from its original start to the newest tile instead of
     * restarting midway.
     */
    void setTile(int newX, int newY, boolean animated) {
        int oldX = x;
        int oldY = y;
        x = newX;
        y = newY;
        if (!animated || (oldX == newX && oldY == newY)) {
            snapAnimation();
            return;
        }
        int frames = movementFramesForSpeed(moveSpeed);
        if (moveFramesRemaining > 0) {
            moveFramesTotal += frames;
            moveFramesRemaining += frames;
            return;
        }
        previousX = oldX;
        previousY = oldY;
        moveFramesTotal = frames;
        moveFramesRemaining = frames;
    }

    void snapAnimation() {
        previousX = x;
        previousY = y;
        moveFramesRemaining = 0;
        moveFramesTotal = 0;
    }

    /**
     * Speed is clamped to 1..6, so speed 4 gives 10 frames, speed 1 gives 16 and speed 6 gives 6.
     */
    private static int movementFramesForSpeed(int speed) {
        int clamped = clamp(speed, 1, 6);
        return Math.max(4, 18 - clamped * 2);
    }

    /**
     * A weighted average of the two tiles. From tile 2 to tile 3 with 5 of 10 frames remaining,
     * (10+15)*32/10 = 80 pixels, halfway between 64 and 96. Integer division truncates any
     * fraction.
     */
    private static int interpolatedTilePixel(int from, int to, int remaining, int total) {
        if (total <= 0 || remaining <= 0 || from == to) {
            return to * TILE_SIZE;
        }
        return (from * remaining + to * (total - remaining)) * TILE_SIZE / total;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
