package core.rpgmaker.backends.rgss.archive;

import core.rpgmaker.backends.rgss.marshal.RubyMarshalReader;
import core.rpgmaker.backends.rgss.marshal.RubyString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the script list of an RGSS project. Scripts.rxdata (and .rvdata/.rvdata2) is a Marshal
 * array of [id, name, zlib-deflated source] sections.
 */
public final class RgssArchiveReader {

    /** Reads every section of a scripts archive, inflating its source. */
    public RgssArchiveSummary summarize(Path scriptsFile) throws IOException {
        Object root = RubyMarshalReader.read(Files.readAllBytes(scriptsFile));
        if (!(root instanceof List)) {
            throw new IOException("Scripts archive is not a Marshal array: " + scriptsFile);
        }
        List<?> sections = (List<?>) root;
        List<RgssScriptEntry> entries = new ArrayList<>(sections.size());
        for (int index = 0; index < sections.size(); index++) {
            Object section = sections.get(index);
            if (!(section instanceof List) || ((List<?>) section).size() < 3) {
                throw new IOException("Invalid script section " + index + " in " + scriptsFile);
            }
            List<?> fields = (List<?>) section;
            int id = fields.get(0) instanceof Number ? ((Number) fields.get(0)).intValue() : 0;
            String name = fields.get(1) instanceof RubyString
                    ? RgssTextCharsets.decodeScriptSource(((RubyString) fields.get(1)).bytes()) : "";
            if (!(fields.get(2) instanceof RubyString)) {
                throw new IOException("Script section " + index + " has no source data");
            }
            byte[] compressed = ((RubyString) fields.get(2)).bytes();
            entries.add(new RgssScriptEntry(index, id, name, compressed.length,
                    inflate(compressed, index)));
        }
        return new RgssArchiveSummary(scriptsFile, "rgss-scripts", entries);
    }

    /**
     * Reads the project's scripts: the archive first, then the external sources it may load
     * (a !script_order.csv manifest, a bootstrap SCRIPTS list or a folder loader). The first
     * non-blank section that leads to external sources is their bootstrap; without one the
     * archive's own sections are the scripts.
     */
    public RgssArchiveSummary summarizeProject(Path root, Path scriptsFile) throws IOException {
        RgssArchiveSummary archive = summarize(scriptsFile);
        List<RgssScriptEntry> bootstraps = new ArrayList<>();
        for (RgssScriptEntry entry : archive.scripts()) {
            if (!entry.sourceText().isBlank()) {
                bootstraps.add(entry);
            }
        }
        if (bootstraps.isEmpty()) {
            bootstraps.add(new RgssScriptEntry(0, 0, "", 0, new byte[0]));
        }
        for (RgssScriptEntry bootstrap : bootstraps) {
            RgssArchiveSummary external =
                    RgssExternalScriptManifestReader.read(root, scriptsFile, bootstrap);
            if (external != null) {
                return external;
            }
        }
        return archive;
    }

    private static byte[] inflate(byte[] compressed, int index) throws IOException {
        if (compressed.length == 0) {
            return compressed;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            ByteArrayOutputStream output = new ByteArrayOutputStream(compressed.length * 3);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated zlib data in script section " + index);
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("Invalid zlib data in script section " + index, e);
        } finally {
            inflater.end();
        }
    }
}
