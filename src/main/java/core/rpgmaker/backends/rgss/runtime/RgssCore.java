/*
 * Ties a project layout to an archive reader and loads the scripts archive once, caching the
 * summary for later calls; status reports whether that load has happened.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.RgssProjectLayout;
import core.rpgmaker.backends.rgss.archive.RgssArchiveReader;
import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;

import java.io.IOException;

public final class RgssCore {
    private final RgssProjectLayout layout;
    private final RgssArchiveReader archiveReader;
    private RgssArchiveSummary scripts;

    public RgssCore(RgssProjectLayout layout) {
        this.layout = layout;
        this.archiveReader = new RgssArchiveReader();
    }

    public RgssProjectLayout layout() {
        return layout;
    }

    /**
     * If summarize throws, nothing is cached, so the next call tries again.
     */
    public RgssArchiveSummary loadScripts() throws IOException {
        if (scripts == null) {
            scripts = archiveReader.summarize(layout.scriptsFile());
        }
        return scripts;
    }

    public String status() {
        return scripts == null ? "rgss-core-ready" : "rgss-scripts-loaded";
    }
}
