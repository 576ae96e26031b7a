package com.pelririo.nelkano.gen3.presence;

/** Source of live player presence read through a {@link PokemonPresenceContext}. */
public interface PokemonPresenceProvider {
    String id();
    /**
     * Reads through the shared context, which holds the memory source and the SaveBlock1 address.
     */
    PokemonGen3PresenceState readPresence(PokemonPresenceContext context);
}
