package com.pelririo.nelkano.gen3;

/** Supported Generation III base families used by the online layer. */
public enum Gen3Family {
    EMERALD("emerald"),
    FRLG("frlg"),
    RUBY_SAPPHIRE("ruby_sapphire"),
    /**
     * UNKNOWN carries an empty presence name rather than null.
     */
    UNKNOWN("");

    public final String presenceGame;

    Gen3Family(String presenceGame) {
        this.presenceGame = presenceGame;
    }
}
