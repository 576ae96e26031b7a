package core.rpgmaker.backends.rgss;

import core.rpgmaker.RpgMakerVersion;

import java.nio.file.Path;

/** Where an RGSS project lives: its root, its edition and the scripts archive it boots from. */
public record RgssProjectLayout(Path root, RpgMakerVersion version, Path scriptsFile) {
}
