/*
 * Contract for a named source that turns a PokemonPresenceContext into a PokemonGen3PresenceState.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public interface PokemonPresenceProvider {
    String id();

    PokemonGen3PresenceState readPresence(PokemonPresenceContext context);
}
