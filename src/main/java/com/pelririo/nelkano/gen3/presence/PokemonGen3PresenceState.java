/*
 * Immutable result of a presence read; invalid() marks failure with valid false and -1 for the map
 * and tile fields.
 */
package com.pelririo.nelkano.gen3.presence;

/** Pure-data live Gen 3 player presence. */
public final class PokemonGen3PresenceState {
    public final boolean valid;
    public final String game;       // game identifier, e.g. "frlg"
    public final int mapGroup;
    public final int mapNumber;
    public final int tileX;
    public final int tileY;

    public PokemonGen3PresenceState(boolean valid, String game,
            int mapGroup, int mapNumber, int tileX, int tileY) {
        this.valid = valid;
        // A null game becomes an empty string, so callers can compare it without a null check.
        this.game = game == null ? "" : game;
        this.mapGroup = mapGroup;
        this.mapNumber = mapNumber;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public static PokemonGen3PresenceState invalid() {
        return new PokemonGen3PresenceState(false, "", -1, -1, -1, -1);
    }
}
