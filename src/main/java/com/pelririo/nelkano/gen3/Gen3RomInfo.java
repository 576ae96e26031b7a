package com.pelririo.nelkano.gen3;

/** Cartridge metadata read from the fixed Gen3 ROM header. */
public final class Gen3RomInfo {
    public final String title;
    public final String gameCode;
    public final Gen3Family family;
    /**
     * These flags keep FireRed and LeafGreen apart, which family FRLG does not.
     */
    public final boolean fireRed;
    public final boolean leafGreen;
    public final boolean ruby;
    public final boolean sapphire;

    /**
     * Null strings become "" and a null family becomes UNKNOWN, so startsWith checks need no null
     * guard.
     */
    Gen3RomInfo(String title, String gameCode, Gen3Family family,
                boolean fireRed, boolean leafGreen,
                boolean ruby, boolean sapphire) {
        this.title = title == null ? "" : title;
        this.gameCode = gameCode == null ? "" : gameCode;
        this.family = family == null ? Gen3Family.UNKNOWN : family;
        this.fireRed = fireRed;
        this.leafGreen = leafGreen;
        this.ruby = ruby;
        this.sapphire = sapphire;
    }

    public boolean isEmerald() {
        return family == Gen3Family.EMERALD;
    }
}
