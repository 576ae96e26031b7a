/*
 * Detects an archive's format from its leading bytes, finds candidate RPG Maker projects inside
 * archives or already-extracted folders, and copies or extracts one project or a whole archive
 * into a directory. ZIP work goes to RpgMakerZipSupport. RAR and 7z are read through native
 * libarchive handles, but junrar or Commons Compress are used when extractAll gets a passphrase.
 * Each archive extraction path caps the entry count and the sum of declared sizes, rejects
 * absolute and ".." paths, requires each canonical output to stay under the canonical target, and
 * rejects targets repeated ignoring case. The usual order is inspect or inspectAll, then extract
 * with a chosen Inspection; extract re-detects the format and requires it to match.
 */
package com.pelririo.nelkanoandroid;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.zhanghai.android.libarchive.ArchiveEntry;
import me.zhanghai.android.libarchive.ArchiveException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Static helpers only; the private constructor below prevents instances.
 */
final class RpgMakerArchiveSupport {
    /**
     * Archive kinds told apart by signature bytes. Each label is inserted into user-facing error
     * messages by extract and archiveFailure.
     */
    enum Format {
        ZIP("ZIP"),
        RAR("RAR"),
        RAR5("RAR5"),
        SEVEN_Z("7z"),
        UNKNOWN("archivo");

        final String label;

        Format(String label) {
            this.label = label;
        }
    }

    /**
     * Receives the running count of files written. Native extraction calls it only on every 100th
     * file; the ZIP path adapts it to RpgMakerZipSupport's listener.
     */
    interface ProgressListener {
        void onFilesExtracted(int fileCount);
    }

    /**
     * Called just before each regular file is written, with its path under the destination and the
     * number of files already finished, so the first call gets 0.
     */
    interface EntryProgressListener {
        void onEntry(String entryPath, int fileCount);
    }

    /**
     * Immutable result for one candidate project. entryCount counts every entry seen in the
     * archive or folder, not only the project's. projectRoot is the project's path inside the
     * archive, and empty means the archive root.
     */
    static final class Inspection {
        final Format format;
        final int entryCount;
        final boolean rgss;
        final boolean web;
        final boolean rm2k3;
        final String projectMarker;
        final String projectRoot;

        Inspection(Format format, int entryCount, boolean rgss, boolean web, boolean rm2k3,
                   String projectMarker, String projectRoot) {
            this.format = format;
            this.entryCount = entryCount;
            this.rgss = rgss;
            this.web = web;
            this.rm2k3 = rm2k3;
            // Null marker or root become empty strings, so later isEmpty and equalsIgnoreCase
            // calls never receive null.
            this.projectMarker = projectMarker == null ? "" : projectMarker;
            this.projectRoot = projectRoot == null ? "" : projectRoot;
        }

        /**
         * True when any of the three layout flags is set; extract and copyExtractedProject refuse
         * an inspection that returns false.
         */
        boolean supported() {
            return rgss || web || rm2k3;
        }
    }

    /**
     * Cap on headers read from an archive, or files counted in a folder. Archive readers count
     * before any path check, so directory entries count too.
     */
    private static final int MAX_ENTRIES = 200_000;
    /**
     * Block size of 131,072 bytes handed to libarchive when the descriptor is opened.
     */
    private static final long ARCHIVE_BLOCK_SIZE = 128L * 1024L;
    /**
     * 64 GiB ceiling (68,719,476,736 bytes) on the sum of declared entry sizes. It is checked as
     * totalBytes > MAX - size so the addition can never overflow a long.
     */
    private static final long MAX_EXTRACTED_BYTES = 64L * 1024L * 1024L * 1024L;

    private RpgMakerArchiveSupport() {
    }

    /**
     * Judges by extension only, ignoring case through Locale.ROOT; "Game.7Z" passes, "game.tar"
     * does not. The file is not opened.
     */
    static boolean isArchiveName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".zip") || lower.endsWith(".rar") || lower.endsWith(".7z");
    }

    /**
     * Reads at most 8 bytes in a single read. A short file gives fewer bytes, and an empty one
     * gives -1; both reach the byte overload, which returns UNKNOWN when under 4 bytes arrived.
     * Missing paths and directories return UNKNOWN without being opened.
     */
    static Format detect(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return Format.UNKNOWN;
        }
        byte[] header = new byte[8];
        int read;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            read = inputStream.read(header);
        }
        return detect(header, read);
    }

    /**
     * Tests fixed signatures in order: three 4-byte ZIP variants, one 6-byte 7z signature, then
     * the 8-byte RAR5 and 7-byte RAR signatures. The two RAR signatures share their first six
     * bytes and differ in the seventh. A 7-byte read can still match ZIP or RAR but never RAR5.
     */
    static Format detect(byte[] header, int length) {
        if (header == null || length < 4) {
            return Format.UNKNOWN;
        }
        if (matches(header, length, 0x50, 0x4B, 0x03, 0x04)
                || matches(header, length, 0x50, 0x4B, 0x05, 0x06)
                || matches(header, length, 0x50, 0x4B, 0x07, 0x08)) {
            return Format.ZIP;
        }
        if (matches(header, length, 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C)) {
            return Format.SEVEN_Z;
        }
        if (matches(header, length, 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)) {
            return Format.RAR5;
        }
        if (matches(header, length, 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)) {
            return Format.RAR;
        }
        return Format.UNKNOWN;
    }

    /**
     * Returns only the first candidate. ZIP results are copied field by field with format ZIP.
     * Other formats go through inspectNative, which yields an unsupported Inspection with zero
     * entries when no project is found.
     */
    static Inspection inspect(File file) throws IOException {
        Format format = detect(file);
        if (format == Format.UNKNOWN) {
            throw new IOException("formato de archivo comprimido no reconocido");
        }
        if (format == Format.ZIP) {
            RpgMakerZipSupport.Inspection zip = RpgMakerZipSupport.inspect(file);
            return new Inspection(format, zip.entryCount, zip.rgss, zip.web, zip.rm2k3,
                    zip.projectMarker, zip.projectRoot);
        }
        return inspectNative(file, format);
    }

    /**
     * Same dispatch as inspect but keeps every candidate. For native formats the list may be
     * empty; callers must handle that rather than expect an unsupported placeholder.
     */
    static List<Inspection> inspectAll(File file) throws IOException {
        Format format = detect(file);
        if (format == Format.UNKNOWN) {
            throw new IOException("formato de archivo comprimido no reconocido");
        }
        if (format == Format.ZIP) {
            List<RpgMakerZipSupport.Inspection> inspections = RpgMakerZipSupport.inspectAll(file);
            List<Inspection> result = new ArrayList<>(inspections.size());
            for (RpgMakerZipSupport.Inspection inspection : inspections) {
                result.add(new Inspection(format, inspection.entryCount, inspection.rgss,
                        inspection.web, inspection.rm2k3, inspection.projectMarker,
                        inspection.projectRoot));
            }
            return result;
        }
        return inspectNativeAll(file, format);
    }

    /**
     * Inspects a folder on disk, so no archive format applies and each result is tagged UNKNOWN.
     * All results share the total file count from one recursive walk.
     */
    static List<Inspection> inspectDirectoryAll(File directory) throws IOException {
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("carpeta extraida no disponible");
        }

        // The root is canonicalized first so the prefix checks in addDirectoryEntries compare
        // canonical paths on both sides.
        File root = directory.getCanonicalFile();
        RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
        int entryCount = addDirectoryEntries(root, root, layout, 0);
        List<RpgMakerProjectLayout.Result> results = layout.finishAll();
        List<Inspection> inspections = new ArrayList<>(results.size());
        for (RpgMakerProjectLayout.Result result : results) {
            inspections.add(new Inspection(Format.UNKNOWN, entryCount, result.rgss, result.web,
                    result.rm2k3, result.marker, result.root));
        }
        return inspections;
    }

    /**
     * Copies one inspected project out of an extraction folder. The inspection must be supported,
     * and its projectRoot is resolved under the canonical folder.
     */
    static void copyExtractedProject(File extractedLocation, Inspection inspection, File destination)
            throws IOException {
        if (inspection == null || !inspection.supported()) {
            throw new IOException("proyecto RPG Maker extraido no reconocido");
        }

        File root = extractedLocation.getCanonicalFile();
        File source = inspection.projectRoot.isEmpty()
                ? root
                : new File(root, inspection.projectRoot).getCanonicalFile();
        // Appending the separator stops a sibling such as "/tmp/x2" from passing as inside
        // "/tmp/x". A projectRoot of "../y" canonicalizes to "/tmp/y" and is rejected too.
        String rootPrefix = root.getPath() + File.separator;
        if ((!source.equals(root) && !source.getPath().startsWith(rootPrefix)) || !source.isDirectory()) {
            throw new IOException("ruta RPG Maker extraida no valida");
        }

        copyDirectory(source, destination.getCanonicalFile());
    }

    /**
     * Convenience form: inspects the source and extracts its first candidate, so it fails when
     * that candidate is unsupported.
     */
    static void extract(File source, File destination, ProgressListener progressListener)
            throws IOException {
        Inspection inspection = inspect(source);
        extract(source, destination, inspection, progressListener);
    }

    /**
     * Requires the inspection's format to match a fresh detect of the source, so an inspection
     * taken from another file, or from inspectDirectoryAll, is refused unless the formats happen
     * to agree.
     */
    static void extract(File source, File destination, Inspection inspection,
                        ProgressListener progressListener) throws IOException {
        if (inspection == null || detect(source) != inspection.format) {
            throw new IOException("el descriptor no corresponde al archivo comprimido");
        }
        if (!inspection.supported()) {
            throw new IOException(inspection.format.label
                    + " no contiene un proyecto RPG Maker reconocido");
        }

        // ZIP re-inspects the archive and picks the candidate whose projectRoot equals the given
        // one ignoring case, instead of using the passed object directly. If no candidate matches,
        // extraction stops with an error.
        if (inspection.format == Format.ZIP) {
            List<RpgMakerZipSupport.Inspection> zipInspections =
                    RpgMakerZipSupport.inspectAll(source);
            RpgMakerZipSupport.Inspection selected = null;
            for (RpgMakerZipSupport.Inspection zipInspection : zipInspections) {
                if (zipInspection.projectRoot.equalsIgnoreCase(inspection.projectRoot)) {
                    selected = zipInspection;
                    break;
                }
            }
            if (selected == null) {
                throw new IOException("el proyecto RPG Maker ya no existe en el ZIP");
            }
            // The method reference adapts one listener type to the other; a null listener stays
            // null.
            RpgMakerZipSupport.ProgressListener zipProgress = progressListener == null ? null
                    : progressListener::onFilesExtracted;
            RpgMakerZipSupport.extract(source, destination, selected, zipProgress);
            return;
        }

        // Non-ZIP formats go to extractNative with no entry listener and no passphrase.
        extractNative(source, destination, inspection, progressListener);
    }

    /**
     * Whole-archive extraction with no listener and no passphrase.
     */
    static void extractAll(File source, File destination) throws IOException {
        extractAll(source, destination, null, null);
    }

    /**
     * Adds a per-entry listener; the passphrase stays null.
     */
    static void extractAll(File source, File destination, EntryProgressListener progressListener)
            throws IOException {
        extractAll(source, destination, progressListener, null);
    }

    /**
     * Extracts a whole RAR or 7z archive; ZIP and unknown formats are refused. A non-empty
     * passphrase sends RAR and RAR5 to junrar and 7z to Commons Compress. Otherwise libarchive is
     * used, and the passphrase reaching it is null or empty, which openArchive ignores.
     */
    static void extractAll(File source, File destination, EntryProgressListener progressListener,
                           String passphrase)
            throws IOException {
        Format format = detect(source);
        if (format == Format.UNKNOWN || format == Format.ZIP) {
            throw new IOException("se esperaba un archivo RAR o 7z valido");
        }
        if ((format == Format.RAR || format == Format.RAR5)
                && passphrase != null && !passphrase.isEmpty()) {
            extractPasswordProtectedRar(source, destination, progressListener, passphrase);
            return;
        }
        if (format == Format.SEVEN_Z && passphrase != null && !passphrase.isEmpty()) {
            extractPasswordProtectedSevenZ(source, destination, progressListener, passphrase);
            return;
        }
        // extractNative reads only format (for error messages) and projectRoot from this
        // inspection. The empty root makes relativeToProject return every path unchanged, so
        // entries land at their full archive paths. The per-100 file listener is null here.
        extractNative(source, destination,
                new Inspection(format, 0, true, false, false, "", ""), null, progressListener,
                passphrase);
    }

    /**
     * Canonicalizes the destination and creates it when missing. Every targetPrefix check compares
     * against this canonical path. Existing contents are left in place.
     */
    @NonNull
    private static File prepareTarget(@Nullable File target)
            throws IOException {
        if (target == null) {
            throw new IOException("destino RPG Maker no valido");
        }
        File canonical = target.getCanonicalFile();
        if (!canonical.isDirectory() && !canonical.mkdirs()) {
            throw new IOException("no se pudo crear runtime RPG Maker");
        }
        return canonical;
    }

    /**
     * Recursive depth-first walk that threads the file counter through its arguments and returns
     * it. Only regular files are counted and passed to the layout, as root-relative paths with '/'
     * separators; "root/www/index.html" becomes "www/index.html".
     */
    private static int addDirectoryEntries(@NonNull File root, @NonNull File directory,
                                           @NonNull RpgMakerProjectLayout layout,
                                           int entryCount) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("no se pudo leer la carpeta extraida");
        }
        // Sorting names ignoring case gives layout.add a fixed order whatever order listFiles
        // returns.
        Arrays.sort(children, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        String rootPrefix = root.getPath() + File.separator;
        for (File child : children) {
            File canonical = child.getCanonicalFile();
            // Each child is canonicalized and must stay under root, so an entry whose canonical
            // path leaves root, such as through a link, fails the whole walk.
            if (!canonical.getPath().startsWith(rootPrefix)) {
                throw new IOException("ruta extraida fuera de la carpeta temporal");
            }
            if (canonical.isDirectory()) {
                entryCount = addDirectoryEntries(root, canonical, layout, entryCount);
            } else if (canonical.isFile()) {
                entryCount++;
                if (entryCount > MAX_ENTRIES) {
                    throw new IOException("demasiadas entradas en la carpeta extraida");
                }
                String path = canonical.getPath().substring(rootPrefix.length())
                        .replace(File.separatorChar, '/');
                layout.add(path);
            }
        }
        return entryCount;
    }

    /**
     * Extracts every entry of a RAR with junrar. Checks run per header in this order: count cap,
     * path shape, size budget, canonical containment, duplicate target. Directory entries are
     * created and not counted as files. Sizes are the declared unpack sizes from the headers.
     */
    private static void extractPasswordProtectedRar(@NonNull File source,
                                                    @NonNull File destination,
                                                    @Nullable EntryProgressListener progressListener,
                                                    @NonNull String passphrase)
            throws IOException {
        File target = prepareTarget(destination);
        String targetPrefix = target.getPath() + File.separator;
        int headerCount = 0;
        int fileCount = 0;
        long totalBytes = 0;
        Set<String> seenTargets = new HashSet<>();

        try (Archive archive = new Archive(source, passphrase)) {
            for (FileHeader header : archive.getFileHeaders()) {
                headerCount++;
                if (headerCount > MAX_ENTRIES) {
                    throw new IOException("demasiadas entradas en el archivo comprimido");
                }
                String relative = RpgMakerProjectLayout.normalize(header.getFileName());
                validateRelativePath(relative);
                long entrySize = header.getFullUnpackSize();
                // Budget check without overflow: with 60 GiB used and an entry of 5 GiB, 60 > 64 -
                // 5 = 59 throws, while an entry of exactly the remaining 4 GiB passes.
                if (entrySize < 0L || totalBytes > MAX_EXTRACTED_BYTES - entrySize) {
                    throw new IOException("el proyecto RPG Maker extraido supera el limite");
                }
                totalBytes += entrySize;
                File output = new File(target, relative).getCanonicalFile();
                if (!output.getPath().startsWith(targetPrefix)) {
                    throw new IOException("entrada comprimida insegura: " + relative);
                }
                // Keys are lowercased canonical paths, so "Data/a.png" after "data/A.png" aborts
                // extraction. A repeated directory entry also aborts, since this check runs before
                // directories are handled.
                if (!seenTargets.add(output.getPath().toLowerCase(Locale.ROOT))) {
                    throw new IOException("entrada comprimida duplicada: " + relative);
                }
                if (header.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException("no se pudo crear carpeta: " + relative);
                    }
                    continue;
                }
                if (progressListener != null) {
                    progressListener.onEntry(relative, fileCount);
                }
                File parent = output.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("no se pudo crear carpeta: " + parent.getName());
                }
                try (FileOutputStream outputStream = new FileOutputStream(output)) {
                    archive.extractFile(header, outputStream);
                }
                fileCount++;
            }
        } catch (RarException error) {
            throw new IOException("no se pudo descifrar RAR: contrase\u00f1a incorrecta o archivo da\u00f1ado",
                    error);
        }

        // Runs after the archive is closed. An archive holding only directories fails here even
        // though its folders were already created.
        if (fileCount == 0) {
            throw new IOException("proyecto RPG Maker sin archivos");
        }
    }

    /**
     * Extracts every 7z entry with Commons Compress using the passphrase. The same sequence of
     * checks as the RAR path applies, with entry.getSize as the declared size. Content is read
     * from the current entry until read returns -1.
     */
    private static void extractPasswordProtectedSevenZ(@NonNull File source,
                                                       @NonNull File destination,
                                                       @Nullable EntryProgressListener progressListener,
                                                       @NonNull String passphrase)
            throws IOException {
        File target = prepareTarget(destination);
        String targetPrefix = target.getPath() + File.separator;
        int headerCount = 0;
        int fileCount = 0;
        long totalBytes = 0;
        byte[] buffer = new byte[64 * 1024];
        Set<String> seenTargets = new HashSet<>();
        // The passphrase is copied into a char array so it can be zeroed in the finally block, on
        // success or failure.
        char[] password = passphrase.toCharArray();

        try (SevenZFile archive = new SevenZFile(source, password)) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                headerCount++;
                if (headerCount > MAX_ENTRIES) {
                    throw new IOException("demasiadas entradas en el archivo comprimido");
                }
                String relative = RpgMakerProjectLayout.normalize(entry.getName());
                validateRelativePath(relative);
                long declaredSize = entry.getSize();
                if (declaredSize < 0L || totalBytes > MAX_EXTRACTED_BYTES - declaredSize) {
                    throw new IOException("el proyecto RPG Maker extraido supera el limite");
                }
                totalBytes += declaredSize;
                File output = new File(target, relative).getCanonicalFile();
                if (!output.getPath().startsWith(targetPrefix)) {
                    throw new IOException("entrada comprimida insegura: " + relative);
                }
                if (!seenTargets.add(output.getPath().toLowerCase(Locale.ROOT))) {
                    throw new IOException("entrada comprimida duplicada: " + relative);
                }
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException("no se pudo crear carpeta: " + relative);
                    }
                    continue;
                }
                if (progressListener != null) {
                    progressListener.onEntry(relative, fileCount);
                }
                File parent = output.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("no se pudo crear carpeta: " + parent.getName());
                }
                try (FileOutputStream outputStream = new FileOutputStream(output)) {
                    int read;
                    while ((read = archive.read(buffer)) >= 0) {
                        // A read of zero bytes writes nothing and the loop keeps reading.
                        if (read > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                }
                fileCount++;
            }
        } catch (IOException error) {
            if (isPassphraseFailure(error)) {
                throw error;
            }
            throw new IOException("no se pudo descifrar 7z: contrase\u00f1a incorrecta o archivo da\u00f1ado",
                    error);
        } finally {
            Arrays.fill(password, '\0');
        }

        if (fileCount == 0) {
            throw new IOException("proyecto RPG Maker sin archivos");
        }
    }

    /**
     * Recursive copy that creates destination folders as needed. Entries that are neither
     * directories nor regular files are skipped, and an existing output file is truncated and
     * overwritten. Children are not canonicalized or checked against a root here.
     */
    private static void copyDirectory(@NonNull File source, @NonNull File destination)
            throws IOException {
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("no se pudo crear el runtime RPG Maker");
        }
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("no se pudo leer el proyecto RPG Maker");
        }
        for (File child : children) {
            File output = new File(destination, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, output);
            } else if (child.isFile()) {
                try (FileInputStream input = new FileInputStream(child);
                     FileOutputStream outputStream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first candidate, or an unsupported inspection with zero entries and empty
     * strings when none is found.
     */
    @NonNull
    private static Inspection inspectNative(@NonNull File source, @NonNull Format format)
            throws IOException {
        List<Inspection> inspections = inspectNativeAll(source, format);
        if (inspections.isEmpty()) {
            return new Inspection(format, 0, false, false, false, "", "");
        }
        return inspections.get(0);
    }

    /**
     * One pass over the headers: each path goes to the layout and its data is skipped, so nothing
     * is decompressed to disk. Paths are not validated here; only extraction validates them.
     */
    @NonNull
    private static List<Inspection> inspectNativeAll(@NonNull File source, @NonNull Format format)
            throws IOException {
        long archive = 0;
        int entryCount = 0;
        RpgMakerProjectLayout layout = new RpgMakerProjectLayout();
        try (ParcelFileDescriptor descriptor =
                     ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // If opening throws, archive stays 0 and the finally block's free does nothing; on
            // success the finally block frees the handle even when the loop throws.
            archive = openArchive(descriptor);
            long entry;
            while ((entry = me.zhanghai.android.libarchive.Archive.readNextHeader(archive)) != 0) {
                entryCount++;
                if (entryCount > MAX_ENTRIES) {
                    throw new IOException("demasiadas entradas en el archivo comprimido");
                }
                layout.add(entryPath(entry));
                me.zhanghai.android.libarchive.Archive.readDataSkip(archive);
            }
        } catch (ArchiveException error) {
            throw archiveFailure(format, error);
        } finally {
            free(archive);
        }

        // Layout results are built only after the handle is freed and the descriptor closed, and
        // all of them share the total entry count.
        List<RpgMakerProjectLayout.Result> results = layout.finishAll();
        List<Inspection> inspections = new ArrayList<>(results.size());
        for (RpgMakerProjectLayout.Result result : results) {
            inspections.add(new Inspection(format, entryCount, result.rgss, result.web,
                    result.rm2k3, result.marker, result.root));
        }
        return inspections;
    }

    /**
     * Forwards with no entry listener.
     */
    private static void extractNative(@NonNull File source, @NonNull File destination,
                                      @NonNull Inspection inspection,
                                      @Nullable ProgressListener progressListener)
            throws IOException {
        extractNative(source, destination, inspection, progressListener, null);
    }

    /**
     * Forwards with no passphrase.
     */
    private static void extractNative(@NonNull File source, @NonNull File destination,
                                      @NonNull Inspection inspection,
                                      @Nullable ProgressListener progressListener,
                                      @Nullable EntryProgressListener entryProgressListener)
            throws IOException {
        extractNative(source, destination, inspection, progressListener, entryProgressListener, null);
    }

    /**
     * Main libarchive extraction. The target is prepared before the archive is opened, so a bad
     * destination fails first. Only entries under inspection.projectRoot are written, re-rooted to
     * the destination. The checks run per entry, and any unsafe path anywhere in the archive
     * aborts, even outside the project.
     */
    private static void extractNative(@NonNull File source, @NonNull File destination,
                                      @NonNull Inspection inspection,
                                      @Nullable ProgressListener progressListener,
                                      @Nullable EntryProgressListener entryProgressListener,
                                      @Nullable String passphrase)
            throws IOException {
        File target = prepareTarget(destination);
        long archive = 0;
        int fileCount = 0;
        int entryCount = 0;
        long totalBytes = 0;
        String targetPrefix = target.getPath() + File.separator;
        Set<String> seenTargets = new HashSet<>();
        try (ParcelFileDescriptor descriptor =
                     ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)) {
            archive = openArchive(descriptor, passphrase);
            long entry;
            while ((entry = me.zhanghai.android.libarchive.Archive.readNextHeader(archive)) != 0) {
                entryCount++;
                if (entryCount > MAX_ENTRIES) {
                    throw new IOException("demasiadas entradas en el archivo comprimido");
                }
                String rawPath = entryPath(entry);
                String normalized = RpgMakerProjectLayout.normalize(rawPath);
                validateRelativePath(normalized);
                // null means the entry lies outside the project root, and "" means it is the root
                // itself; both are skipped after their data is discarded.
                String relative = relativeToProject(normalized, inspection.projectRoot);
                if (relative == null || relative.isEmpty()) {
                    me.zhanghai.android.libarchive.Archive.readDataSkip(archive);
                    continue;
                }
                // 16384 = directory, 32768 = regular file, 0 = type not set
                int fileType = ArchiveEntry.filetype(entry);
                // Any type other than the three named above aborts the whole extraction.
                if (fileType != 0 && fileType != 32768 && fileType != 16384) {
                    throw new IOException("tipo de entrada no permitido: " + normalized);
                }
                // Regular or untyped entries must declare a size unless the path ends with "/",
                // which marks them as folders.
                if (fileType != 16384 && !normalized.endsWith("/")
                        && !ArchiveEntry.sizeIsSet(entry)) {
                    throw new IOException("entrada comprimida sin tamano: " + normalized);
                }
                // An unset size can only reach here for directory-like entries, and counts as 0
                // against the budget.
                long entrySize = ArchiveEntry.sizeIsSet(entry) ? ArchiveEntry.size(entry) : 0L;
                if (entrySize < 0L || totalBytes > MAX_EXTRACTED_BYTES - entrySize) {
                    throw new IOException("el proyecto RPG Maker extraido supera el limite");
                }
                totalBytes += entrySize;

                File output = new File(target, relative).getCanonicalFile();
                if (!output.getPath().startsWith(targetPrefix)) {
                    throw new IOException("entrada comprimida insegura: " + normalized);
                }
                if (!seenTargets.add(output.getPath().toLowerCase(Locale.ROOT))) {
                    throw new IOException("entrada comprimida duplicada: " + normalized);
                }

                // A trailing slash makes an entry a folder even when its type is 0; a folder is
                // created but never counted as a file.
                if (fileType == 16384 || normalized.endsWith("/")) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException("no se pudo crear carpeta: " + relative);
                    }
                    continue;
                }
                if (entryProgressListener != null) {
                    entryProgressListener.onEntry(relative, fileCount);
                }

                File parent = output.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("no se pudo crear carpeta: " + parent.getName());
                }

                // Write, create and truncate flags let a file already at the target be
                // overwritten. The descriptor is closed after each entry so descriptors do not
                // pile up across thousands of files.
                try (ParcelFileDescriptor outputDescriptor =
                             ParcelFileDescriptor.open(output,
                                     ParcelFileDescriptor.MODE_WRITE_ONLY
                                             | ParcelFileDescriptor.MODE_CREATE
                                             | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    me.zhanghai.android.libarchive.Archive.readDataIntoFd(archive, outputDescriptor.getFd());
                }
                fileCount++;
                // Reports only on multiples of 100: with 250 files the listener sees 100 and 200,
                // and no final call reports 250.
                if (progressListener != null && fileCount % 100 == 0) {
                    progressListener.onFilesExtracted(fileCount);
                }
            }
        } catch (ArchiveException error) {
            // The libarchive error becomes an IOException whose message names the inspected
            // format.
            throw archiveFailure(inspection.format, error);
        } finally {
            free(archive);
        }

        // Also fires when every entry lay outside the chosen project root or the project held only
        // folders.
        if (fileCount == 0) {
            throw new IOException("proyecto RPG Maker sin archivos");
        }
    }

    /**
     * Opens without a passphrase, for inspection.
     */
    private static long openArchive(@NonNull ParcelFileDescriptor descriptor)
            throws IOException {
        return openArchive(descriptor, null);
    }

    /**
     * Builds a libarchive read handle: UTF-8 charset, all filters and formats enabled, the
     * passphrase added only when non-empty, then reading from the caller's descriptor. The caller
     * owns the descriptor and must keep it open while reading.
     */
    private static long openArchive(@NonNull ParcelFileDescriptor descriptor,
                                    @Nullable String passphrase)
            throws IOException {
        long archive = me.zhanghai.android.libarchive.Archive.readNew();
        try {
            me.zhanghai.android.libarchive.Archive.setCharset(archive,
                    StandardCharsets.UTF_8.name().getBytes(StandardCharsets.UTF_8));
            me.zhanghai.android.libarchive.Archive.readSupportFilterAll(archive);
            me.zhanghai.android.libarchive.Archive.readSupportFormatAll(archive);
            if (passphrase != null && !passphrase.isEmpty()) {
                me.zhanghai.android.libarchive.Archive.readAddPassphrase(archive,
                        passphrase.getBytes(StandardCharsets.UTF_8));
            }
            me.zhanghai.android.libarchive.Archive.readOpenFd(archive, descriptor.getFd(), ARCHIVE_BLOCK_SIZE);
            return archive;
        } catch (IOException error) {
            // An IOException during setup frees the handle before rethrowing, since the caller
            // never receives it to free.
            free(archive);
            throw error;
        }
    }

    /**
     * Prefers the UTF-8 pathname. Otherwise it decodes the raw bytes as windows-1252, and a
     * missing or empty raw name is an error rather than an empty path.
     */
    @NonNull
    private static String entryPath(long entry) throws IOException {
        String utf8Path = ArchiveEntry.pathnameUtf8(entry);
        if (utf8Path != null && !utf8Path.isEmpty()) {
            return utf8Path;
        }

        byte[] bytes = ArchiveEntry.pathname(entry);
        if (bytes == null || bytes.length == 0) {
            throw new IOException("entrada comprimida sin nombre");
        }
        return new String(bytes, Charset.forName("windows-1252"));
    }

    /**
     * Builds messages such as "no se pudo leer RAR5: <detail>", substituting a fixed detail when
     * the library message is null or blank, and keeps the original as cause.
     */
    @NonNull
    private static IOException archiveFailure(@NonNull Format format,
                                              @NonNull ArchiveException error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = "archivo corrupto o cifrado";
        }
        return new IOException("no se pudo leer " + format.label + ": " + message, error);
    }

    /**
     * Walks the cause chain and matches any listed term in each message, ignoring case. The
     * wrapped messages built by the password-protected extractors contain "contraseña", which
     * lowercases to include "contrase", so those wrappers themselves test true.
     */
    static boolean isPassphraseFailure(@Nullable Throwable error) {
        while (error != null) {
            String message = error.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("encrypted data")
                        || lower.contains("passphrase")
                        || lower.contains("password")
                        || lower.contains("contrase")
                        || lower.contains("decrypt")
                        || lower.contains("decryption")
                        || lower.contains("crypto")) {
                    return true;
                }
            }
            error = error.getCause();
        }
        return false;
    }

    /**
     * Deletes a tree only inside the app's private root. A missing target succeeds silently, while
     * a missing root is an error. Both paths are canonicalized before comparison.
     */
    static void deletePrivateTree(@Nullable File privateRoot, @Nullable File target)
            throws IOException {
        if (target == null || !target.exists()) {
            return;
        }
        if (privateRoot == null) {
            throw new IOException("espacio privado de la app no disponible");
        }
        File root = privateRoot.getCanonicalFile();
        String rootPrefix = root.getPath() + File.separator;
        deletePrivateTree(root, rootPrefix, target.getCanonicalFile());
    }

    /**
     * The root itself and anything outside it are refused. Each child is canonicalized again and
     * rechecked, so a child resolving outside root, for example through a link, aborts the delete
     * instead of removing outside files.
     */
    private static void deletePrivateTree(@NonNull File root, @NonNull String rootPrefix,
                                          @NonNull File target) throws IOException {
        if (target.equals(root) || !target.getPath().startsWith(rootPrefix)) {
            throw new IOException("ruta de borrado fuera del espacio privado de la app");
        }
        File[] children = target.listFiles();
        // listFiles returns null for plain files, so those go straight to delete; directory
        // children are removed first because a folder must be empty to delete.
        if (children != null) {
            for (File child : children) {
                deletePrivateTree(root, rootPrefix, child.getCanonicalFile());
            }
        }
        // A failed delete is tolerated when the target no longer exists, for example when it
        // vanished meanwhile.
        if (!target.delete() && target.exists()) {
            throw new IOException("no se pudo limpiar temporal privado de la app");
        }
    }

    /**
     * 0 marks a handle that was never opened. Errors while freeing are swallowed so a finally
     * block cannot replace the exception already in flight.
     */
    private static void free(long archive) {
        if (archive == 0) {
            return;
        }
        try {
            me.zhanghai.android.libarchive.Archive.free(archive);
        } catch (ArchiveException ignored) {
        }
    }

    /**
     * Rejects empty paths, a leading slash or backslash, a drive-letter prefix such as "C:foo",
     * and any '/'-separated ".." segment. "www/../x" fails, while "www/..x" passes because ".."
     * must be a whole segment.
     */
    private static void validateRelativePath(@NonNull String path) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.startsWith("\\")
                || path.matches("^[A-Za-z]:.*")) {
            throw new IOException("entrada comprimida insegura: " + path);
        }
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                throw new IOException("entrada comprimida insegura: " + path);
            }
        }
    }

    /**
     * Maps an entry path into the project, ignoring case and matching only at a '/' boundary. With
     * root "Game": "game/Data/Map" gives "Data/Map", "Game" gives "", and "Game2/x" gives null
     * because the character after the prefix is '2'.
     */
    @Nullable
    private static String relativeToProject(@NonNull String entryPath,
                                            @NonNull String projectRoot) {
        String normalizedRoot = RpgMakerProjectLayout.normalize(projectRoot);
        if (normalizedRoot.isEmpty()) {
            return entryPath;
        }
        if (entryPath.equalsIgnoreCase(normalizedRoot)) {
            return "";
        }
        if (entryPath.length() > normalizedRoot.length()
                && entryPath.regionMatches(true, 0, normalizedRoot, 0, normalizedRoot.length())
                && entryPath.charAt(normalizedRoot.length()) == '/') {
            return entryPath.substring(normalizedRoot.length() + 1);
        }
        return null;
    }

    /**
     * Compares the first expected.length bytes. Masking with 0xFF makes a signed byte such as
     * (byte) 0xBC equal the int 0xBC, and a read shorter than the signature never matches.
     */
    private static boolean matches(byte[] header, int length, int... expected) {
        if (length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if ((header[i] & 0xFF) != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
