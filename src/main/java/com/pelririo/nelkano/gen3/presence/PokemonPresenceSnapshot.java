/*
 * Immutable presence result that adds facing, a screen foot point and world pixel position to map
 * and tile data. Its constructor is package-private, so only this package can create one; outside
 * code gets instances from elsewhere, or uses invalid().
 */
package com.pelririo.nelkano.gen3.presence;

/**
 * One-shot presence projection with map, tile, direction and screen/world positions.
 */
public final class PokemonPresenceSnapshot {
    public final boolean valid;
    public final String game;
    public final int mapGroup;
    public final int mapNumber;
    public final int tileX;
    public final int tileY;
    public final int direction;
    public final float screenFootX;
    public final float screenFootY;
    public final int worldPixelX;
    public final int worldPixelY;

    PokemonPresenceSnapshot(boolean valid, String game,
                            int mapGroup, int mapNumber,
                            int tileX, int tileY,
                            int direction,
                            float screenFootX, float screenFootY,
                            int worldPixelX, int worldPixelY) {
        this.valid = valid;
        this.game = game == null ? "" : game;
        this.mapGroup = mapGroup;
        this.mapNumber = mapNumber;
        this.tileX = tileX;
        this.tileY = tileY;
        this.direction = direction;
        this.screenFootX = screenFootX;
        this.screenFootY = screenFootY;
        this.worldPixelX = worldPixelX;
        this.worldPixelY = worldPixelY;
    }

    public static PokemonPresenceSnapshot invalid() {
        // Invalid snapshots still carry direction 2 and a foot point of (0.5, 0.55), so a renderer
        // can draw a default pose; map, tile and world fields are -1.
        return new PokemonPresenceSnapshot(false, "", -1, -1, -1, -1,
                2, 0.5f, 0.55f, -1, -1);
    }
}
