/*
 * Streams an AnalysisReport to a Writer as one JSON catalog, built by hand: a header with schema
 * 2, READER_REVISION, the source language, container identity and counts, then one object per
 * resource holding a nested array of text objects. Per text, the language fields come from
 * LanguageDetector, and resource-wide evidence from ResourceLanguageEvidence replaces them only
 * for round-trip-exact resources where detection found nothing. Every text is written with a null
 * translation and reviewed set to false. All string values pass through the private escaper, and
 * the monitor is checked once per resource so cancellation can stop the write between resources.
 */
package com.pelririo.nelkano.translation.analysis;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.language.LanguageDetector;
import com.pelririo.nelkano.translation.language.LanguageHints;
import com.pelririo.nelkano.translation.language.ResourceLanguageEvidence;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

/** Canonical structured analysis artifact without fabricated translations. */
public final class AnalysisJson {
    /** Script revision written into catalogs; catalogs below it are re-analyzed on load. */
    public static final int READER_REVISION = 7;
    private AnalysisJson() {}

    /** Writes the analysis catalog without inventing a source locale. */
    public static void write(AnalysisReport report, Writer output, TaskMonitor monitor) throws IOException {
        // "und" passes the tag check below and is labelled "unspecified" as its basis.
        write(report, output, monitor, "und");
    }

    /** Writes deterministic structured descriptors; every text starts untranslated and unreviewed. */
    public static void write(AnalysisReport report, Writer output, TaskMonitor monitor,
                             String sourceLanguage) throws IOException {
        // The tag is checked before anything is written, so a rejected tag leaves the output
        // untouched; "und", "en" and "pt-BR" pass, while "EN" or "en_US" throw.
        if (!sourceLanguage.matches("und|[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")) {
            throw new IllegalArgumentException("Invalid source language tag");
        }
        // The target language is fixed to "es" and canGenerateTranslationPatch to false whatever
        // the report holds; the structuredTexts count covers round-trip resources only.
        output.write("{\"schemaVersion\":2,\"scriptRevision\":" + READER_REVISION
                + ",\"phase\":\"analyzed\",\"canGenerateTranslationPatch\":false"
                + ",\"targetLanguage\":\"es\",\"sourceLanguage\":");
        string(output, sourceLanguage);
        output.write(",\"sourceLanguageBasis\":");
        string(output, sourceLanguage.equals("und") ? "unspecified" : "user-supplied");
        output.write(",\"container\":"); string(output, report.container);
        output.write(",\"sourceSha256\":"); string(output, report.sourceSha256);
        output.write(",\"sourceBytes\":" + report.sourceBytes + ",\"structuredTexts\":"
                + report.structuredTexts() + ",\"candidates\":" + report.candidates());
        output.write(",\"resources\":[");
        boolean firstResource = true;
        for (AnalysisReport.Item item : report.items) {
            monitor.check();
            if (!firstResource) output.write(',');
            firstResource = false;
            output.write("\n{\"id\":"); string(output, item.resource.id);
            output.write(",\"path\":"); string(output, item.resource.path);
            output.write(",\"offset\":" + item.resource.offset + ",\"length\":" + item.resource.length);
            output.write(",\"parentId\":"); string(output, item.resource.parentId);
            output.write(",\"transform\":"); string(output, item.resource.transform);
            // An empty parentId marks a top-level resource, labelled "rom"; any nested resource
            // gets "parent-resource" as the space its offset is measured in.
            output.write(",\"offsetSpace\":"); string(output,
                    item.resource.parentId.isEmpty() ? "rom" : "parent-resource");
            output.write(",\"languageHint\":"); string(output, LanguageHints.fromPath(item.resource.path));
            output.write(",\"languageHintBasis\":\"resource-path-only\"");
            output.write(",\"status\":"); string(output, item.status.name());
            output.write(",\"format\":"); string(output, item.format);
            output.write(",\"reason\":"); string(output, item.reason);
            output.write(",\"roundTripExact\":" + item.roundTrip);
            output.write(",\"texts\":[");
            // Resources that did not round-trip exactly get "und" both as dominant language and as
            // each text's resource-derived language, so only verified resources contribute
            // resource-level evidence.
            String dominant = item.roundTrip ? ResourceLanguageEvidence.dominant(item.units) : "und";
            Map<String, String> consensus = ResourceLanguageEvidence.groups(item.units);
            boolean firstText = true;
            for (TextUnit unit : item.units) {
                String signedLanguage = item.roundTrip
                        ? ResourceLanguageEvidence.languageFor(unit, dominant, consensus) : "und";
                if (!firstText) output.write(',');
                firstText = false;
                output.write("{\"id\":"); string(output, unit.id);
                output.write(",\"original\":"); string(output, unit.original);
                output.write(",\"encoding\":"); string(output, unit.encoding);
                output.write(",\"context\":"); string(output, unit.context);
                output.write(",\"kind\":"); string(output, unit.kind.name());
                // A unit's own hint wins; only an "und" hint falls back to the one inferred from
                // the resource path, and the basis written below records which source was used.
                String hint = unit.languageHint.equals("und")
                        ? LanguageHints.fromPath(item.resource.path) : unit.languageHint;
                LanguageDetector.Result automatic = LanguageDetector.detect(unit.original, hint);
                // Resource evidence replaces the detector only when the text is not a CANDIDATE,
                // neither source gave a hint, the detector returned "und" and the evidence named a
                // language; then language, confidence ("medium") and evidence are overridden,
                // while decision, score and margin still come from the detector.
                boolean derived = unit.kind != TextUnit.Kind.CANDIDATE && hint.equals("und")
                        && automatic.language.equals("und") && !signedLanguage.equals("und");
                output.write(",\"languageHint\":"); string(output, hint);
                output.write(",\"languageHintBasis\":"); string(output,
                        unit.languageHint.equals("und") ? "resource-path-only" : "resource-language-table");
                output.write(",\"detectedLanguage\":"); string(output,
                        derived ? signedLanguage : automatic.language);
                output.write(",\"languageConfidence\":"); string(output,
                        derived ? "medium" : automatic.confidence);
                output.write(",\"languageEvidence\":"); string(output,
                        derived ? "consistent-resource-evidence" : automatic.basis);
                output.write(",\"languageDecision\":");
                string(output, automatic.decision);
                output.write(",\"languageScore\":" + automatic.score
                        + ",\"languageMargin\":" + automatic.margin);
                output.write(",\"offset\":" + unit.offset + ",\"byteLength\":" + unit.byteLength
                        + ",\"translation\":null,\"reviewed\":false}");
            }
            output.write("]}");
        }
        output.write("]}\n");
        output.flush();
    }

    private static void string(Writer output, String value) throws IOException {
        output.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') { output.write('\\'); output.write(c); }
            else if (c < 32) output.write(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else output.write(c);
        }
        output.write('"');
    }
}
