/*
 * Turns draft translations into a verified translated ROM. build reads texts for the catalog's
 * writable entries from DraftDatabase, has TranslationBuildService produce a patch and a built
 * ROM, then applies that patch to source.rom with RomPatchService into a file in the rompatch
 * directory named by the id of the system TranslationSystems selects, and requires its SHA-256 to
 * equal the built ROM's. A languages.json recording languages, provider and both hashes is written
 * beside the patch. The intermediate built ROM is always deleted; the applied ROM survives only on
 * success.
 */
package com.pelririo.nelkano.translation.android;

import android.util.JsonWriter;

import com.pelririo.nelkano.rompatch.RomPatchService;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Builds a translated ROM from the draft database and verifies the generated patch against it. */
public final class AndroidTranslationBuilder {
    public static final class Result {
        public final File rom, patch; public final String sha; public final int applied, skipped;
        /**
         * rom is the patch-applied output, not the service's built ROM, which build deletes before
         * returning.
         */
        Result(File rom, TranslationBuildService.Result build) {
            this.rom = rom; patch = build.patch; sha = build.sha256;
            applied = build.applied; skipped = build.skipped;
        }
    }

    public Result build(File project, AnalysisCatalog catalog, String source,
                        String target, File rompatch, TaskMonitor monitor)
            throws IOException {
        // Supplies the default provider label.
        return build(project, catalog, source, target, "google-mlkit-17.0.3-local-v1",
                rompatch, monitor);
    }

    public Result build(File project, AnalysisCatalog catalog, String source,
                        String target, String provider, File rompatch, TaskMonitor monitor)
            throws IOException {
        File rom = new File(rompatch, TranslationSystems.standard()
                .select(new File(project, "source.rom"), monitor).id());
        TranslationBuildService.Result generated;
        // The database is closed as soon as the texts are built, before patch application starts.
        try (DraftDatabase database = new DraftDatabase(project, catalog.sourceSha, source, target, provider)) {
            generated = new TranslationBuildService().build(
                    new File(project, "source.rom"), catalog.sourceSha,
                    database.buildTexts(catalog.writableEntries), new File(project, "patches"), monitor);
        }
        RomPatchService.Result applied = null;
        boolean committed = false;
        try {
            monitor.check();
            applied = new RomPatchService().apply(new File(project, "source.rom"),
                    generated.patch, rom, new RomPatchService.Monitor() {
                        @Override
                        public boolean isCancelled() { return monitor.cancelled(); }
                        @Override
                        public void onProgress(long done) { monitor.progress("verify", done, generated.rom.length()); }
                    });
            // Applying the patch must reproduce exactly the ROM the build produced; otherwise this
            // throws and the finally block removes the output file.
            if (!applied.sha256().equals(generated.sha256)) throw new IOException("Generated patch differs from built ROM");
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(generated.directory, "languages.json")), StandardCharsets.UTF_8))) {
                writer.beginObject().name("sourceLanguage").value(source).name("targetLanguage").value(target)
                        .name("provider").value(provider).name("sourceSha256").value(catalog.sourceSha)
                        .name("targetSha256").value(generated.sha256).name("patchVerified").value(true)
                        .endObject();
            }
            // committed is set only after languages.json is written and a last cancellation check
            // passes, so cancelling up to here still deletes the output.
            monitor.check(); committed = true;
            return new Result(applied.file(), generated);
        } finally {
            generated.rom.delete();
            if (!committed && applied != null) applied.file().delete();
        }
    }
}
