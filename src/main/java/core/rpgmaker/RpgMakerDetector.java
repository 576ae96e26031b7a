package core.rpgmaker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Tells the RPG Maker edition of a project folder by the scripts archive in its Data folder. */
public final class RpgMakerDetector {
    /**
     * Looks for Data/Scripts.rxdata, .rvdata and .rvdata2 in that order; the first present gives
     * XP, VX or VX Ace. A folder with none of them is no RGSS project.
     */
    public Optional<RpgMakerVersion> detect(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return Optional.empty();
        }
        Path data = root.resolve("Data");
        for (RpgMakerVersion version : RpgMakerVersion.values()) {
            if (Files.isRegularFile(data.resolve("Scripts." + version.dataExtension()))) {
                return Optional.of(version);
            }
        }
        return Optional.empty();
    }
}
