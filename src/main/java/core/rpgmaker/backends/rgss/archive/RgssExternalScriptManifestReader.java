package core.rpgmaker.backends.rgss.archive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Rebuilds script entries from Ruby sources stored outside the script archive,
 * either listed in a manifest, named by a bootstrap script or loaded from folders.
 */
final class RgssExternalScriptManifestReader {

    private static final String MANIFEST_NAME = "!script_order.csv";
    private static final String SCRIPTS_DIRECTORY = "Scripts";
    private static final String BLANK_SUFFIX = "~blank";
    private static final Pattern DUPLICATE_SUFFIX = Pattern.compile("~@\\d+$");
    /**
     * Captures a quoted path under Scripts with either slash kind and a .rb ending,
     * case-insensitively; the lazy body stops at the first .rb followed by a closing quote.
     */
    private static final Pattern BOOTSTRAP_SCRIPT = Pattern.compile(
            "[\\\"'](Scripts[/\\\\][^\\\"']+?\\.rb)[\\\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Any non-empty single- or double-quoted literal, used both for file names inside a SCRIPTS
     * array and for candidate loader folders.
     */
    private static final Pattern QUOTED_SCRIPT = Pattern.compile("[\\\"']([^\\\"']+)[\\\"']");

    private RgssExternalScriptManifestReader() {
    }

    /**
     * A manifest with no Scripts directory gives null; with no manifest the bootstrap list is
     * tried (only when Scripts exists) and then the folder loader, which may itself return null.
     */
    static RgssArchiveSummary read(Path gameRoot, Path rxdataFile, RgssScriptEntry bootstrapScript) throws IOException {
        Path root = gameRoot.toAbsolutePath().normalize();
        Path manifest = root.resolve("Data").resolve(MANIFEST_NAME);
        Path scriptsRoot = root.resolve(SCRIPTS_DIRECTORY).normalize();
        if (!Files.isRegularFile(manifest)) {
            if (Files.isDirectory(scriptsRoot)) {
                RgssArchiveSummary bootstraps =
                        readBootstrapScriptArray(root, rxdataFile, scriptsRoot, bootstrapScript);
                if (bootstraps != null) {
                    return bootstraps;
                }
            }
            return readRecursiveFolderLoader(root, rxdataFile, bootstrapScript);
        }
        if (!Files.isDirectory(scriptsRoot)) {
            return null;
        }

        // A leading byte-order mark is dropped so it does not become part of the first script
        // name; the split keeps empty lines, since each one still becomes an entry.
        String manifestText = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        if (!manifestText.isEmpty() && manifestText.charAt(0) == '\uFEFF') {
            manifestText = manifestText.substring(1);
        }
        String[] lines = manifestText.split("\\R", -1);
        List<String> folderStack = new ArrayList<>();
        List<RgssScriptEntry> entries = new ArrayList<>();
        byte[] bootstrapBytes = bootstrapPrelude(bootstrapScript);
        if (bootstrapBytes.length > 0) {
            entries.add(new RgssScriptEntry(0, bootstrapScript.id(), bootstrapScript.name(),
                    bootstrapBytes.length, bootstrapBytes));
        }
        // Manifest scripts are numbered from 1 whether or not a prelude entry exists.
        int nextIndex = 1;
        for (int i = 0; i < lines.length; i++) {
            String sourceLine = lines[i];
            if (i == lines.length - 1 && sourceLine.isEmpty()) {
                // Skip the empty piece left after a trailing line break.
                continue;
            }
            // For example "Battle~@2" is named "Battle", but the file opened below is still
            // "Battle~@2.rb", so the suffix only separates files.
            String line = DUPLICATE_SUFFIX.matcher(sourceLine).replaceFirst("");
            // Lines beginning with '@' open, rename or close folder levels instead of naming
            // scripts.
            int levels = leadingFolderIndicators(line);
            if (levels > 0) {
                updateFolders(folderStack, levels, line.substring(levels), i + 1);
                continue;
            }

            String scriptName;
            byte[] bytes;
            if (!line.isEmpty() && !line.endsWith(BLANK_SUFFIX)) {
                // The raw line, suffix included, must be a single path segment, so folders come
                // only from the stack.
                validateSegment(sourceLine, "script", i + 1);
                Path file = scriptsRoot;
                for (String folder : folderStack) {
                    file = file.resolve(folder);
                }
                file = file.resolve(sourceLine + ".rb").normalize();
                // Checked after normalization on the combined folder and file path.
                if (!file.startsWith(scriptsRoot)) {
                    throw manifestError(i + 1, "script path escapes the Scripts directory");
                }
                if (!Files.isRegularFile(file)) {
                    throw manifestError(i + 1, "missing external script: " + root.relativize(file));
                }
                scriptName = line;
                bytes = Files.readAllBytes(file);
            } else {
                // Empty lines and "~blank" lines both become placeholder entries with zero bytes,
                // e.g. "Spacer~blank" gives the name "Spacer".
                scriptName = line.endsWith(BLANK_SUFFIX)
                        ? line.substring(0, line.length() - BLANK_SUFFIX.length()) : line;
                bytes = new byte[0];
            }
            entries.add(new RgssScriptEntry(nextIndex, nextIndex,
                    scriptName, bytes.length, bytes));
            nextIndex++;
        }

        // Reached only when the manifest held nothing but folder lines or nothing at all and the
        // bootstrap gave no prelude.
        if (entries.isEmpty()) {
            throw new IOException("External RGSS script manifest is empty: " + manifest);
        }
        return new RgssArchiveSummary(rxdataFile, "external-script-manifest", entries);
    }

    /**
     * Returns null unless the bootstrap names existing Scripts files whose SCRIPTS arrays list
     * names; bootstrap files and listed names keep first-seen order with duplicates dropped, and
     * each bootstrap file becomes an entry of its own ahead of the listed scripts.
     */
    private static RgssArchiveSummary readBootstrapScriptArray(Path root, Path rxdataFile,
                                                                Path scriptsRoot,
                                                                RgssScriptEntry bootstrapScript) throws IOException {
        String source = bootstrapScript.sourceText();
        Matcher matcher = BOOTSTRAP_SCRIPT.matcher(source);
        List<Path> bootstraps = new ArrayList<>();
        while (matcher.find()) {
            // Backslashes become slashes so Windows-style literals resolve; normalizing first lets
            // startsWith reject literals that climb out of Scripts.
            Path bootstrap = root.resolve(matcher.group(1).replace('\\', '/')).normalize();
            if (bootstrap.startsWith(scriptsRoot) && Files.isRegularFile(bootstrap)
                    && !bootstraps.contains(bootstrap)) {
                bootstraps.add(bootstrap);
            }
        }
        if (bootstraps.isEmpty()) {
            return null;
        }

        List<String> scriptFiles = new ArrayList<>();
        for (Path bootstrap : bootstraps) {
            String bootstrapSource = new String(Files.readAllBytes(bootstrap), StandardCharsets.UTF_8);
            // Every SCRIPTS = [...] assignment in every bootstrap file contributes, in file order.
            for (String literal : assignedArrayBodies(bootstrapSource, "SCRIPTS")) {
                Matcher files = QUOTED_SCRIPT.matcher(literal);
                while (files.find()) {
                    String file = files.group(1);
                    if (!scriptFiles.contains(file)) {
                        scriptFiles.add(file);
                    }
                }
            }
        }
        if (scriptFiles.isEmpty()) {
            return null;
        }

        List<RgssScriptEntry> entries = new ArrayList<>();
        byte[] prelude = bootstrapPrelude(bootstrapScript);
        if (prelude.length > 0) {
            entries.add(new RgssScriptEntry(0, bootstrapScript.id(), bootstrapScript.name(),
                    prelude.length, prelude));
        }
        // IDs continue after the prelude, so the bootstrap files start at 0 or 1.
        int nextId = entries.size();
        for (Path bootstrap : bootstraps) {
            byte[] bytes = Files.readAllBytes(bootstrap);
            String name = root.relativize(bootstrap).toString().replace('\\', '/');
            entries.add(new RgssScriptEntry(nextId, nextId, name, bytes.length, bytes));
            nextId++;
        }
        for (String scriptFile : scriptFiles) {
            // Listed names may carry the Scripts/ prefix and the .rb ending or not;
            // "Scripts\Core\Main" becomes "Core/Main", is opened as Core/Main.rb, and keeps the
            // name without the ending.
            String relative = scriptFile.replace('\\', '/');
            if (relative.startsWith("Scripts/")) {
                relative = relative.substring("Scripts/".length());
            }
            String filename = relative.toLowerCase(Locale.ROOT).endsWith(".rb") ? relative : relative + ".rb";
            Path file = scriptsRoot.resolve(filename).normalize();
            // Listed files that are missing or resolve outside Scripts are skipped rather than
            // failing, unlike in the manifest path.
            if (!file.startsWith(scriptsRoot) || !Files.isRegularFile(file)) {
                continue;
            }
            byte[] bytes = Files.readAllBytes(file);
            entries.add(new RgssScriptEntry(nextId, nextId, relative, bytes.length, bytes));
            nextId++;
        }
        // Too few entries beyond the bootstrap files: leave it to the folder loader.
        if (entries.size() <= bootstraps.size()) {
            // The count is prelude plus bootstrap files plus found scripts, so this holds only
            // when there is no prelude and no listed file was found.
            return null;
        }
        return new RgssArchiveSummary(rxdataFile, "external-bootstrap-list", entries);
    }

    /**
     * Recognizes a bootstrap that enumerates directories, reads files and evals them, and takes as
     * loader bases the quoted literals that name a subdirectory of the game root with some .rb
     * file below it.
     */
    private static RgssArchiveSummary readRecursiveFolderLoader(Path root, Path rxdataFile,
                                                                RgssScriptEntry bootstrapScript)
            throws IOException {
        String source = bootstrapScript.sourceText();
        // All three kinds of call must appear somewhere in the source; any one alone is not
        // enough.
        if (!source.matches("(?s).*\\bDir\\s*\\.\\s*(?:foreach|glob|entries)\\b.*")
                || !source.matches("(?s).*\\bFile\\s*\\.\\s*(?:open|read|binread)\\b.*")
                || !source.matches("(?s).*\\beval\\s*\\(.*")) {
            return null;
        }

        List<Path> bases = new ArrayList<>();
        Matcher quoted = QUOTED_SCRIPT.matcher(source);
        while (quoted.find()) {
            String relativeBase = quoted.group(1).replace('\\', '/');
            if (relativeBase.isBlank() || ".".equals(relativeBase) || "..".equals(relativeBase)
                    || relativeBase.indexOf('\0') >= 0) {
                continue;
            }
            Path base = root.resolve(relativeBase).normalize();
            // The root itself, paths outside it and folders without Ruby files are excluded, which
            // filters out quoted strings that merely name a directory.
            if (base.equals(root) || !base.startsWith(root) || !Files.isDirectory(base)
                    || !containsRubySource(base) || bases.contains(base)) {
                continue;
            }
            bases.add(base);
        }
        if (bases.isEmpty()) {
            return null;
        }

        // The literal regex text ^\d{4} in the bootstrap turns on the four-digit-prefix filter in
        // collectLoaderOrder.
        boolean numericPrefixOrder = source.contains("^\\d{4}");
        List<Path> scriptFiles = new ArrayList<>();
        for (Path base : bases) {
            collectLoaderOrder(base, numericPrefixOrder, scriptFiles);
        }
        if (scriptFiles.isEmpty()) {
            return null;
        }

        List<RgssScriptEntry> entries = new ArrayList<>();
        // This prelude drops only the loader lines instead of cutting at the first one.
        byte[] prelude = folderLoaderPrelude(bootstrapScript, bases, root);
        int nextId = 0;
        if (prelude.length > 0) {
            entries.add(new RgssScriptEntry(nextId, bootstrapScript.id(), bootstrapScript.name(),
                    prelude.length, prelude));
            nextId++;
        }
        for (Path file : scriptFiles) {
            byte[] bytes = Files.readAllBytes(file);
            String name = root.relativize(file).toString().replace('\\', '/');
            entries.add(new RgssScriptEntry(nextId, nextId, name, bytes.length, bytes));
            nextId++;
        }
        return new RgssArchiveSummary(rxdataFile, "external-folder-loader", entries);
    }

    /**
     * Searches the whole tree below the directory; the stream from Files.walk holds open directory
     * handles, so it is closed by try-with-resources.
     */
    private static boolean containsRubySource(Path directory) throws IOException {
        try (var files = Files.walk(directory)) {
            return files.anyMatch(file -> Files.isRegularFile(file)
                    && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rb"));
        }
    }

    /**
     * Depth-first: at each level the .rb files come first in name order, then each subdirectory is
     * walked in the same order. String.compareTo makes the sort case-sensitive by UTF-16 code
     * unit, e.g. "Zeta.rb" before "alpha.rb". With numericPrefix both files and folders must start
     * with four digits, so "0001_core/" is walked but "lib/" is skipped.
     */
    private static void collectLoaderOrder(Path directory, boolean numericPrefix, List<Path> output)
            throws IOException {
        List<Path> children;
        try (var stream = Files.list(directory)) {
            children = stream.sorted(Comparator.comparing(path -> path.getFileName().toString(),
                    String::compareTo)).collect(Collectors.toList());
        }
        for (Path child : children) {
            String name = child.getFileName().toString();
            if ((!numericPrefix || name.matches("^\\d{4}.*"))
                    && Files.isRegularFile(child)
                    && name.toLowerCase(Locale.ROOT).endsWith(".rb")) {
                output.add(child);
            }
        }
        for (Path child : children) {
            String name = child.getFileName().toString();
            if ((!numericPrefix || name.matches("^\\d{4}.*")) && Files.isDirectory(child)) {
                collectLoaderOrder(child, numericPrefix, output);
            }
        }
    }

    /**
     * Keeps every bootstrap line except those that contain a loader base's root-relative path
     * together with a '(' character, and also keeps the lines after them. Lines are rejoined with
     * '\n', and a blank result gives no prelude.
     */
    private static byte[] folderLoaderPrelude(RgssScriptEntry bootstrapScript, List<Path> folders, Path root) {
        StringBuilder builder = new StringBuilder();
        for (String line : bootstrapScript.sourceText().split("\\R", -1)) {
            String searchable = line.replace('\\', '/');
            boolean loaderLine = false;
            for (Path folder : folders) {
                String relative = root.relativize(folder).toString().replace('\\', '/');
                if (searchable.contains(relative) && searchable.contains("(")) {
                    loaderLine = true;
                    break;
                }
            }
            if (!loaderLine) {
                builder.append(line).append('\n');
            }
        }
        if (builder.toString().isBlank()) {
            return new byte[0];
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the raw text between "variable = [" and its matching "]" for each assignment,
     * scanning character by character so brackets inside quoted strings or # comments do not
     * count. For example SCRIPTS = ["a]", ["b"]] # c yields "a]", ["b"]. An assignment whose
     * bracket never closes contributes nothing.
     */
    private static List<String> assignedArrayBodies(String source, String variable) {
        List<String> bodies = new ArrayList<>();
        Matcher assignments = Pattern.compile("\\b" + Pattern.quote(variable) + "\\s*=\\s*\\[").matcher(source);
        while (assignments.find()) {
            int start = assignments.end();
            int depth = 1;
            char quote = 0;
            boolean quoteEscaped = false;
            boolean comment = false;
            int end = start;
            while (end < source.length()) {
                char current = source.charAt(end);
                if (comment) {
                    if (current == '\n') {
                        comment = false;
                    }
                } else if (quote != 0) {
                    // A backslash inside a string skips the next character, so an escaped quote
                    // does not end the string.
                    if (quoteEscaped) {
                        quoteEscaped = false;
                    } else if (current == '\\') {
                        quoteEscaped = true;
                    } else if (current == quote) {
                        quote = 0;
                    }
                } else if (current == '#') {
                    comment = true;
                } else if (current == '\'' || current == '"') {
                    quote = current;
                } else if (current == '[') {
                    depth++;
                } else if (current == ']') {
                    depth--;
                    if (depth == 0) {
                        bodies.add(source.substring(start, end));
                        break;
                    }
                }
                end++;
            }
        }
        return bodies;
    }

    private static byte[] bootstrapPrelude(RgssScriptEntry bootstrapScript) {
        StringBuilder builder = new StringBuilder();
        for (String line : bootstrapScript.sourceText().split("\\R", -1)) {
            String normalized = line.toLowerCase(Locale.ROOT).replace('\\', '/');
            if (normalized.contains("scripts/") && normalized.contains(".rb")
                    && (normalized.contains("file.open")
                    || normalized.matches(".*\\b(?:load|require)\\b.*"))) {
                if (!builder.toString().isBlank()) {
                    return builder.toString().getBytes(StandardCharsets.UTF_8);
                }
                break;
            }
            builder.append(line).append('\n');
        }
        // Without a loader line there is no prelude.
        return new byte[0];
    }

    private static void updateFolders(List<String> folders, int levels, String name, int lineNumber)
            throws IOException {
        int currentDepth = folders.size();
        if (levels > currentDepth + 1) {
            throw manifestError(lineNumber, "invalid folder level " + levels + " after level " + currentDepth);
        }
        while (folders.size() > levels) {
            folders.remove(folders.size() - 1);
        }
        if (levels <= folders.size()) {
            if (name.isEmpty()) {
                if (folders.isEmpty()) {
                    throw manifestError(lineNumber, "folder stack underflow");
                }
                folders.remove(folders.size() - 1);
            } else {
                validateSegment(name, "folder", lineNumber);
                folders.set(levels - 1, name);
            }
        } else {
            if (name.isEmpty()) {
                throw manifestError(lineNumber, "a nested folder requires a name");
            }
            validateSegment(name, "folder", lineNumber);
            folders.add(name);
        }
    }

    private static int leadingFolderIndicators(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == '@') {
            count++;
        }
        return count;
    }

    /**
     * Rejects empty, dot, slash, backslash and NUL segments so each manifest name stays a single
     * path component.
     */
    private static void validateSegment(String segment, String kind, int lineNumber) throws IOException {
        if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)
                || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0 || segment.indexOf('\0') >= 0) {
            throw manifestError(lineNumber, "invalid " + kind + " name: " + segment);
        }
    }

    /**
     * Line numbers are 1-based, since callers pass i + 1.
     */
    private static IOException manifestError(int lineNumber, String message) {
        return new IOException("Invalid external RGSS script manifest at line " + lineNumber + ": " + message);
    }
}
