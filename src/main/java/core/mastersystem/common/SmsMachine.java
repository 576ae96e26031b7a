package core.mastersystem.common;

/** The two machines around the same VDP: what part of the 256x192 picture shows and which palette. */
public enum SmsMachine {
    MASTER_SYSTEM(256, 192, 0, 0, false),
    // The Game Gear LCD shows the centre 160x144 of the picture.
    GAME_GEAR(160, 144, 48, 24, true);

    private final int visibleWidth;
    private final int visibleHeight;
    private final int viewportX;
    private final int viewportY;
    private final boolean gameGearPalette;

    SmsMachine(int visibleWidth, int visibleHeight, int viewportX, int viewportY, boolean gameGearPalette) {
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.gameGearPalette = gameGearPalette;
    }

    public int visibleWidth() {
        return visibleWidth;
    }

    public int visibleHeight() {
        return visibleHeight;
    }

    public int viewportX() {
        return viewportX;
    }

    public int viewportY() {
        return viewportY;
    }

    /** 12-bit colours in 64 bytes of CRAM instead of 6-bit colours in 32. */
    public boolean usesGameGearPalette() {
        return gameGearPalette;
    }
}
