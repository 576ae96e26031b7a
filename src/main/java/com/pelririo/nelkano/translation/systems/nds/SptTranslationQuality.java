/*
 * Decides whether a draft translation can be drawn with the game's own fonts and fits its text
 * boxes. load checks the container checksum and parses every NFTR font, falling back to structural
 * checks alone when none load. The constructor assigns font codes to ASCII, a few symbols and
 * accented letters, then builds extended fonts from them. problem adds any other character the
 * largest font maps to this shared table, rebuilds the fonts and test-lays out the text through
 * NdsTranslationBuilder. The table and fonts therefore grow across calls.
 */
package com.pelririo.nelkano.translation.systems.nds;

import com.pelririo.nelkano.translation.ContainerReader;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.draft.DraftEntry;
import com.pelririo.nelkano.translation.draft.DraftTranslationJob;
import com.pelririo.nelkano.translation.draft.ProtectedText;
import com.pelririo.nelkano.translation.draft.TranslationQuality;
import com.pelririo.nelkano.translation.formats.text.UiTextFormats;
import com.pelririo.nelkano.translation.project.ProjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SptTranslationQuality implements TranslationQuality {
    private final List<NftrFont> original, extended = new ArrayList<>();
    private final Map<Character, Integer> codes = new TreeMap<>();
    private final NftrFont fallback; private NftrFont metric;
    private SptTranslationQuality(List<NftrFont> fonts, TaskMonitor monitor) throws IOException {
        // The font with the most glyphs supplies glyphs for codes the other fonts lack.
        original = fonts; fallback = Collections.max(fonts, Comparator.comparingInt(f -> f.count));
        Set<Integer> reserved = new HashSet<>();
        for (NftrFont font : fonts) reserved.addAll(font.mapping.keySet());
        for (int c = 0x20; c < 0x7f; c++) codes.put((char) c, NftrFont.code((char) c));
        for (char c : new char[] { '●', '○', '★', '☆', '♪', '↑', '↓', '←', '→', '×' })
            codes.put(c, NftrFont.code(c));
        // Accented letters are mapped onto unused private-use codes not present in any font.
        char[] latin = { 'á', 'é', 'í', 'ó', 'ú', 'ü', 'ñ', 'Á', 'É', 'Í', 'Ó', 'Ú', 'Ü', 'Ñ', '¿', '¡' };
        // Each accented letter takes the next unreserved code from 0xe000 up and reserves it, so
        // all sixteen must fit below 0xe758.
        int search = 0xe000;
        for (char c : latin) {
            while (search <= 0xe757 && reserved.contains(NftrFont.code((char) search))) search++;
            if (search > 0xe757) throw new IOException("No free font codes");
            int code = NftrFont.code((char) search); codes.put(c, code); reserved.add(code); search++;
        }
        rebuild(monitor);
    }
    public static TranslationQuality load(File container, String archiveSha, TaskMonitor monitor)
            throws IOException {
        if (!ProjectFiles.sha256(container, monitor).equals(archiveSha))
            throw new IOException("Translation source identity mismatch");
        List<NftrFont> fonts = new ArrayList<>();
        try (RandomAccessFile read = new RandomAccessFile(container, "r")) {
            for (ContainerReader.Resource resource : new NdsContainerReader().inventory(container, monitor)) {
                // Only resources of 16 bytes to 4 MiB are probed, reading just four bytes before
                // loading the whole resource.
                monitor.check(); if (resource.length < 16 || resource.length > 4 * 1024 * 1024) continue;
                // "RTFN" font magic
                read.seek(resource.offset); if (read.readInt() != 0x5254464e) continue;
                byte[] bytes = new byte[(int) resource.length]; read.seek(resource.offset); read.readFully(bytes);
                // One unparsable font downgrades the entire check rather than checking against a
                // partial set of fonts.
                try { fonts.add(new NftrFont(bytes)); }
                catch (IOException ignored) { return TranslationQuality.STRUCTURAL; }
            }
        }
        if (fonts.isEmpty()) return TranslationQuality.STRUCTURAL;
        // Cancellation propagates, while any other construction failure falls back to structural
        // checks.
        try { return new SptTranslationQuality(fonts, monitor); }
        catch (InterruptedIOException e) { throw e; }
        catch (IOException ignored) { return TranslationQuality.STRUCTURAL; }
    }
    private void rebuild(TaskMonitor monitor) throws IOException {
        extended.clear();
        for (NftrFont font : original) { monitor.check(); extended.add(new NftrFont(font.extend(codes, fallback))); }
        // Layout is measured with a 9-pixel-wide font when one exists, otherwise with the
        // narrowest font.
        metric = extended.stream().filter(f -> f.width == 9).findFirst()
                .orElse(Collections.min(extended, Comparator.comparingInt(f -> f.width)));
    }
    @Override public String problem(DraftEntry entry, String translation) {
        String structural = TranslationQuality.STRUCTURAL.problem(entry, translation);
        boolean game = DraftTranslationJob.script(entry) || UiTextFormats.formatted(entry.context);
        // Only script and formatted UI entries get font checks.
        if (structural != null || !game) return structural;
        try {
            // Protected tokens are removed so that only literal characters are tested against the
            // fonts.
            String plain = ProtectedText.TOKENS.matcher(NdsTranslationBuilder.normalize(translation))
                    .replaceAll("");
            boolean changed = false;
            for (char c : plain.toCharArray()) {
                if (c == '\n' || codes.containsKey(c)) continue;
                int code = NftrFont.code(c);
                if (!fallback.mapping.containsKey(code)) {
                    // Characters already added in this loop stay in codes, so the fonts are
                    // rebuilt to match before rejecting.
                    if (changed) rebuild(TaskMonitor.NONE);
                    return "Replace unsupported characters with renderable equivalents without changing meaning.";
                }
                codes.put(c, code); changed = true;
            }
            if (changed) rebuild(TaskMonitor.NONE);
            if (UiTextFormats.formatted(entry.context))
                NdsTranslationBuilder.prepareUi(translation, entry.original, entry.kind, entry.context,
                        extended, codes);
            else NdsTranslationBuilder.prepareText(translation, entry.original, entry.kind, metric, extended,
                    codes);
            return null;
        } catch (IOException e) {
            // Layout failures, including a failed rebuild, return this message with the exception
            // text appended.
            return "Text does not fit the game's font/text box. Shorten faithfully, preserve all tokens, "
                    + "and use supported characters. " + e.getMessage();
        }
    }
    @Override public String constraints(DraftEntry entry) {
        // Line counts split the original with limit -1 so trailing empty lines count: "a\n" gives
        // 2. The byte limit defaults to 0 and the width to 220 when the context lacks them.
        if (UiTextFormats.formatted(entry.context))
            return "Fixed UI field: maximum " + UiTextFormats.value(entry.context, "bytes", 0)
                    + " encoded bytes (ASCII uses one byte; accented letters generally use two), "
                    + UiTextFormats.value(entry.context, "width", 220) + " pixels per line, "
                    + entry.original.split("\n", -1).length + " lines. Control tags also occupy bytes. "
                    + "Use concise natural labels; preserve meaning and tokens, never truncate.";
        return DraftTranslationJob.script(entry)
                ? "Maximum 220 pixels per line and " + entry.original.split("\n", -1).length
                        + " lines. Variables reserve eight M glyphs. Keep meaning; reformulate rather than truncate."
                : TranslationQuality.STRUCTURAL.constraints(entry);
    }
}
