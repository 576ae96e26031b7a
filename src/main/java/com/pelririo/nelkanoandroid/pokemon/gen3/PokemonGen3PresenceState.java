/*
 * Immutable result of a presence read: validity, a game tag, map group and number, and tile
 * coordinates. invalid() fills every number with -1 and the tag with an empty string.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public final class PokemonGen3PresenceState {
    public final boolean valid;
    public final String game;
    public final int mapGroup;
    public final int mapNumber;
    public final int tileX;
    public final int tileY;

    public PokemonGen3PresenceState(
            boolean valid,
            String game,
            int mapGroup,
            int mapNumber,
            int tileX,
            int tileY
    ) {
        this.valid = valid;
        // A null game tag is stored as an empty string, so readers never see null.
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
