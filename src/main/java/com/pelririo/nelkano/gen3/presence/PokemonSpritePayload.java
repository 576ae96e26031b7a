/*
 * Holds an encoded image with its size; EMPTY is a shared zero-size instance, and a null image is
 * stored as an empty string.
 */
package com.pelririo.nelkano.gen3.presence;

/** Encoded sprite image for the renderer. */
public final class PokemonSpritePayload {
    public static final PokemonSpritePayload EMPTY = new PokemonSpritePayload("", 0, 0);

    public final String encodedImage;
    public final int width;
    public final int height;

    PokemonSpritePayload(String encodedImage, int width, int height) {
        this.encodedImage = encodedImage == null ? "" : encodedImage;
        this.width = width;
        this.height = height;
    }
}
