package com.pelririo.nelkano.gen3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built-in ROM profile table plus lightweight header detection.
 */
public final class Gen3Profiles implements Gen3ProfileResolver {
    /** Immutable default resolver. */
    public static final Gen3Profiles DEFAULT = new Gen3Profiles();

    private final Map<String, Gen3Profile> knownProfiles;

    private Gen3Profiles() {
        knownProfiles = buildProfiles();
    }

    @Override
    public Gen3Profile resolve(byte[] rom, String hash) {
        Gen3RomInfo info = detectRom(rom);
        String normalizedHash = Gen3Profile.normalizeHash(hash);
        Gen3Profile exact = knownProfiles.get(normalizedHash);
        if (exact == null && normalizedHash.length() >= 12) {
            exact = knownProfiles.get(normalizedHash.substring(0, 12));
        }
        if (exact != null) return exact;
        if (info.isEmerald()) {
            return new Gen3Profile("emerald-unlisted", Gen3Family.EMERALD,
                    normalizedHash, normalizedHash, "Pokemon Emerald compatible",
                    Gen3Profile.Status.EXPERIMENTAL);
        }
        if (info.family == Gen3Family.FRLG) {
            return new Gen3Profile("frlg-vanilla-or-unlisted", Gen3Family.FRLG,
                    "pokemon-gen3-frlg-vanilla", normalizedHash,
                    "Pokemon FireRed/LeafGreen compatible", Gen3Profile.Status.EXPERIMENTAL);
        }
        if (info.family == Gen3Family.RUBY_SAPPHIRE) {
            return new Gen3Profile("ruby-sapphire-unlisted", Gen3Family.RUBY_SAPPHIRE,
                    normalizedHash, normalizedHash, "Pokemon Ruby/Sapphire compatible",
                    Gen3Profile.Status.EXPERIMENTAL);
        }
        if (info.gameCode.startsWith("ED")) {
            return new Gen3Profile("emerald-custom-code", Gen3Family.EMERALD,
                    normalizedHash, normalizedHash, "Pokemon Emerald-compatible custom build",
                    Gen3Profile.Status.EXPERIMENTAL);
        }
        return new Gen3Profile("unknown", Gen3Family.UNKNOWN, "",
                normalizedHash, "", Gen3Profile.Status.BASIC_ONLY);
    }

    public Map<String, Gen3Profile> knownProfiles() {
        return knownProfiles;
    }

    public boolean isKnownEmeraldOnlineV1(String hash) {
        Gen3Profile profile = knownProfiles.get(Gen3Profile.normalizeHash(hash));
        return profile != null && profile.family == Gen3Family.EMERALD;
    }

    public String knownEmeraldOnlineV1Label(String hash) {
        Gen3Profile profile = knownProfiles.get(Gen3Profile.normalizeHash(hash));
        return profile == null || profile.family != Gen3Family.EMERALD
                ? "" : profile.label;
    }

    /** Reads the title (0xA0) and game code (0xAC) from the cartridge header. */
    public static Gen3RomInfo detectRom(byte[] rom) {
        if (rom == null || rom.length < 0xB0) {
            return new Gen3RomInfo("", "", Gen3Family.UNKNOWN, false, false, false, false);
        }
        String title = ascii(rom, 0xA0, 12).trim();
        String code = ascii(rom, 0xAC, 4).trim();
        boolean fireRed = code.startsWith("BPR");
        boolean leafGreen = code.startsWith("BPG");
        boolean ruby = code.startsWith("AXV") || code.startsWith("AXP");
        boolean sapphire = code.startsWith("AXE") || code.startsWith("AXS");
        Gen3Family family = code.startsWith("BPE") ? Gen3Family.EMERALD
            : (fireRed || leafGreen) ? Gen3Family.FRLG
            : (ruby || sapphire) ? Gen3Family.RUBY_SAPPHIRE
            : Gen3Family.UNKNOWN;
        return new Gen3RomInfo(title, code, family, fireRed, leafGreen, ruby, sapphire);
    }

    private static String ascii(byte[] bytes, int offset, int length) {
        if (offset < 0 || length <= 0 || offset >= bytes.length) return "";
        int end = Math.min(bytes.length, offset + length);
        return new String(Arrays.copyOfRange(bytes, offset, end), StandardCharsets.US_ASCII)
                .replace('\u0000', ' ');
    }

    private static Map<String, Gen3Profile> buildProfiles() {
        LinkedHashMap<String, Gen3Profile> profiles = new LinkedHashMap<>();
        addEmerald(profiles, "e32c82bd10f174cf4019123b36f3ef7729105fb6634d9aa6b61413ee5101a55e",
                "pokemon-emerald-es", "Pokemon Esmeralda", Gen3Profile.Status.VALIDATED);
        addEmerald(profiles, "e3fd232c256b88aa0b3fc9bd619ad846e426291282a66ca162ab33fec6fbdc4d",
                "pokemon-elite-redux-1-6", "Pokemon Elite Redux v1.6 Complete",
                Gen3Profile.Status.EXPERIMENTAL);
        addEmerald(profiles, "29ecf6549b16cd10785b8aacc2aa841d1f20c6a5f24d096a695e6eaaea39a98c",
                "pokemon-emerald-rogue-ex-1-3-2a", "Pokemon Emerald Rogue EX v1.3.2a",
                Gen3Profile.Status.EXPERIMENTAL);
        addEmerald(profiles, "3d606ad7a17c930788a06ec128033fef0e15a851af4db8bf716e04818a05eabd",
                "pokemon-glazed-plus", "Pokemon Glazed+", Gen3Profile.Status.EXPERIMENTAL);
        addEmerald(profiles, "9623d05908aa5ea086535c6830a69bb3fcfe9bfd1b017e0101352e520587571a",
                "pokemon-inclement-emerald", "Pokemon Inclemet Emerald",
                Gen3Profile.Status.EXPERIMENTAL);
        addEmerald(profiles, "39b10ceabdd1026815fb8e24082ba118db30b0a818c09c9cbce73bbb53123fba",
                "pokemon-run-and-bun-cheats", "Pokemon Run and Bun Cheats",
                Gen3Profile.Status.EXPERIMENTAL);
        addEmerald(profiles, "568b26ddf0039c9871b0a1d646935f40d948dbf3884824c7ef7e1e16c3059365",
                "pokemon-team-rocket-emerald", "Pokemon Team Rocket Edition",
                Gen3Profile.Status.EXPERIMENTAL);

        addFrLg(profiles, "1b6368072a0d846b25cccd69d66cb4103e8878d8bf769a717ce2a0a87a3f5fa7",
                "pokemon-aquamarine-demo", "Pokemon Aquamarine Demo");
        addFrLg(profiles, "f8f27c161f6bc1980c4f1d43960ad7adf70aaf9338a8a4b96d7f48b694f5bad6",
                "pokemon-ashgray-esp", "Pokemon AshGray Esp");
        addFrLg(profiles, "708b8da0dc8a0c2e5593a74fbbcec214d07937c8d469b0dc4dc99b2200f5fd5d",
                "pokemon-battle-ultimate", "Pokemon Battle Ultimate");
        addFrLg(profiles, "7d79a079ae34d61a3297f7096e7ad1111872df2aaca37e8a8142a7f0d287784c",
                "pokemon-black-dark-beta", "Pokemon Black Dark Beta");
        addFrLg(profiles, "07380d324c08c951b6d360b6cddd939d56827c7de3729739a3263fc416757845",
                "pokemon-brillo-purpura", "Pokemon Brillo Purpura");
        addFrLg(profiles, "00f5ba4ad4e0a9af7df9bd827e5e2a997673e95554a7843de7f6dafda3914597",
                "pokemon-classic-151-plus", "Pokemon Classic 151+");
        addFrLg(profiles, "5dbfc492a835f7ab7666080cd8b250ed70adb7a8ff0ed9a4c62700d6dac3d58c",
                "pokemon-gs-chronicles", "Pokemon GS Chronicles");
        addFrLg(profiles, "1473dbcab8a8811fe125499d67f0bb310b59f7c97a02d3eacca0f6e37380849c",
                "pokemon-liquid-cristal", "Pokemon Liquid Cristal");
        addFrLg(profiles, "07a3faa3f5fd195b8fc7bc3fbd21890bda5f8b189f56fd3563b7309045eee430",
                "pokemon-omega-red", "Pokemon Omega Red");
        addFrLg(profiles, "4ba62da5fba788f9bfb906db4abe95ec10f4614ad29501c18e5ffcfa980bdc3b",
                "pokemon-orange-island", "Pokemon Orange Island");
        addFrLg(profiles, "83e25512bfa0bb263368c5ac8a97dc882c78e334853fffd06f79e8426c48dbda",
                "pokemon-red-chapter", "Pokemon Red Chapter");
        addFrLg(profiles, "a8965761aeb4439206194c0fdf04c3388c7159cb6132c8a6f5aacbb9ed1d2c6a",
                "pokemon-unbound", "Pokemon Unbound");
        addFrLg(profiles, "74c0e6dbf0bd30d9c599f327ef5bd3be97f828114b2093703a329c37a221210c",
                "pokemon-vega-es", "Pokemon vega Espanol");
        addFrLg(profiles, "1198fc77c6650a1fa4e13af11ba3acf8ac91ce82c4060378eea0805ae8ddae03",
                "pokemon-gaia", "Pokemon Gaia");
        addFrLg(profiles, "9058b37c5851ae39c4ddcff66d1ff8a7ddeace8244dc054f2a36999b122bcc31",
                "pokemon-lets-go-pikachu-gba-8", "Pokemon Let's Go Pikachu GBA 8.0");
        addFrLg(profiles, "70b0936bf25d4a90be01c8015b9d9a015d232a9aeedbd32661545f79279ee583",
                "pokemon-radical-red-4", "Pokemon Radical Red 4");
        addFrLg(profiles, "2f300087ed40126625fbd65644e29b1a8ae96b0b231d2b6d3e7c68ecbad295ac",
                "pokemon-saiph-es", "Pokemon Saiph En Espanol");
        return Collections.unmodifiableMap(profiles);
    }

    private static void addEmerald(Map<String, Gen3Profile> out, String hash, String id,
                                   String label, Gen3Profile.Status status) {
        String h = Gen3Profile.normalizeHash(hash);
        out.put(h, new Gen3Profile(id, Gen3Family.EMERALD, h, h, label, status));
    }

    private static void addFrLg(Map<String, Gen3Profile> out, String hash, String id,
                                String label) {
        String h = Gen3Profile.normalizeHash(hash);
        out.put(h, new Gen3Profile(id, Gen3Family.FRLG, h, h, label, Gen3Profile.Status.EXPERIMENTAL));
    }
}
