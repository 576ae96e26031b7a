/*
 * Turns a source NDS ROM and a list of drafted texts into a translated ROM, a VCDIFF patch and a
 * JSON manifest, all inside a fresh build directory. build checks the source hash and stages each
 * edited resource as a file in that directory. Drafts first go through ResourceTextPatcher. When a
 * resource holding drafts parses as an SPT script or a UI table, the fonts are extended with extra
 * glyph codes, and translations are normalized, wrapped, measured and encoded against one shared
 * character-to-code map. rebuild then writes the staged resources into a copy of the ROM, fixes
 * the table and header, and re-reads every resource to compare it. If any step fails, the finally
 * block removes the build directory.
 */
package com.pelririo.nelkano.translation.systems.nds;

import com.pelririo.nelkano.translation.ContainerReader;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.draft.ProtectedText;
import com.pelririo.nelkano.translation.formats.text.CompanionTextFormats;
import com.pelririo.nelkano.translation.formats.text.SptTextFormat;
import com.pelririo.nelkano.translation.formats.text.UiTextFormats;
import com.pelririo.nelkano.translation.patch.CheckedVcdiffWriter;
import com.pelririo.nelkano.translation.project.ProjectFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields; all state of a build lives in locals of build and is passed explicitly to the
 * static helpers.
 */
public final class NdsTranslationBuilder {
    /**
     * Returns a Result that points at translated.nds and translation.xdelta inside the stage
     * directory, with manifest.json beside them. It throws IOException on a hash mismatch, when no
     * text could be applied, or when the rebuilt ROM fails verification.
     */
    public TranslationBuildService.Result build(
            File sourceRom,
            String sourceSha256,
            List<TranslationBuildService.Text> texts,
            File output,
            TaskMonitor monitor
    ) throws IOException {
        // The source hash is checked before anything is created, so a mismatched ROM never leaves
        // a build directory behind.
        if (!ProjectFiles.sha256(sourceRom, monitor).equals(sourceSha256)) {
            throw new IOException("Translation source identity mismatch");
        }
        if (!output.isDirectory() && !output.mkdirs()) {
            throw new IOException("Cannot create output directory");
        }
        // The random UUID name gives each build its own directory under output; after a successful
        // return the caller owns it.
        File stage = new File(output, "build-" + UUID.randomUUID());
        if (!stage.mkdir()) {
            throw new IOException("Cannot create build directory");
        }
        // complete is set only just before return, so the finally block deletes the stage on every
        // earlier exit, including exceptions thrown by monitor.check.
        boolean complete = false;
        try {
            List<ContainerReader.Resource> resources =
                    new NdsContainerReader().inventory(sourceRom, monitor);
            // Groups drafts by resource id so each resource looks up only its own texts; each list
            // keeps the input order.
            Map<String, List<TranslationBuildService.Text>> byResource =
                    new HashMap<>();
            for (TranslationBuildService.Text text : texts) {
                byResource.computeIfAbsent(
                        text.resource,
                        key -> new ArrayList<>()
                ).add(text);
            }
            // Keeps one translation per distinct original CHOICE string: putIfAbsent keeps the
            // first draft, in input order, whose protected tokens survived. The third pass applies
            // it to every CHOICE unit with that original in any SPT script, even in resources that
            // have no drafts.
            Map<String, String> choices = new TreeMap<>();
            for (TranslationBuildService.Text text : texts) {
                if (text.kind.equals("CHOICE")
                        && ProtectedText.preserved(text.original, text.translation)) {
                    choices.putIfAbsent(text.original, text.translation);
                }
            }
            Map<String, NftrFont> fonts = new LinkedHashMap<>();
            int applied = 0;
            boolean needsText = false;
            // Maps a resource id to the staged file holding its new bytes; a later put for the
            // same id replaces the earlier file, and rebuild writes only resources found here.
            Map<String, File> replacements = new HashMap<>();
            // Holds accepted ids, compared at the end against resource + "/" + text id; an id is
            // added even when the encoded bytes equal the original, and texts whose id is missing
            // are reported as skipped.
            Set<String> applied_ids;
            try (RandomAccessFile rom = new RandomAccessFile(sourceRom, "r")) {
                // ResourceTextPatcher receives every draft plus the companion formats; its
                // requested and edit decide which resources it handles, and its applied and
                // accepted totals seed the counters below.
                ResourceTextPatcher scripts = new ResourceTextPatcher(
                        byResource,
                        CompanionTextFormats.load(sourceRom, resources, monitor)
                );
                for (ContainerReader.Resource resource : resources) {
                    monitor.check();
                    // Resources over 8 MiB are skipped here because read refuses them.
                    if (!scripts.requested(resource.id)
                            || resource.length > 8 * 1024 * 1024) {
                        continue;
                    }
                    byte[] original = read(rom, resource);
                    byte[] edited = scripts.edit(
                            resource.id,
                            resource.path,
                            original,
                            monitor
                    );
                    // Only a changed resource is staged; an unchanged one keeps its original bytes
                    // in the rebuilt ROM.
                    if (!java.util.Arrays.equals(original, edited)) {
                        File file = new File(stage, resource.id.replace(':', '-'));
                        write(file, edited);
                        replacements.put(resource.id, file);
                    }
                    // needsText turns on when any resource carrying drafts parses as an SPT or UI
                    // format; that enables the font-extension and legacy-insertion path below.
                    if (byResource.containsKey(resource.id)
                            && legacyResource(resource.path, original)) {
                        needsText = true;
                    }
                }
                applied = scripts.applied;
                applied_ids = new HashSet<>(scripts.accepted);
                if (needsText) {
                    for (ContainerReader.Resource resource : resources) {
                        monitor.check();
                        // Fonts are looked for only in resources of 16 bytes to 4 MiB whose first
                        // four bytes, read big-endian by readInt, equal the signature constant.
                        if (resource.length < 16 || resource.length > 4 * 1024 * 1024) {
                            continue;
                        }
                        rom.seek(resource.offset);
                        if (rom.readInt() == 0x5254464E) {
                            fonts.put(resource.id, new NftrFont(read(rom, resource)));
                        }
                    }
                    if (fonts.isEmpty()) {
                        throw new IOException("No supported NFTR fonts for this game");
                    }
                    // The font with the most glyphs becomes the reference: extend takes it as the
                    // base, and later only characters it already maps are added to codes.
                    NftrFont baseFont = Collections.max(
                            fonts.values(),
                            Comparator.comparingInt(font -> font.count)
                    );
                    Map<Character, Integer> codes = new TreeMap<>();
                    // used gathers every code mapped by any font, so the private-use codes handed
                    // out below never collide with an existing glyph in any of them.
                    Set<Integer> used = new HashSet<>();
                    for (NftrFont font : fonts.values()) {
                        used.addAll(font.mapping.keySet());
                    }
                    // Printable ASCII and the listed symbols keep the codes NftrFont.code gives
                    // them directly.
                    for (int c = 0x20; c < 0x7F; c++) {
                        codes.put((char) c, NftrFont.code((char) c));
                    }
                    for (char c : new char[] {
                            '●', '○', '★', '☆', '♪', '↑', '↓', '←', '→', '×'
                    }) {
                        codes.put(c, NftrFont.code(c));
                    }
                    // Accented letters are assigned to unused private-use font codes.
                    int next = 0xE000;
                    for (char c : new char[] {
                            'á', 'é', 'í', 'ó', 'ú', 'ü', 'ñ', 'Á', 'É', 'Í', 'Ó', 'Ú', 'Ü', 'Ñ', '¿', '¡'
                    }) {
                        // Scans upward for a private-use character whose code no font uses.
                        // Example: if the codes for 0xE000 and 0xE001 are taken, 'á' gets the code
                        // of 0xE002, next becomes 0xE003 and the search for 'é' starts there.
                        // Running past 0xE757 stops the build.
                        while (next <= 0xE757 && used.contains(NftrFont.code((char) next))) {
                            next++;
                        }
                        if (next > 0xE757) {
                            throw new IOException("No free font codes");
                        }
                        int code = NftrFont.code((char) next++);
                        codes.put(c, code);
                        // Recording the code as used keeps later accented letters from receiving
                        // the same one.
                        used.add(code);
                    }
                    // Any other character in a translation is mapped only when the base font
                    // already has a glyph for its code. Placeholder and tag tokens are stripped
                    // first, so their letters never decide anything here.
                    for (TranslationBuildService.Text text : texts) {
                        if (text.translation == null) {
                            continue;
                        }
                        String normalized = normalize(text.translation);
                        for (char c : ProtectedText.TOKENS.matcher(normalized)
                                .replaceAll("")
                                .toCharArray()) {
                            if (c != '\n' && !codes.containsKey(c)) {
                                try {
                                    int code = NftrFont.code(c);
                                    if (baseFont.mapping.containsKey(code)) {
                                        codes.put(c, code);
                                    }
                                } catch (IOException ignored) {
                                    // Characters without a font code are left unmapped.
                                }
                            }
                        }
                    }
                    Map<String, NftrFont> extended = new LinkedHashMap<>();
                    for (Map.Entry<String, NftrFont> entry : fonts.entrySet()) {
                        monitor.check();
                        // extend rewrites each font against the full codes map and the base font.
                        // The new bytes are both staged and re-parsed, so the width and advance
                        // checks below measure the extended fonts.
                        byte[] bytes = entry.getValue().extend(codes, baseFont);
                        extended.put(entry.getKey(), new NftrFont(bytes));
                        File file = new File(stage, entry.getKey().replace(':', '-'));
                        write(file, bytes);
                        replacements.put(entry.getKey(), file);
                    }
                    // Script text is measured with the first extended font of width 9, otherwise
                    // with the narrowest one. The orElse argument is evaluated eagerly; extended
                    // is never empty here because fonts was not.
                    NftrFont textFont = extended.values().stream()
                            .filter(font -> font.width == 9)
                            .findFirst()
                            .orElse(Collections.min(
                                    extended.values(),
                                    Comparator.comparingInt(font -> font.width)
                            ));
                    for (ContainerReader.Resource resource : resources) {
                        monitor.check();
                        List<TranslationBuildService.Text> stored = byResource.get(resource.id);
                        // With any shared choices every resource is inspected, since a choice can
                        // match a unit in a resource that has no drafts of its own.
                        if (stored == null && choices.isEmpty()) {
                            continue;
                        }
                        if (resource.length > 8 * 1024 * 1024) {
                            continue;
                        }
                        byte[] original = read(rom, resource);
                        SptTextFormat script = new SptTextFormat();
                        // Resources the SPT format recognizes are handled here and skip UI
                        // handling through the continue below; a recognized resource that fails to
                        // parse is left as it is.
                        if (script.recognizes(resource.path, original)) {
                            TextFormat.Document document;
                            try {
                                document = script.read(original);
                            } catch (IOException ignored) {
                                continue;
                            }
                            Map<String, TextUnit> units = new HashMap<>();
                            for (TextUnit unit : document.units()) {
                                units.put(unit.id, unit);
                            }
                            // exact maps unit id to draft. Duplicate ids among the stored drafts
                            // abort the build, while a shared choice for the same unit id replaces
                            // the stored draft.
                            Map<String, TranslationBuildService.Text> exact = new LinkedHashMap<>();
                            if (stored != null) {
                                for (TranslationBuildService.Text text : stored) {
                                    if (exact.put(text.id, text) != null) {
                                        throw new IOException("Duplicate translation identity");
                                    }
                                }
                            }
                            for (TextUnit unit : document.units()) {
                                if (unit.kind == TextUnit.Kind.CHOICE
                                        && choices.containsKey(unit.original)) {
                                    exact.put(unit.id, new TranslationBuildService.Text(
                                            resource.id,
                                            unit.id,
                                            unit.original,
                                            choices.get(unit.original),
                                            "CHOICE"
                                    ));
                                }
                            }
                            Map<Integer, byte[]> replacementsByOffset = new TreeMap<>();
                            Map<Integer, Integer> originalLengths = new HashMap<>();
                            Set<String> exactIds = new HashSet<>();
                            for (TranslationBuildService.Text text : exact.values()) {
                                monitor.check();
                                TextUnit unit = units.get(text.id);
                                // Units missing from the parsed document and CANDIDATE units are
                                // never written.
                                if (unit == null || unit.kind == TextUnit.Kind.CANDIDATE) {
                                    continue;
                                }
                                // A draft whose original no longer matches the unit text, or that
                                // repeats an id, fails the whole build instead of being skipped.
                                if (!unit.original.equals(text.original) || !exactIds.add(text.id)) {
                                    throw new IOException("Stale or duplicate translation identity");
                                }
                                // Units whose original fails ProtectedText.safe, and drafts that
                                // lost protected tokens, are skipped quietly and not accepted
                                // here.
                                if (!ProtectedText.safe(unit.original)) {
                                    continue;
                                }
                                if (!ProtectedText.preserved(unit.original, text.translation)) {
                                    continue;
                                }
                                try {
                                    // prepareText normalizes, wraps and width-checks at 220
                                    // pixels; encodeArguments then splits the text at {{X9}}
                                    // placeholders into runs separated by zero bytes. Any
                                    // IOException leaves the unit unchanged and unaccepted.
                                    byte[] encoded = encodeArguments(
                                            prepareText(
                                            text.translation,
                                            unit.original,
                                            unit.kind.name(),
                                            textFont,
                                            extended.values(),
                                            codes
                                            ),
                                            unit.original,
                                            codes
                                    );
                                    // The id counts as accepted even when the encoding matches the
                                    // stored bytes, so an unchanged translation is not reported as
                                    // skipped.
                                    applied_ids.add(resource.id + "/" + text.id);
                                    if (!java.util.Arrays.equals(
                                            encoded,
                                            java.util.Arrays.copyOfRange(
                                                    original,
                                                    unit.offset,
                                                    unit.offset + unit.byteLength
                                            )
                                    )) {
                                        // Edits are keyed by unit offset; the TreeMap orders them
                                        // so the splice below can walk the record once.
                                        replacementsByOffset.put(unit.offset, encoded);
                                        originalLengths.put(unit.offset, unit.byteLength);
                                    }
                                } catch (IOException ignored) {
                                    // Leave unrepresentable drafts untouched.
                                }
                            }
                            if (!replacementsByOffset.isEmpty()) {
                                // Splices each new encoding over its unit's byte range and copies
                                // the bytes between edits unchanged; units must be disjoint so
                                // cursor never passes the next offset. Example: a 100-byte record
                                // with a 5-byte unit at 10 becoming 7 bytes and a 3-byte unit at
                                // 40 becoming 2 bytes copies 0-10, writes 7, jumps to 15, copies
                                // 15-40, writes 2, jumps to 43 and copies the last 57, giving 102
                                // bytes.
                                ByteArrayOutputStream editedRecord = new ByteArrayOutputStream();
                                int cursor = 0;
                                for (Map.Entry<Integer, byte[]> edit : replacementsByOffset.entrySet()) {
                                    editedRecord.write(original, cursor, edit.getKey() - cursor);
                                    editedRecord.write(edit.getValue());
                                    cursor = edit.getKey() + originalLengths.get(edit.getKey());
                                }
                                editedRecord.write(original, cursor, original.length - cursor);
                                byte[] bytes = editedRecord.toByteArray();
                                // Re-reading the spliced record fails the build if it no longer
                                // parses as an SPT script.
                                script.read(bytes);
                                File file = new File(stage, resource.id.replace(':', '-'));
                                write(file, bytes);
                                replacements.put(resource.id, file);
                                // applied counts units whose bytes actually changed, not every
                                // accepted draft.
                                applied += replacementsByOffset.size();
                            }
                            monitor.progress("scripts", applied, texts.size());
                            continue;
                        }
                        // Non-script resources are tried as UI tables only when they carry drafts
                        // of their own; shared choices are not applied there.
                        if (stored != null) {
                            applied += editUi(
                                    resource,
                                    original,
                                    stored,
                                    extended.values(),
                                    codes,
                                    applied_ids,
                                    stage,
                                    replacements,
                                    monitor
                            );
                        }
                    }
                }
                // A build in which no text bytes changed is rejected instead of producing an
                // identical ROM.
                if (applied == 0) {
                    throw new IOException("No translated text can be safely inserted into this game");
                }
                File translatedRom = new File(stage, "translated.nds");
                rebuild(
                        sourceRom,
                        translatedRom,
                        resources,
                        replacements,
                        monitor
                );
                String targetSha256 = ProjectFiles.sha256(translatedRom, monitor);
                File patch = new File(stage, "translation.xdelta");
                CheckedVcdiffWriter.write(sourceRom, translatedRom, patch, monitor);
                // skipped counts every input draft whose resource/id pair was never accepted,
                // including drafts for resources that no format handled.
                int skipped = 0;
                for (TranslationBuildService.Text text : texts) {
                    String id = text.resource + "/" + text.id;
                    if (!applied_ids.contains(id)) {
                        skipped++;
                    }
                }
                // machineTranslated is always written as true; appliedTexts is the changed-unit
                // count, not the accepted count.
                String manifest = "{\"schemaVersion\":1,"
                        + "\"sourceSha256\":\"" + sourceSha256 + "\","
                        + "\"targetSha256\":\"" + targetSha256 + "\","
                        + "\"appliedTexts\":" + applied + ","
                        + "\"skippedDrafts\":" + skipped + ","
                        + "\"machineTranslated\":true}";
                write(
                        new File(stage, "manifest.json"),
                        manifest.getBytes(StandardCharsets.UTF_8)
                );
                // Staged resource files are removed once the ROM is rebuilt and verified, leaving
                // translated.nds, translation.xdelta and manifest.json in the stage.
                for (File file : replacements.values()) {
                    if (!file.delete()) {
                        throw new IOException("Cannot remove temporary resource");
                    }
                }
                monitor.check();
                complete = true;
                return new TranslationBuildService.Result(
                        stage,
                        new File(stage, "translated.nds"),
                        new File(stage, "translation.xdelta"),
                        targetSha256,
                        applied,
                        skipped
                );
            }
        } finally {
            if (!complete) {
                removeStage(stage);
            }
        }
    }

    /**
     * Tries SPT first, then each UI format; returns true as soon as one recognizes the path and
     * bytes and also parses them without an IOException.
     */
    private static boolean legacyResource(String path, byte[] bytes) {
        List<TextFormat> adapters = new ArrayList<>(UiTextFormats.all());
        adapters.add(0, new SptTextFormat());
        for (TextFormat adapter : adapters) {
            if (!adapter.recognizes(path, bytes)) {
                continue;
            }
            try {
                adapter.read(bytes);
                return true;
            } catch (IOException ignored) {
                // Try the next supported representation.
            }
        }
        return false;
    }

    /**
     * Parses the resource with the first UI format that both recognizes and reads it, encodes each
     * matching draft, and stages the replaced bytes. Returns how many units changed, or 0 when
     * nothing parsed or nothing changed.
     */
    private static int editUi(
            ContainerReader.Resource resource,
            byte[] original,
            List<TranslationBuildService.Text> texts,
            Collection<NftrFont> fonts,
            Map<Character, Integer> codes,
            Set<String> acceptedIds,
            File stage,
            Map<String, File> replacements,
            TaskMonitor monitor
    ) throws IOException {
        UiTextFormats.Editable document = null;
        for (TextFormat adapter : UiTextFormats.all()) {
            if (!adapter.recognizes(resource.path, original)) {
                continue;
            }
            try {
                // The parsed document is cast to UiTextFormats.Editable so replace can be called
                // on it below.
                document = (UiTextFormats.Editable) adapter.read(original);
                break;
            } catch (IOException ignored) {
                // Try a different exact UI representation.
            }
        }
        if (document == null) {
            return 0;
        }
        Map<String, TextUnit> units = new HashMap<>();
        for (TextUnit unit : document.units()) {
            units.put(unit.id, unit);
        }
        Map<String, byte[]> values = new LinkedHashMap<>();
        Set<String> exact = new HashSet<>();
        for (TranslationBuildService.Text text : texts) {
            monitor.check();
            // Unlike the script path, duplicate draft ids throw before the unit lookup, so even a
            // duplicate for an unknown unit fails the build.
            if (!exact.add(text.id)) {
                throw new IOException("Duplicate translation identity");
            }
            TextUnit unit = units.get(text.id);
            if (unit == null || unit.kind == TextUnit.Kind.CANDIDATE) {
                continue;
            }
            if (!unit.original.equals(text.original)) {
                throw new IOException("Stale translation identity");
            }
            try {
                byte[] encoded = prepareUi(
                        text.translation,
                        unit.original,
                        unit.kind.name(),
                        unit.context,
                        fonts,
                        codes
                );
                acceptedIds.add(resource.id + "/" + text.id);
                // Drafts identical to the original string are accepted but not rewritten; the
                // comparison is on text, not on encoded bytes.
                if (!text.translation.equals(unit.original)) {
                    values.put(unit.id, encoded);
                }
            } catch (IOException ignored) {
                // Drafts that cannot be inserted are skipped.
            }
        }
        if (values.isEmpty()) {
            return 0;
        }
        byte[] replacement = document.replace(values);
        // A replacement of a different length aborts the whole build rather than just skipping
        // this resource.
        if (replacement.length != original.length) {
            throw new IOException("UI allocation changed");
        }
        File file = new File(stage, resource.id.replace(':', '-'));
        write(file, replacement);
        replacements.put(resource.id, file);
        return values.size();
    }

    /**
     * Reads font, width, crlf and bytes from the unit context. A missing width means 220 pixels
     * and a missing bytes value means a capacity of 0. Uses the font whose width equals the
     * context font value, otherwise the widest. Example: width 180 and bytes 24 reject a line
     * measuring 190 pixels and an encoding of 25 bytes.
     */
    static byte[] prepareUi(String text, String original, String kind, String context, Collection<NftrFont> fonts, Map<Character, Integer> codes) throws IOException {
        if (!ProtectedText.safe(original)) {
            throw new IOException("Unsupported UI controls");
        }
        int font = UiTextFormats.value(context, "font", 0);
        int width = UiTextFormats.value(context, "width", 220);
        NftrFont selected = fonts.stream()
                .filter(candidate -> candidate.width == font)
                .findFirst()
                .orElse(Collections.max(
                        fonts,
                        Comparator.comparingInt(item -> item.width)
                ));
        String normalized = prepareText(text, original, kind, selected, fonts, codes, width);
        // Placeholders survive prepareText, but a UI field rejects any text that still contains
        // "{{".
        if (normalized.contains("{{")) {
            throw new IOException("UI variables are not supported");
        }
        // With crlf set to 1 each line break becomes two characters before encoding, so the byte
        // limit below counts both.
        if (UiTextFormats.value(context, "crlf", 0) == 1) {
            normalized = normalized.replace("\n", "\r\n");
        }
        byte[] bytes = encode(normalized, codes);
        if (bytes.length > UiTextFormats.value(context, "bytes", 0)) {
            throw new IOException("Shorten faithfully: exceeds the field's encoded byte capacity.");
        }
        return bytes;
    }

    static String prepareText(
            String text,
            String original,
            String kind,
            NftrFont font,
            Collection<NftrFont> fonts,
            Map<Character, Integer> codes
    ) throws IOException {
        return prepareText(text, original, kind, font, fonts, codes, 220);
    }

    /**
     * Checks and reshapes a draft for a box maxWidth pixels wide. Tokens must be preserved, the
     * text must be non-empty and must not be a bare variable name, DIALOGUE is rewrapped, the line
     * count may not exceed the original's, and no line may be wider than maxWidth. Returns text,
     * not bytes.
     */
    private static String prepareText(
            String text,
            String original,
            String kind,
            NftrFont font,
            Collection<NftrFont> fonts,
            Map<Character, Integer> codes,
            int maxWidth
    ) throws IOException {
        if (!ProtectedText.preserved(original, text)) {
            throw new IOException("Restore original placeholders and control tags.");
        }
        String normalized = normalize(text);
        // Example: "B12" or an empty string is rejected, while "B12!" passes this check.
        if (normalized.matches("[A-Z][0-9]+") || normalized.isEmpty()) {
            throw new IOException("Text is empty or resembles a script variable.");
        }
        if (kind.equals("DIALOGUE")) {
            normalized = wrap(normalized, font, codes, maxWidth);
        }
        // split with -1 keeps trailing empty lines, so "Yes\n" counts as two lines; an original
        // "Hello\nWorld" allows at most two.
        if (normalized.split("\n", -1).length > original.split("\n", -1).length) {
            throw new IOException("Shorten faithfully: too many wrapped lines for the original text box.");
        }
        for (String line : normalized.split("\n", -1)) {
            if (width(line, font, codes) > maxWidth) {
                throw new IOException("Shorten faithfully: line exceeds " + maxWidth + " pixels.");
            }
        }
        // Every rendered character is passed to advance on each font, so an IOException from any
        // font, not only the chosen one, rejects the draft.
        String rendered = ProtectedText.TOKENS.matcher(normalized).replaceAll("");
        for (NftrFont measured : fonts) {
            for (char c : rendered.toCharArray()) {
                if (c != '\n') {
                    measured.advance(code(c, codes));
                }
            }
        }
        // Encoding runs here only to prove the text is encodable; its bytes are discarded.
        encodeArguments(normalized, original, codes);
        return normalized;
    }

    /**
     * Explicit entries in codes win; otherwise NftrFont.code decides and can throw for a character
     * it cannot map.
     */
    private static int code(char c, Map<Character, Integer> codes) throws IOException {
        return codes.containsKey(c) ? codes.get(c) : NftrFont.code(c);
    }

    /**
     * Each newline becomes byte 10. A code above 255 is written as two bytes, high byte first, and
     * any other as one. Example: 0x8140 gives 0x81 0x40, and 0x41 gives 0x41.
     */
    private static byte[] encode(
            String text,
            Map<Character, Integer> codes
    ) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            int code = c == '\n' ? 10 : code(c, codes);
            if (code > 255) {
                encoded.write(code >>> 8);
            }
            encoded.write(code & 0xFF);
        }
        return encoded.toByteArray();
    }

    /**
     * Splits the text at {{X9}} placeholders and joins the runs with a zero byte. Example: "Hi
     * {{A1}}!" becomes the runs "Hi ", "A1" and "!", written as enc("Hi ") 0 enc("A1") 0 enc("!").
     * Adjacent or leading placeholders produce no empty run.
     */
    private static byte[] encodeArguments(
            String text,
            String original,
            Map<Character, Integer> codes
    ) throws IOException {
        if (!ProtectedText.preserved(original, text)) {
            throw new IOException("Changed protected tokens");
        }
        Matcher matcher = Pattern.compile("\\{\\{([A-Z][0-9]+)\\}\\}")
                .matcher(text);
        List<String> arguments = new ArrayList<>();
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                String literal = text.substring(cursor, matcher.start());
                // A literal run that is itself a variable name is rejected; for example,
                // "{{A1}}B2" fails on the run "B2".
                if (literal.matches("[A-Z][0-9]+")) {
                    throw new IOException("New variable");
                }
                arguments.add(literal);
            }
            arguments.add(matcher.group(1));
            cursor = matcher.end();
        }
        if (cursor < text.length()) {
            String literal = text.substring(cursor);
            if (literal.matches("[A-Z][0-9]+")) {
                throw new IOException("New variable");
            }
            arguments.add(literal);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                bytes.write(0);
            }
            bytes.write(encode(arguments.get(i), codes));
        }
        return bytes.toByteArray();
    }

    /**
     * Applies NFKC first, then maps typographic quotes, dashes, ellipsis, CJK punctuation and
     * no-break spaces to ASCII. Non-ASCII Latin letters outside the kept Spanish set are then
     * reduced to the first char of their NFD form, so 'è' becomes 'e' and 'ç' becomes 'c', while
     * 'ñ' stays.
     */
    static String normalize(String text) {
        String value = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replace("…", "...")
                .replace('—', '-')
                .replace('–', '-')
                .replace('’', '\'')
                .replace('“', '"')
                .replace('”', '"')
                .replace('«', '"')
                .replace('»', '"')
                .replace('「', '"')
                .replace('」', '"')
                .replace('。', '.')
                .replace('、', ',')
                .replace('・', '-')
                .replace('\u00A0', ' ');
        StringBuilder folded = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Character.getName returns null for unassigned code points, which are left unchanged.
            String name = Character.getName(c);
            if (c > 127
                    && "áéíóúüñÁÉÍÓÚÜÑ¿¡".indexOf(c) < 0
                    && name != null
                    && name.startsWith("LATIN")) {
                c = Normalizer.normalize(
                        String.valueOf(c),
                        Normalizer.Form.NFD
                ).charAt(0);
            }
            folded.append(c);
        }
        return folded.toString();
    }

    /**
     * Greedy word wrap: existing newlines stay, and words are added while the measured line stays
     * within maxWidth. Example with 6-pixel characters and maxWidth 30: "aaa bbb" measures 42, so
     * "aaa" is emitted and "bbb" starts the next line. A single word wider than maxWidth throws.
     */
    private static String wrap(
            String text,
            NftrFont font,
            Map<Character, Integer> codes,
            int maxWidth
    ) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String current = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (width(candidate, font, codes) <= maxWidth) {
                    current = candidate;
                } else {
                    if (!current.isEmpty()) {
                        lines.add(current);
                    }
                    if (width(word, font, codes) > maxWidth) {
                        throw new IOException("Text exceeds layout");
                    }
                    current = word;
                }
            }
            lines.add(current);
        }
        return String.join("\n", lines);
    }

    /**
     * Sums font advances after dropping <...> tags; each {{X9}} placeholder is measured as eight
     * 'M' glyphs, whatever it expands to.
     */
    private static int width(
            String text,
            NftrFont font,
            Map<Character, Integer> codes
    ) throws IOException {
        text = text.replaceAll("<[^<>]+>", "")
                .replaceAll("\\{\\{[A-Z][0-9]+\\}\\}", "MMMMMMMM");
        int total = 0;
        for (char c : text.toCharArray()) {
            total += font.advance(code(c, codes));
        }
        return total;
    }

    private static byte[] read(
            RandomAccessFile rom,
            ContainerReader.Resource resource
    ) throws IOException {
        // Enforced again here so the int cast below stays in range and each read is bounded to 8
        // MiB.
        if (resource.length > 8 * 1024 * 1024) {
            throw new IOException("Resource limit");
        }
        byte[] bytes = new byte[(int) resource.length];
        rom.seek(resource.offset);
        rom.readFully(bytes);
        return bytes;
    }

    /**
     * getFD().sync forces the bytes to the device before close, so staged files are complete on
     * disk before rebuild reads them.
     */
    private static void write(File file, byte[] value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value);
            out.getFD().sync();
        }
    }

    /**
     * Copies the source ROM, then writes each staged resource either over its old allocation or
     * after the end, updates its 8-byte table entry, pads the file, patches the header and its
     * checksum, and finally re-inventories the output to compare every resource byte for byte.
     */
    private static void rebuild(
            File source,
            File output,
            List<ContainerReader.Resource> resources,
            Map<String, File> replacements,
            TaskMonitor monitor
    ) throws IOException {
        ProjectFiles.copy(source, output, monitor);
        try (RandomAccessFile original = new RandomAccessFile(source, "r");
             RandomAccessFile target = new RandomAccessFile(output, "rw")) {
            byte[] header = new byte[512];
            original.readFully(header);
            // table is the header's 32-bit value at 0x48; entries are 8 bytes long and indexed by
            // the number after the first four characters of the resource id.
            int table = NftrFont.number(header, 0x48);
            // Appended data starts at the source length rounded up to 512 bytes. Example: a
            // 1000-byte source puts the first appended resource at 1024.
            long cursor = (source.length() + 511L) & ~511L;
            for (ContainerReader.Resource resource : resources) {
                monitor.check();
                File replacement = replacements.get(resource.id);
                if (replacement == null) {
                    continue;
                }
                // A replacement is written in place only if it fits the old length and that range
                // is shared with nothing else; otherwise it goes to cursor.
                boolean inPlace = replacement.length() <= resource.length
                        && exclusiveAllocation(resource, resources, header);
                long offset = inPlace ? resource.offset : cursor;
                if (offset + replacement.length() > 0x20000000L) {
                    throw new IOException("Translated ROM exceeds 512 MiB");
                }
                target.seek(offset);
                try (FileInputStream input = new FileInputStream(replacement)) {
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        monitor.check();
                        target.write(buffer, 0, read);
                    }
                }
                // Example: a 2000-byte resource appended at 1024 stores 1024 and 3024 as the
                // entry's two values.
                byte[] entry = new byte[8];
                NftrFont.put32(entry, 0, (int) offset);
                NftrFont.put32(entry, 4, (int) (offset + replacement.length()));
                target.seek(table + Integer.parseInt(
                        resource.id.substring(4)
                ) * 8L);
                target.write(entry);
                if (!inPlace) {
                    // Appended allocations are 4-byte aligned: ending at 3024 leaves cursor at
                    // 3024, while ending at 3025 moves it to 3028.
                    cursor = (offset + replacement.length() + 3) & ~3L;
                }
            }
            // capacity becomes the smallest value of 128 KiB times a power of two that is at least
            // cursor, and exponent counts the doublings. Example: cursor 300000 doubles 131072 to
            // 262144 to 524288, giving exponent 2.
            long capacity = 0x20000;
            int exponent = 0;
            while (capacity < cursor) {
                capacity <<= 1;
                exponent++;
            }
            if (capacity > 0x20000000L) {
                throw new IOException("Translated ROM exceeds capacity");
            }
            // Pads the file to capacity with 0xFF bytes, in chunks of up to 64 KiB.
            byte[] gap = new byte[65_536];
            java.util.Arrays.fill(gap, (byte) 0xFF);
            target.seek(target.length());
            while (target.length() < capacity) {
                monitor.check();
                target.write(gap, 0, (int) Math.min(
                        gap.length,
                        capacity - target.length()
                ));
            }
            // The fields at 0x14 and 0x80 change only when something was appended; builds that
            // only write in place keep them.
            if (cursor != ((source.length() + 511L) & ~511L)) {
                header[0x14] = (byte) exponent;
                NftrFont.put32(header, 0x80, (int) cursor);
            }
            // CRC-16 over the header before the checksum field.
            int crc = 0xFFFF;
            // Uses the reflected form with initial value 0xFFFF and constant 0xA001 over bytes 0
            // to 0x15D; the result is stored at 0x15E.
            for (int i = 0; i < 0x15E; i++) {
                crc ^= header[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xA001 : 0);
                }
            }
            NftrFont.put16(header, 0x15E, crc);
            target.seek(0);
            target.write(header);
            target.getFD().sync();
        }
        // Verification assumes the output inventory lists the same resources in the same order as
        // the input list. Each output resource must have the expected length and bytes, taken from
        // its staged file or from the unchanged source range.
        List<ContainerReader.Resource> output_resources =
                new NdsContainerReader().inventory(output, monitor);
        try (
                RandomAccessFile source_container = new RandomAccessFile(source, "r");
                RandomAccessFile target_container = new RandomAccessFile(output, "r")
        ) {
            byte[] sourceBuffer = new byte[65_536];
            byte[] targetBuffer = new byte[65_536];
            for (int i = 0; i < resources.size(); i++) {
                ContainerReader.Resource resource = resources.get(i);
                ContainerReader.Resource output_resource = output_resources.get(i);
                File replacement = replacements.get(resource.id);
                // try-with-resources accepts a null resource, so an unmodified resource opens no
                // file and is compared against the source ROM.
                try (RandomAccessFile edited = replacement == null
                        ? null
                        : new RandomAccessFile(replacement, "r")) {
                    RandomAccessFile expected_stream = edited == null ? source_container : edited;
                    long expected_offset = edited == null ? resource.offset : 0;
                    long expected_length = edited == null ? resource.length : edited.length();
                    if (output_resource.length != expected_length) {
                        throw new IOException("Rebuilt resource size differs");
                    }
                    expected_stream.seek(expected_offset);
                    target_container.seek(output_resource.offset);
                    for (long done = 0; done < expected_length; ) {
                        monitor.check();
                        int amount = (int) Math.min(sourceBuffer.length, expected_length - done);
                        expected_stream.readFully(sourceBuffer, 0, amount);
                        target_container.readFully(targetBuffer, 0, amount);
                        for (int index = 0; index < amount; index++) {
                            if (sourceBuffer[index] != targetBuffer[index]) {
                                throw new IOException("Rebuilt resource differs");
                            }
                        }
                        done += amount;
                    }
                }
            }
        }
    }

    /**
     * True only when the resource starts at or after 32768 and its range overlaps no other
     * resource. It also must not overlap the header regions starting at 0x20 or 0x30 (size 12
     * bytes later), those at 0x40 to 0x58 (size 4 bytes later), or the 9152 bytes from the offset
     * stored at 0x68. Header values are read as unsigned.
     */
    private static boolean exclusiveAllocation(
            ContainerReader.Resource resource,
            List<ContainerReader.Resource> resources,
            byte[] header
    ) throws IOException {
        if (resource.offset < 32_768) {
            return false;
        }
        for (ContainerReader.Resource other : resources) {
            if (!other.id.equals(resource.id)
                    && overlaps(resource, other.offset, other.length)) {
                return false;
            }
        }
        for (int slot : new int[] {0x20, 0x30}) {
            long start = Integer.toUnsignedLong(NftrFont.number(header, slot));
            long size = Integer.toUnsignedLong(NftrFont.number(header, slot + 12));
            if (overlaps(resource, start, size)) {
                return false;
            }
        }
        for (int slot : new int[] {0x40, 0x48, 0x50, 0x58}) {
            long start = Integer.toUnsignedLong(NftrFont.number(header, slot));
            long size = Integer.toUnsignedLong(NftrFont.number(header, slot + 4));
            if (overlaps(resource, start, size)) {
                return false;
            }
        }
        long icon = Integer.toUnsignedLong(NftrFont.number(header, 0x68));
        return !overlaps(resource, icon, 9_152);
    }

    /**
     * Intervals are half-open: a resource at [100, 200) and a region at 200 of length 10 do not
     * overlap, and a zero-length region never does.
     */
    private static boolean overlaps(
            ContainerReader.Resource resource,
            long offset,
            long length
    ) {
        return length > 0
                && resource.offset < offset + length
                && offset < resource.offset + resource.length;
    }

    /**
     * Deletes plain files in the stage, then the directory, ignoring the results; File.delete on a
     * directory succeeds only when it is empty.
     */
    private static void removeStage(File stage) {
        File[] files = stage.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        stage.delete();
    }
}
