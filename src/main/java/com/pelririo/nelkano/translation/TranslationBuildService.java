package com.pelririo.nelkano.translation;

import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Builds a translated image through the container convention that recognizes the source ROM. */
public final class TranslationBuildService {
    /** One reviewed draft: the resource and text it belongs to, the original it was made from. */
    public static final class Text {
        public final String resource, id, original, translation, kind;
        public Text(String resource, String id, String original, String translation, String kind) {
            this.resource = resource; this.id = id; this.original = original;
            this.translation = translation; this.kind = kind;
        }
    }

    /** The finished build directory with its ROM, patch and the ROM's SHA-256. */
    public static final class Result {
        public final File directory, rom, patch; public final String sha256;
        public final int applied, skipped;
        public Result(File directory, File rom, File patch, String sha256, int applied, int skipped) {
            this.directory = directory; this.rom = rom; this.patch = patch; this.sha256 = sha256;
            this.applied = applied; this.skipped = skipped;
        }
    }

    /**
     * The system is chosen from the ROM itself; sourceSha256 must be the hash the drafts were made
     * against, and the system refuses a ROM that does not match it.
     */
    public Result build(File rom, String sourceSha256, List<Text> texts, File outDir,
                        TaskMonitor monitor) throws IOException {
        return TranslationSystems.standard().select(rom, monitor)
                .build(rom, sourceSha256, texts, outDir, monitor);
    }
}
