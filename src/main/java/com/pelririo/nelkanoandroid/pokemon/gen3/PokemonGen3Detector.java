/*
 * Exposes Gen 3 ROM detection and Emerald online v1 profile checks to the Android side by
 * delegating to the core Gen3Profiles layer and copying its results into a plain value class.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import com.pelririo.nelkano.gen3.Gen3Profiles;
import com.pelririo.nelkano.gen3.Gen3RomInfo;

/**
 * Android-facing facade over the Android-free Gen 3 detection/profile layer.
 */
public final class PokemonGen3Detector {
    private PokemonGen3Detector() {}

    /**
     * Runs core detection once and copies title, game code and the per-game flags into RomInfo;
     * emerald comes from the core's isEmerald() call while the other flags are read from fields.
     */
    public static RomInfo detect(byte[] romBytes) {
        Gen3RomInfo coreRom = Gen3Profiles.detectRom(romBytes);
        return new RomInfo(coreRom.title, coreRom.gameCode,
                coreRom.isEmerald(), coreRom.fireRed, coreRom.leafGreen,
                coreRom.ruby, coreRom.sapphire);
    }

    /**
     * Repeats full detection on each call, so callers needing several flags should use detect
     * once.
     */
    public static boolean isEmerald(byte[] romBytes) {
        return Gen3Profiles.detectRom(romBytes).isEmerald();
    }

    /** Whether the given profile id is a known Emerald online v1 profile. */
    public static boolean isSupportedEmeraldOnlineV1(String detectedProfileId) {
        return Gen3Profiles.DEFAULT.isKnownEmeraldOnlineV1(detectedProfileId);
    }

    public static String supportedEmeraldOnlineV1Label(String profileId) {
        return Gen3Profiles.DEFAULT.knownEmeraldOnlineV1Label(profileId);
    }

    public static final class RomInfo {
        public final String title;
        public final String gameCode;
        public final boolean emerald;
        public final boolean fireRed;
        public final boolean leafGreen;
        public final boolean ruby;
        public final boolean sapphire;

        RomInfo(String title, String gameCode, boolean emerald,
                boolean fireRed, boolean leafGreen, boolean ruby, boolean sapphire) {
            // Null title or game code become empty strings, so readers of these fields never see
            // null.
            this.title = title == null ? "" : title;
            this.gameCode = gameCode == null ? "" : gameCode;
            this.emerald = emerald;
            this.fireRed = fireRed;
            this.leafGreen = leafGreen;
            this.ruby = ruby;
            this.sapphire = sapphire;
        }
    }
}
