package core.rpgmaker.backends.rgss.archive;

import java.nio.file.Path;
import java.util.List;

/** The scripts read from a project: the archive file, how they were read and the entries. */
public record RgssArchiveSummary(Path file, String status, List<RgssScriptEntry> scripts) {
    public RgssArchiveSummary {
        scripts = scripts == null ? List.of() : List.copyOf(scripts);
    }
}
