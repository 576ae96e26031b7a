/*
 * Inspects and extracts ZIP archives that hold an RPG Maker project. Inspection reads every entry
 * name, up to MAX_ENTRIES, into an RpgMakerProjectLayout. It records the charset that decoded the
 * names, the entry count, the detected project flags and the project root. The charsets from
 * zipCharsets are tried in order until one reads without error. Extraction needs an Inspection
 * first: it reopens the stream with that charset and writes only entries under the project root
 * into a canonical output directory, checking paths, duplicates and total size. Separate helpers
 * find .rgssad archives in a directory tree.
 */
package com.pelririo.nelkanoandroid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class RpgMakerZipSupport {
    /** Bytes extraidos maximos para un proyecto RPG Maker descomprimido. */
    private static final long MAX_EXTRACTED_BYTES = 64L * 1024 * 1024 * 1024;
    /**
     * Checked by every inspection and extraction loop, so the 200,001st entry aborts with
     * ZipException; the byte cap above works out to 68,719,476,736 bytes summed over one extract
     * call.
     */
    private static final int MAX_ENTRIES = 200_000;

    private RpgMakerZipSupport() {
    }

    /**
     * Returns the first layout found by inspectAll. When that list is empty, it inspects again
     * through the single-result finish() path, so callers still get an Inspection, which may
     * report supported() as false.
     */
    static Inspection inspect(
            File zip) throws IOException {
        List<Inspection> all = inspectAll(zip);
        return all.isEmpty() ? inspectUnsupported(zip) : all.get(0);
    }

    /**
     * Fallback for when inspectAll finds no layout. For each charset it opens the file as a
     * ZipFile, or as a stream when openZipFile returns null, and returns the first inspection that
     * reads; otherwise the last failure is rethrown.
     */
    private static Inspection inspectUnsupported(
            File zip) throws IOException {
        IOException error = null;
        for (Charset charset : zipCharsets()) {
            try {
                try (ZipFile zipFile = openZipFile(zip, charset)) {
                    if (zipFile == null) {
                        return inspect(() -> new FileInputStream(zip),
                                charset);
                    }
                    return inspect(zipFile.entries(), charset);
                }
            } catch (IOException | IllegalArgumentException failure) {
                // An IllegalArgumentException, which can come from decoding entry names in the
                // wrong charset, becomes a ZipException so the loop moves on to the next charset
                // and callers only ever see IOException.
                error = failure instanceof IOException
                        ? (IOException) failure
                        : new ZipException(failure.getMessage());
            }
        }
        // Reached only after every charset failed; error stays null only if zipCharsets returned
        // an empty list.
        throw error == null
                ? new ZipException("no se pudo leer el ZIP")
                : error;
    }

    /**
     * Stream-only inspection; input must be reopenable because each charset attempt calls open()
     * again on a fresh stream.
     */
    static Inspection inspect(
            InputStreamFactory input) throws IOException {
        IOException error = null;
        for (Charset charset : zipCharsets()) {
            try {
                return inspect(input, charset);
            } catch (IOException | IllegalArgumentException failure) {
                error = failure instanceof IOException
                        ? (IOException) failure
                        : new ZipException(failure.getMessage());
            }
        }
        throw error == null
                ? new ZipException("no se pudo leer el ZIP")
                : error;
    }

    static void extract(File zip, File output,
            ProgressListener progress) throws IOException {
        // Inspects first so that extraction uses the detected charset and project root; as a
        // result the file is read twice.
        Inspection inspection = inspect(zip);
        extract(() -> new FileInputStream(zip), output, inspection,
                progress);
    }

    /**
     * For callers that already hold an Inspection, for example one picked from inspectAll, which
     * avoids the extra scan.
     */
    static void extract(File zip, File output,
            Inspection inspection,
            ProgressListener progress) throws IOException {
        extract(() -> new FileInputStream(zip), output, inspection,
                progress);
    }

    /**
     * The factory is opened once for each charset tried during inspection and once more for
     * extraction.
     */
    static void extract(InputStreamFactory input, File output,
            ProgressListener progress) throws IOException {
        Inspection inspection = inspect(input);
        extract(input, output, inspection, progress);
    }

    private static Inspection inspect(
            InputStreamFactory input,
            Charset charset) throws IOException {
        // try-with-resources closes the ZipInputStream and, with it, the stream returned by
        // input.open().
        try (ZipInputStream zip = openZipInputStream(
                input.open(), charset)) {
            return inspect(zip, charset);
        }
    }

    /**
     * Returns one Inspection per layout result from finishAll, all sharing one charset and the
     * total entry count. A missing, non-file or zero-length input fails before any charset is
     * tried.
     */
    static List<Inspection> inspectAll(File zip)
            throws IOException {
        if (zip == null || !zip.isFile() || zip.length() == 0L) {
            throw new IOException("ZIP RPG Maker vacio o inaccesible");
        }
        IOException error = null;
        for (Charset charset : zipCharsets()) {
            try {
                // openZipFile returns null when ZipFile lacks a charset constructor; in that case
                // the same file is read as a stream with that charset.
                try (ZipFile zipFile = openZipFile(zip, charset)) {
                    if (zipFile == null) {
                        return inspectAll(
                                () -> new FileInputStream(zip), charset);
                    }
                    return inspectAll(zipFile.entries(), charset);
                }
            } catch (IOException | IllegalArgumentException failure) {
                error = failure instanceof IOException
                        ? (IOException) failure
                        : new ZipException(failure.getMessage());
            }
        }
        throw error == null
                ? new ZipException("no se pudo leer el ZIP")
                : error;
    }

    /**
     * Reads names from the ZipFile entry enumeration without reading any entry data.
     */
    private static List<Inspection> inspectAll(
            Enumeration<? extends ZipEntry> entries,
            Charset charset) throws IOException {
        RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
        int count = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // The counter is incremented before add, so at most MAX_ENTRIES names reach the
            // layout.
            if (++count > MAX_ENTRIES) {
                throw new ZipException("demasiadas entradas en el ZIP");
            }
            layout.add(entry.getName());
        }
        return inspections(charset, count, layout.finishAll());
    }

    /**
     * Stream variant: closeEntry skips the current entry's data so getNextEntry can advance to the
     * next entry.
     */
    private static List<Inspection> inspectAll(
            InputStreamFactory input,
            Charset charset) throws IOException {
        try (ZipInputStream zip = openZipInputStream(
                input.open(), charset)) {
            RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
            int count = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++count > MAX_ENTRIES) {
                    throw new ZipException(
                            "demasiadas entradas en el ZIP");
                }
                layout.add(entry.getName());
                zip.closeEntry();
            }
            return inspections(charset, count, layout.finishAll());
        }
    }

    /**
     * Keeps the order returned by finishAll, which inspect(File) depends on when it takes element
     * 0.
     */
    private static List<Inspection> inspections(
            Charset charset, int count,
            List<RpgMakerProjectLayout.Result> results) {
        List<Inspection> inspections =
                new ArrayList<>(results.size());
        for (RpgMakerProjectLayout.Result result : results) {
            inspections.add(new Inspection(charset,
                    count, result.rgss, result.web, result.rm2k3,
                    result.marker, result.root));
        }
        return inspections;
    }

    /**
     * Single-result counterpart of inspectAll, used by the fallback path; the Result from
     * layout.finish() is turned into the Inspection.
     */
    private static Inspection inspect(
            Enumeration<? extends ZipEntry> entries,
            Charset charset) throws IOException {
        RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
        int count = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (++count > MAX_ENTRIES) {
                throw new ZipException("demasiadas entradas en el ZIP");
            }
            layout.add(entry.getName());
        }
        RpgMakerProjectLayout.Result result = layout.finish();
        return new Inspection(charset, count,
                result.rgss, result.web, result.rm2k3, result.marker,
                result.root);
    }

    private static Inspection inspect(
            ZipInputStream zip,
            Charset charset) throws IOException {
        RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
        int count = 0;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (++count > MAX_ENTRIES) {
                throw new ZipException("demasiadas entradas en el ZIP");
            }
            layout.add(entry.getName());
            zip.closeEntry();
        }
        RpgMakerProjectLayout.Result result = layout.finish();
        return new Inspection(charset, count,
                result.rgss, result.web, result.rm2k3, result.marker,
                result.root);
    }

    /**
     * Precondition: inspection.supported(). The stream is read in a single pass with
     * inspection.charset, so entry names decode the same way they did during inspection.
     */
    private static void extract(InputStreamFactory input, File output,
            Inspection inspection,
            ProgressListener progress) throws IOException {
        if (!inspection.supported()) {
            throw new IOException(
                    "ZIP no contiene un proyecto RPG Maker reconocido");
        }
        if (output == null) {
            throw new IOException("destino RPG Maker no valido");
        }
        // Canonicalising resolves symlinks and relative parts, so the later prefix checks compare
        // real paths.
        File canonicalOutput = output.getCanonicalFile();
        if (!canonicalOutput.isDirectory() && !canonicalOutput.mkdirs()) {
            throw new IOException(
                    "no se pudo crear runtime RPG Maker");
        }
        // The trailing separator stops a sibling such as /data/out2 from matching an output of
        // /data/out, and also excludes the output directory itself.
        String outputPrefix = canonicalOutput.getPath() + File.separator;
        // Keys are lower-cased canonical paths, so entries that differ only in case, like
        // Data/A.png and data/a.png, count as duplicates and abort extraction instead of
        // overwriting each other.
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[65536];
        long totalBytes = 0L;
        int files = 0;
        int entryCount = 0;
        try (ZipInputStream zip = openZipInputStream(
                input.open(), inspection.charset)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entryCount > MAX_ENTRIES) {
                    throw new ZipException(
                            "demasiadas entradas en el ZIP");
                }
                // Names are normalised and validated before they are mapped to the project root,
                // so an unsafe name fails even when it lies outside the root.
                String name = normalizeEntryPath(entry.getName());
                validateRelativePath(name);
                // Example: root Game and entry Game/Data/Map001.rvdata give Data/Map001.rvdata. An
                // entry outside the root gives null and the root itself gives an empty string;
                // both are skipped.
                String relative = relativeToProject(name,
                        inspection.projectRoot);
                if (relative == null || relative.isEmpty()) {
                    zip.closeEntry();
                    continue;
                }
                // Second guard after validateRelativePath: the canonical target must still lie
                // under outputPrefix, which also catches paths that escape through existing
                // symlinks.
                File target = new File(canonicalOutput, relative)
                        .getCanonicalFile();
                if (!target.getPath().startsWith(outputPrefix)) {
                    throw new IOException(
                            "entrada ZIP insegura: " + entry.getName());
                }
                String key = target.getPath().toLowerCase(Locale.ROOT);
                if (!seen.add(key)) {
                    throw new IOException(
                            "entrada ZIP duplicada: " + entry.getName());
                }
                // Directory entries only create folders and are not counted in files.
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException(
                                "no se pudo crear carpeta: " + relative);
                    }
                } else {
                    // Parent folders are created as needed, because an archive may list a file
                    // before any entry for its folder.
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory()
                            && !parent.mkdirs()) {
                        throw new IOException(
                                "no se pudo crear carpeta: "
                                        + parent.getName());
                    }
                    try (OutputStream stream =
                            new BufferedOutputStream(
                                    new FileOutputStream(target), 131072)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            // Bytes are summed across all files, so the cap limits the whole
                            // project rather than a single entry.
                            totalBytes += read;
                            if (totalBytes > MAX_EXTRACTED_BYTES) {
                                throw new IOException(
                                        "el proyecto RPG Maker extraido "
                                                + "supera el limite");
                            }
                            stream.write(buffer, 0, read);
                        }
                    }
                    files++;
                    // Progress fires on every hundredth written file, such as 100 and 200; a final
                    // count that is not a multiple of 100 is not reported.
                    if (progress != null && files % 100 == 0) {
                        progress.onFilesExtracted(files);
                    }
                }
                zip.closeEntry();
            }
        }
        // Also rejects archives whose project contains only folders or whose entries all fall
        // outside the root.
        if (files == 0) {
            throw new IOException("ZIP RPG Maker sin archivos");
        }
    }

    /**
     * UTF-8 uses the plain constructor. Other charsets use ZipFile(File, Charset) through
     * reflection, and a missing constructor returns null so callers fall back to ZipInputStream.
     */
    private static ZipFile openZipFile(File file, Charset charset)
            throws IOException {
        if (StandardCharsets.UTF_8.equals(charset)) {
            return new ZipFile(file);
        }
        try {
            Constructor<ZipFile> constructor = ZipFile.class.getConstructor(
                    File.class, Charset.class);
            return constructor.newInstance(file, charset);
        } catch (NoSuchMethodException unsupported) {
            return null;
        } catch (InstantiationException | IllegalAccessException failure) {
            throw zipReflectionFailure(failure);
        } catch (InvocationTargetException failure) {
            // An IOException thrown inside the constructor, such as one for a malformed archive,
            // is rethrown unwrapped; other causes become a ZipException with the cause attached.
            Throwable cause = failure.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw zipReflectionFailure(
                    cause == null ? failure : cause);
        }
    }

    /**
     * Uses the same reflection approach for ZipInputStream(InputStream, Charset). Here a missing
     * constructor is an error, because no other path reads names in that charset.
     */
    private static ZipInputStream openZipInputStream(
            InputStream input,
            Charset charset) throws IOException {
        if (StandardCharsets.UTF_8.equals(charset)) {
            return new ZipInputStream(input);
        }
        try {
            Constructor<ZipInputStream> constructor =
                    ZipInputStream.class.getConstructor(
                            InputStream.class, Charset.class);
            return constructor.newInstance(input, charset);
        } catch (NoSuchMethodException unsupported) {
            // Every failure path closes input, because the caller's try-with-resources only covers
            // a ZipInputStream that was built successfully.
            try {
                input.close();
            } catch (IOException ignored) {
            }
            throw new IOException(
                    "este ZIP requiere soporte de nombres no UTF-8 "
                            + "de Android 7 o posterior");
        } catch (InstantiationException | IllegalAccessException failure) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            throw zipReflectionFailure(failure);
        } catch (InvocationTargetException failure) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            Throwable cause = failure.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw zipReflectionFailure(
                    cause == null ? failure : cause);
        }
    }

    /**
     * Wraps any reflection problem as a ZipException, keeping the original message when there is
     * one and attaching the original as the cause.
     */
    private static IOException zipReflectionFailure(Throwable failure) {
        IOException result = new ZipException(failure == null
                || failure.getMessage() == null
                        ? "no se pudo abrir el ZIP"
                        : failure.getMessage());
        if (failure != null) {
            result.initCause(failure);
        }
        return result;
    }

    /**
     * Must return a new stream positioned at the start of the ZIP on every call, since inspection
     * opens it once per charset tried and extraction opens it again.
     */
    interface InputStreamFactory {
        InputStream open() throws IOException;
    }

    /**
     * Called from extract with the running count of written files.
     */
    interface ProgressListener {
        void onFilesExtracted(int files);
    }

    /**
     * Matches RGSS script data at the archive top or under any folder, ignoring case; for example,
     * Game/Data/Scripts.rvdata2 matches and Data/Scripts.rb does not.
     */
    static boolean isRgssProjectMarker(String entryName) {
        if (entryName == null) {
            return false;
        }
        String normalized = normalizeEntryPath(entryName)
                .toLowerCase(Locale.ROOT);
        return normalized.endsWith("/data/scripts.rxdata")
                || normalized.endsWith("/data/scripts.rvdata")
                || normalized.endsWith("/data/scripts.rvdata2")
                || normalized.equals("data/scripts.rxdata")
                || normalized.equals("data/scripts.rvdata")
                || normalized.equals("data/scripts.rvdata2")
                || isEncryptedArchivePath(normalized);
    }

    /**
     * Normalises and lower-cases the name before delegating, so the layout check only sees
     * lower-case normalised names.
     */
    static boolean isEncryptedArchivePath(String entryName) {
        if (entryName == null) {
            return false;
        }
        return RpgMakerProjectLayout.isEncryptedArchive(
                normalizeEntryPath(entryName).toLowerCase(Locale.ROOT));
    }

    /** Devuelve el archivo de juego RGSS mas adecuado dentro de un proyecto. */
    static File findEncryptedArchive(File root, int maxDepth) {
        // Two passes: the exact name game.rgssad anywhere within maxDepth wins over any other
        // .rgssad, even a shallower one. For example, sub/Game.rgssad is chosen over a.rgssad at
        // the root.
        File gameArchive = find(root, maxDepth, true);
        return gameArchive == null
                ? find(root, maxDepth, false)
                : gameArchive;
    }

    /**
     * Order matters: callers keep the first charset that reads the archive without error, so UTF-8
     * is always tried first.
     */
    static List<Charset> zipCharsets() {
        return Arrays.asList(
                StandardCharsets.UTF_8,
                Charset.forName("CP437"),
                Charset.forName("windows-1252"),
                StandardCharsets.ISO_8859_1);
    }

    private static File find(File directory, int depth,
            boolean preferOfficialName) {
        // depth counts the remaining levels, so 0 scans only this directory's own files.
        if (directory == null || depth < 0 || !directory.isDirectory()) {
            return null;
        }
        File[] entries = directory.listFiles();
        if (entries == null) {
            return null;
        }
        // Sorting makes the choice deterministic, since the order of listFiles is unspecified.
        // Files in a directory are checked before any subdirectory, and subdirectories are then
        // searched depth-first in name order.
        Arrays.sort(entries, Comparator.comparing(File::getName,
                String.CASE_INSENSITIVE_ORDER));
        for (File entry : entries) {
            if (!entry.isFile()) {
                continue;
            }
            String name = entry.getName().toLowerCase(Locale.ROOT);
            boolean matches = preferOfficialName
                    ? "game.rgssad".equals(name)
                    : name.endsWith(".rgssad");
            if (matches) {
                return entry;
            }
        }
        for (File entry : entries) {
            if (!entry.isDirectory()) {
                continue;
            }
            File result = find(entry, depth - 1, preferOfficialName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static final String STANDARD_ARCHIVE = "game.rgssad";

    private static String normalizeEntryPath(String path) {
        return RpgMakerProjectLayout.normalize(path);
    }

    /**
     * Rejects empty names, paths starting with a slash or backslash, drive-letter paths like C:/x,
     * and any .. segment, as in a/../../b.
     */
    private static void validateRelativePath(String path)
            throws IOException {
        if (path.isEmpty() || path.startsWith("/")
                || path.startsWith("\\")
                || path.matches("^[A-Za-z]:.*")) {
            throw new IOException("entrada ZIP insegura: " + path);
        }
        String[] parts = path.split("/");
        for (String part : parts) {
            if ("..".equals(part)) {
                throw new IOException("entrada ZIP insegura: " + path);
            }
        }
    }

    /**
     * Case-insensitive prefix match on whole path segments. With root Game: Game/x gives x, game
     * gives an empty string, and Gamer/x gives null because the next character is r rather than a
     * slash.
     */
    private static String relativeToProject(String entryName,
            String projectRoot) {
        String root = normalizeEntryPath(projectRoot);
        // An empty root means the project sits at the archive top, so every entry is kept
        // unchanged.
        if (root.isEmpty()) {
            return entryName;
        }
        if (entryName.equalsIgnoreCase(root)) {
            return "";
        }
        if (entryName.length() > root.length()
                && entryName.regionMatches(true, 0, root, 0,
                        root.length())
                && entryName.charAt(root.length()) == '/') {
            return entryName.substring(root.length() + 1);
        }
        return null;
    }

    /**
     * Result of one inspection, passed back into extract so that extraction uses the same charset
     * and project root.
     */
    static final class Inspection {
        /**
         * The charset that decoded all entry names without error.
         */
        final Charset charset;
        final int entryCount;
        final boolean rgss;
        final boolean web;
        final boolean rm2k3;
        final String projectMarker;
        /**
         * Null becomes an empty string, which relativeToProject treats as the archive top.
         */
        final String projectRoot;

        Inspection(Charset charset, int entryCount, boolean rgss,
                boolean web, boolean rm2k3, String projectMarker,
                String projectRoot) {
            this.charset = charset;
            this.entryCount = entryCount;
            this.rgss = rgss;
            this.web = web;
            this.rm2k3 = rm2k3;
            this.projectMarker = projectMarker == null ? "" : projectMarker;
            this.projectRoot = projectRoot == null ? "" : projectRoot;
        }

        /**
         * Extraction refuses any inspection that has none of the three flags set.
         */
        boolean supported() {
            return rgss || web || rm2k3;
        }
    }
}
