/*
 * Loads an analysis catalog into DraftEntry lists with Android's streaming JsonReader, keeping
 * schemaVersion, scriptRevision, sourceSha256 and selected text fields of each resource and
 * skipping everything else. Every text becomes an entry, and those whose resource
 * PatchCapabilities marks writable also go into writableEntries. readProject picks the newest
 * catalog file present and, when its scriptRevision is older than AnalysisJson.READER_REVISION,
 * re-analyzes source.rom, checks it still matches the catalog's hash, publishes a fresh
 * analysis-v7.json and reads that instead. The monitor is checked per key so cancellation can
 * interrupt a long read.
 */
package com.pelririo.nelkano.translation.android;

import android.util.JsonReader;
import android.util.JsonToken;

import com.pelririo.nelkano.translation.PatchCapabilities;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.analysis.AnalysisJson;
import com.pelririo.nelkano.translation.analysis.AnalysisReport;
import com.pelririo.nelkano.translation.draft.DraftEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Immutable Android projection of the structured language-free analysis report. */
public final class AnalysisCatalog {
    public final String sourceSha; public final List<DraftEntry> entries, writableEntries;
    /**
     * Set only by read after construction; a catalog without the field keeps 0, which readProject
     * treats as outdated.
     */
    private int scriptRevision;
    private AnalysisCatalog(String sha, List<DraftEntry> entries, List<DraftEntry> writable) {
        sourceSha = sha; this.entries = Collections.unmodifiableList(entries);
        writableEntries = Collections.unmodifiableList(writable);
    }

    public static AnalysisCatalog read(File file, TaskMonitor monitor) throws IOException {
        String sha = "";
        int schema = 0, revision = 0;
        ArrayList<DraftEntry> entries = new ArrayList<>(), writable = new ArrayList<>();
        try (JsonReader r = new JsonReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                monitor.check();
                switch (r.nextName()) {
                    case "schemaVersion": schema = r.nextInt(); break;
                    case "scriptRevision": revision = r.nextInt(); break;
                    case "sourceSha256": sha = r.nextString(); break;
                    case "resources": {
                        r.beginArray();
                        while (r.hasNext()) readResource(r, entries, writable, monitor);
                        r.endArray(); break;
                    }
                    default: r.skipValue();
                }
            }
            r.endObject();
        }
        // Checked only after the whole file is parsed: the schema must be exactly 2 and the hash
        // exactly 64 lowercase hex characters, so a catalog lacking either is rejected even when
        // its resources read cleanly.
        if (schema != 2 || !sha.matches("[0-9a-f]{64}")) {
            throw new IOException("Unsupported extraction report");
        }
        AnalysisCatalog catalog = new AnalysisCatalog(sha, entries, writable);
        catalog.scriptRevision = revision;
        return catalog;
    }

    /** Reads the newest catalog, re-analyzing projects whose catalog predates the current script revision. */
    public static AnalysisCatalog readProject(File directory, TaskMonitor monitor) throws IOException {
        // Fallbacks are tried newest first (v6, v5, tables-v4, ui-v3, scripts-v2), then plain
        // analysis.json when none exists; if that is missing too, opening it fails with an
        // IOException.
        File current = new File(directory, "analysis-v7.json");
        File fallback = new File(directory, "analysis-v6.json");
        if (!fallback.isFile()) fallback = new File(directory, "analysis-v5.json");
        if (!fallback.isFile()) fallback = new File(directory, "analysis-tables-v4.json");
        if (!fallback.isFile()) fallback = new File(directory, "analysis-ui-v3.json");
        if (!fallback.isFile()) fallback = new File(directory, "analysis-scripts-v2.json");
        File source = current.isFile() ? current
                : (fallback.isFile() ? fallback : new File(directory, "analysis.json"));
        AnalysisCatalog catalog = read(source, monitor);
        if (catalog.scriptRevision >= AnalysisJson.READER_REVISION) return catalog;

        AnalysisReport report = TranslationAnalyzer.standard()
                .analyze(new File(directory, "source.rom"), monitor);
        // Rejects a source.rom that differs from the one the old catalog describes, which would
        // otherwise yield entries for another ROM.
        if (!report.sourceSha256.equals(catalog.sourceSha)) {
            throw new IOException("Catalog/source identity mismatch");
        }
        // The catalog goes to a temporary file renamed only after a final cancellation check, so a
        // partial write is never published as analysis-v7.json; on any failure before the rename
        // the finally block deletes the temporary file.
        File temporary = new File(directory, "analysis-v7.tmp");
        boolean published = false;
        try {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(temporary), StandardCharsets.UTF_8))) {
                AnalysisJson.write(report, writer, monitor);
            }
            monitor.check();
            if (!temporary.renameTo(current)) throw new IOException("Cannot publish expanded catalog");
            published = true;
            return read(current, monitor);
        } finally {
            if (!published) temporary.delete();
        }
    }

    private static void readResource(JsonReader r, List<DraftEntry> all,
                                     List<DraftEntry> writable, TaskMonitor monitor)
            throws IOException {
        String id = "", path = "", format = "";
        // Texts are buffered as maps because id, path and format may follow the texts array in the
        // resource object; entries are built only once the object is closed.
        List<Map<String, String>> texts = new ArrayList<>();
        r.beginObject();
        while (r.hasNext()) {
            monitor.check(); String n = r.nextName();
            if (n.equals("id")) id = r.nextString();
            else if (n.equals("path")) path = r.nextString();
            else if (n.equals("format")) format = r.nextString();
            else if (n.equals("texts")) {
                r.beginArray();
                while (r.hasNext()) {
                    // The cap counts entries from earlier resources plus texts buffered for this
                    // one and is checked before each text, so the total stays at most 150,000:
                    // with 149,990 earlier entries, a resource's 11th text throws.
                    if (all.size() + texts.size() >= 150_000) throw new IOException("Catalog limit exceeded");
                    Map<String, String> text = new HashMap<>(); r.beginObject();
                    while (r.hasNext()) {
                        String key = r.nextName();
                        // Only these keys with string values are kept; other keys and values of
                        // any other type, such as null, are skipped so the defaults below apply.
                        if (Arrays.asList("id", "original", "context", "encoding", "kind",
                                "languageHint", "detectedLanguage", "languageConfidence").contains(key)
                                && r.peek() == JsonToken.STRING) text.put(key, r.nextString());
                        else r.skipValue();
                    }
                    r.endObject(); texts.add(text);
                }
                r.endArray();
            } else r.skipValue();
        }
        r.endObject();
        if (id.isEmpty()) throw new IOException("Missing resource identity");
        for (Map<String, String> text : texts) {
            if (!text.containsKey("id") || !text.containsKey("original")) {
                throw new IOException("Missing text identity");
            }
            // The context joins path, text context, encoding and format, e.g. "ui/menu / title /
            // encoding:ascii / format:table"; missing fields default to empty context or encoding,
            // kind CANDIDATE, "und" languages and "low" confidence.
            DraftEntry entry = new DraftEntry(id, text.get("id"), text.get("original"),
                    path + " / " + text.getOrDefault("context", "") + " / encoding:"
                            + text.getOrDefault("encoding", "") + " / format:" + format,
                    text.getOrDefault("kind", "CANDIDATE"),
                    text.getOrDefault("languageHint", "und"),
                    text.getOrDefault("detectedLanguage", "und"),
                    text.getOrDefault("languageConfidence", "low"));
            all.add(entry);
            // writableEntries holds the same DraftEntry objects as entries, not copies.
            if (PatchCapabilities.writable(format, id)) writable.add(entry);
        }
    }
}
