package com.pelririo.nelkano.gen3;

/**
 * Resolves a ROM image into a compatibility profile.
 */
public interface Gen3ProfileResolver {
    /**
     * Gen3Profiles answers unmatched ROMs with an UNKNOWN, BASIC_ONLY profile, not null.
     */
    Gen3Profile resolve(byte[] rom, String hash);
}
