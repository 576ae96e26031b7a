/*
 * Finds importable ROM files inside a ZIP archive, a byte array or an already extracted directory,
 * and sorts each file into a RomType using header signatures, size and file extension. The scanZip
 * overloads first pick a charset that can decode every entry name. They then stream each entry
 * once, computing a SHA-256 digest as they go. An entry is either held whole in memory or, when a
 * temporary directory exists, copied to a temporary file, with only its first 4096 bytes kept for
 * detection. Each detected entry becomes a Candidate, which is either collected into a ScanResult
 * or passed to a CandidateConsumer; each rejected entry becomes a SkippedEntry with a reason code.
 * Nested ZIPs are scanned recursively, using their own path as the name prefix, and nested
 * archives can also be passed to an ArchiveConsumer.
 */
package com.pelririo.nelkanoandroid;

import core.nes.cartridge.CartridgeLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class RomZipImportSupport {
    /**
     * The outer archive is level 1, and a ZIP found at this level is skipped rather than opened.
     * Example: outer (1) holds inner (2), which holds inner (3); a ZIP inside the level-3 archive
     * becomes a REASON_NESTED_ZIP skip.
     */
    static final int MAX_ZIP_LEVELS = 3;
    /**
     * Entries up to this many bytes stay in memory. Beyond it, entries are copied to a temporary
     * file when a temporary directory exists. scanDirectory uses the same limit to decide whether
     * to read a whole file for content-based detection.
     */
    static final int IN_MEMORY_ENTRY_THRESHOLD_BYTES = 1024 * 1024;
    /**
     * Leading bytes kept for detection when an entry's full content is not retained. Every fixed
     * header offset checked below lies within this many bytes.
     */
    private static final int ENTRY_HEADER_BYTES = 4096;
    /**
     * Files of zero bytes or of more than this many bytes never match RomType.CHIP8.
     */
    private static final int CHIP8_ROM_MAX_BYTES = 3584;
    /**
     * Minimum share of 2-byte words that must pass isPlausibleChip8Opcode before an extensionless
     * ZIP entry is accepted.
     */
    private static final double CHIP8_OPCODE_PLAUSIBLE_RATIO = 0.45;
    /**
     * Free space that copying an entry to disk must leave on the temporary volume; both space
     * checks fail once a write would go below it.
     */
    private static final long TEMP_STORAGE_RESERVE_BYTES = 32L * 1024L * 1024L;
    /**
     * Compared byte for byte against offsets 4 to 19 in looksLikeGbaHeader.
     */
    private static final int[] GBA_LOGO_PREFIX = {
            0x24, 0xff, 0xae, 0x51, 0x69, 0x9a, 0xa2, 0x21,
            0x3d, 0x84, 0x82, 0x0a, 0x84, 0xe4, 0x09, 0xad
    };
    /**
     * Reason codes stored in SkippedEntry.reason so callers can report why an entry was not
     * imported.
     */
    static final String REASON_UNSUPPORTED = "unsupported";
    static final String REASON_NESTED_ZIP = "nested_zip_not_supported";
    static final String REASON_DUPLICATE_ROM = "duplicate_rom";
    static final String REASON_NESTED_ARCHIVE = "nested_archive_not_supported";

    /**
     * Each call must return a new stream positioned at the start of the data. Charset probing
     * opens the data once per charset it tries, and the scan itself opens it again.
     */
    interface ZipStreamFactory {
        java.io.InputStream open() throws IOException;
    }

    /**
     * When a consumer is given, it receives each candidate instead of the result list. For a
     * file-backed ZIP candidate, the temporary file is deleted as soon as accept returns or
     * throws, so the consumer must finish with it during the call.
     */
    interface CandidateConsumer {
        void accept(Candidate candidate) throws IOException;
    }

    /**
     * Receives the outer ZIP (empty entry name, level 1) before its entries are read, then nested
     * ZIP, RAR and 7z files. Temporary files for nested archives are deleted after accept returns,
     * so they must be used during the call.
     */
    interface ArchiveConsumer {
        void accept(ArchiveCandidate archive) throws IOException;
    }

    private RomZipImportSupport() {
    }

    /**
     * With no consumer, no temporary directory is created, so every entry, and every collected
     * candidate's bytes, are held in memory.
     */
    static ScanResult scanZip(File zipFile) throws IOException {
        return scanZip(zipFile, null);
    }

    static ScanResult scanZip(File zipFile, CandidateConsumer consumer) throws IOException {
        return scanZip(zipFile, consumer, null);
    }

    static ScanResult scanZip(File zipFile, CandidateConsumer consumer,
                              ArchiveConsumer archiveConsumer) throws IOException {
        return scanZip(zipFile, consumer, archiveConsumer, 1);
    }

    static ScanResult scanZip(File zipFile, CandidateConsumer consumer,
                              ArchiveConsumer archiveConsumer, int level) throws IOException {
        return scanZip(zipFile, consumer, archiveConsumer, level, null);
    }

    static ScanResult scanZip(File zipFile, CandidateConsumer consumer,
                              ArchiveConsumer archiveConsumer, int level,
                              File temporaryParent) throws IOException {
        // Levels outside 1..MAX_ZIP_LEVELS are rejected before any file is touched.
        if (level < 1 || level > MAX_ZIP_LEVELS) {
            throw new IOException("invalid archive nesting level");
        }
        // Decodes every entry name through ZipFile for each charset in turn; if no charset can
        // read the archive, the last ZipException or IllegalArgumentException is thrown here.
        Charset charset = chooseZipCharset(zipFile);
        File temporaryDirectory = null;
        // Without either consumer the directory stays null, and readEntry then keeps every entry
        // in memory.
        if (consumer != null || archiveConsumer != null) {
            // The directory goes under temporaryParent, else beside the ZIP, else under the
            // current directory when the ZIP path has no parent. An existing directory is reused.
            if (temporaryParent == null) temporaryParent = zipFile.getParentFile();
            File parent = temporaryParent == null ? new File(".") : temporaryParent;
            temporaryDirectory = new File(parent, ".zip-import-temp");
            if (!temporaryDirectory.isDirectory() && !temporaryDirectory.mkdirs()) {
                throw new IOException("could not create ZIP import temporary directory");
            }
        }
        try {
            if (archiveConsumer != null) {
                // The outer archive is announced before any entry is read, with an empty entry
                // name and the level passed in.
                archiveConsumer.accept(new ArchiveCandidate("", zipFile, level));
            }
            // The streaming pass reopens the same file through a factory, using the charset chosen
            // above.
            return scanZip(() -> new FileInputStream(zipFile), consumer, archiveConsumer,
                    charset, level, "", temporaryDirectory);
        } finally {
            // The directory is removed only if it is empty. File-backed candidates collected for
            // the caller, or temporary files whose deletion failed, keep it in place.
            deleteDirectoryIfEmpty(temporaryDirectory);
        }
    }

    /**
     * Each call of the factory wraps the same array in a new stream, so the charset retries in
     * scanZip(factory, consumer) can reread it.
     */
    static ScanResult scanZip(byte[] bytes) throws IOException {
        return scanZip(() -> new ByteArrayInputStream(bytes));
    }

    /**
     * Scans a directory that an archive was already extracted into.
     */
    static ScanResult scanDirectory(File directory, CandidateConsumer consumer) throws IOException {
        return scanDirectory(directory, consumer, Collections.emptySet());
    }

    static ScanResult scanDirectory(File directory, CandidateConsumer consumer,
                                    Set<String> ignoredPrefixes) throws IOException {
        // A missing path or a regular file is rejected rather than scanned as nothing.
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("extracted archive directory is unavailable");
        }
        List<Candidate> candidates = new ArrayList<>();
        List<SkippedEntry> skipped = new ArrayList<>();
        // The canonical root is passed as both root and starting file, so every relativePath and
        // prefix comparison works on canonical paths.
        int total = scanDirectory(directory.getCanonicalFile(), directory.getCanonicalFile(),
                consumer, candidates, skipped,
                ignoredPrefixes == null ? Collections.emptySet() : ignoredPrefixes);
        return new ScanResult(candidates, skipped, total);
    }

    /**
     * Recursive walk that returns the number of candidates found at or below file. Candidates are
     * added to candidates or given to consumer, and unsupported files are added to skipped.
     */
    private static int scanDirectory(File root, File file, CandidateConsumer consumer,
                                     List<Candidate> candidates, List<SkippedEntry> skipped,
                                     Set<String> ignoredPrefixes)
            throws IOException {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, which is reported instead of being treated
            // as an empty directory.
            File[] children = file.listFiles();
            if (children == null) throw new IOException("could not read extracted archive directory");
            // Sorting by name, ignoring case, makes the scan order the same whatever order the
            // file system lists entries in.
            Arrays.sort(children, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
            int total = 0;
            for (File child : children) {
                // relativePath throws when a child resolves outside the root, for example through
                // a link, which aborts the scan. Ignored paths, including whole subtrees, are
                // neither counted nor recorded as skipped.
                if (!isIgnored(relativePath(root, child.getCanonicalFile()), ignoredPrefixes)) {
                    total += scanDirectory(root, child, consumer, candidates, skipped, ignoredPrefixes);
                }
            }
            return total;
        }
        File canonical = file.getCanonicalFile();
        // The trailing separator stops a root of /a/out from accepting /a/output/x. Files outside
        // the root, non-regular files and empty files return 0 without a SkippedEntry.
        String rootPath = root.getPath() + File.separator;
        if (!canonical.getPath().startsWith(rootPath) || !canonical.isFile() || canonical.length() == 0L) {
            return 0;
        }
        String entryName = relativePath(root, canonical);
        String fileName = canonical.getName();
        // The signature array is capped at the file length, so a 100-byte file gets a 100-byte
        // array.
        byte[] signature = new byte[(int) Math.min(ENTRY_HEADER_BYTES, canonical.length())];
        MessageDigest digest = sha256Digest();
        // Files of up to 1 MiB are read whole so the content-based checks can run. The bytes serve
        // only detection: the Candidate still points at the original file.
        ByteArrayOutputStream retained = canonical.length() <= IN_MEMORY_ENTRY_THRESHOLD_BYTES
                ? new ByteArrayOutputStream((int) canonical.length())
                : null;
        try (InputStream input = new FileInputStream(canonical)) {
            byte[] buffer = new byte[8192];
            int signatureCount = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Only a negative count ends the loop; a zero-length read just continues.
                if (read == 0) continue;
                // The first bytes are gathered across as many reads as needed until the signature
                // array is full.
                if (signatureCount < signature.length) {
                    int copy = Math.min(read, signature.length - signatureCount);
                    System.arraycopy(buffer, 0, signature, signatureCount, copy);
                    signatureCount += copy;
                }
                digest.update(buffer, 0, read);
                if (retained != null) retained.write(buffer, 0, read);
            }
        }
        byte[] bytes = retained == null ? null : retained.toByteArray();
        // Larger files fall back to header-only detection, with the file length standing in for
        // the full content.
        RomType type = bytes == null
                ? detectStreamedZipEntryRomType(fileName, signature, canonical.length())
                : detectZipEntryRomType(fileName, bytes);
        if (type == null) {
            skipped.add(new SkippedEntry(entryName, REASON_UNSUPPORTED));
            return 0;
        }
        // The identity comes from the digest of the whole file. The file is the original, so
        // nothing here deletes it.
        Candidate candidate = new Candidate(entryName, fileName, canonical, canonical.length(),
                type, romIdentity(type, hex(digest.digest())));
        if (consumer == null) {
            candidates.add(candidate);
        } else {
            consumer.accept(candidate);
        }
        return 1;
    }

    private static String relativePath(File root, File child) throws IOException {
        // Example: root /x/out and child /x/out/a/b.nes give a/b.nes; platform separators become
        // '/'.
        String prefix = root.getCanonicalPath() + File.separator;
        String candidate = child.getCanonicalPath();
        if (!candidate.startsWith(prefix)) throw new IOException("extracted path escaped its root");
        return candidate.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    private static boolean isIgnored(String entryName, Set<String> ignoredPrefixes) {
        // Matching ignores case and treats '\' as '/'. Example: prefix Extras ignores extras and
        // extras/a.nes but not extras2/a.nes. An empty or null prefix ignores everything.
        String normalized = entryName == null ? "" : entryName.replace('\\', '/');
        for (String prefix : ignoredPrefixes) {
            String ignored = prefix == null ? "" : prefix.replace('\\', '/');
            if (ignored.isEmpty() || normalized.equalsIgnoreCase(ignored)
                    || normalized.regionMatches(true, 0, ignored + "/", 0, ignored.length() + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No consumer, so all candidates are collected in memory.
     */
    static ScanResult scanZip(ZipStreamFactory factory) throws IOException {
        return scanZip(factory, null);
    }

    static ScanResult scanZip(ZipStreamFactory factory, CandidateConsumer consumer) throws IOException {
        // With a consumer, the charset is fixed by a full probing pass first. Retrying a charset
        // partway through the scan could pass the same candidates to the consumer twice.
        if (consumer != null) {
            return scanZip(factory, consumer, null, chooseZipCharset(factory), 1, "", null);
        }
        ZipException zipFailure = null;
        IllegalArgumentException charsetFailure = null;
        // Without a consumer, each charset gets a full scan, and the first one that completes
        // wins. A name that cannot be decoded shows up as IllegalArgumentException, so the next
        // charset is tried.
        for (Charset charset : zipCharsets()) {
            try {
                return scanZip(factory, consumer, null, charset, 1, "", null);
            } catch (ZipException exception) {
                zipFailure = exception;
            } catch (IllegalArgumentException exception) {
                charsetFailure = exception;
            }
        }
        // When every charset fails, the last ZipException is preferred over the last charset
        // failure.
        if (zipFailure != null) {
            throw zipFailure;
        }
        if (charsetFailure != null) {
            throw charsetFailure;
        }
        throw new ZipException("could not read zip");
    }

    private static ScanResult scanZip(ZipStreamFactory factory,
                                      CandidateConsumer consumer,
                                      ArchiveConsumer archiveConsumer,
                                      Charset charset,
                                      int level,
                                      String entryNamePrefix,
                                      File temporaryDirectory) throws IOException {
        // try-with-resources closes the stream from factory.open() even when a consumer throws.
        try (ZipInputStream zip = new ZipInputStream(factory.open(), charset)) {
            return scanEntries(zip, consumer, archiveConsumer, charset, level,
                    entryNamePrefix, temporaryDirectory);
        }
    }

    private static ScanResult scanEntries(ZipInputStream zip,
                                          CandidateConsumer consumer,
                                          ArchiveConsumer archiveConsumer,
                                          Charset charset,
                                          int level,
                                          String entryNamePrefix,
                                          File temporaryDirectory) throws IOException {
        List<Candidate> candidates = new ArrayList<>();
        List<SkippedEntry> skipped = new ArrayList<>();
        byte[] buffer = new byte[8192];
        int candidateCount = 0;
        while (true) {
            // Entries are read in stream order; getNextEntry returns null once the entries are
            // exhausted.
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                break;
            }
            try {
                // Directory entries are neither counted nor recorded as skipped.
                if (!entry.isDirectory()) {
                    candidateCount += readEntry(zip, entry, buffer, candidates, skipped,
                            consumer, archiveConsumer, charset, level, entryNamePrefix,
                            temporaryDirectory);
                }
            } finally {
                // Runs after every entry, directories included, before the next header is read.
                zip.closeEntry();
            }
        }
        // candidateCount counts every detected candidate. When a consumer took them, the list may
        // be empty while the count is not.
        return new ScanResult(candidates, skipped, candidateCount);
    }

    private static int readEntry(ZipInputStream zip, ZipEntry entry, byte[] buffer,
                                 List<Candidate> candidates, List<SkippedEntry> skipped,
                                 CandidateConsumer consumer,
                                 ArchiveConsumer archiveConsumer, Charset charset,
                                 int level, String entryNamePrefix,
                                 File temporaryDirectory) throws IOException {
        // The entry's full name gets the outer prefix. Example: game.nes inside roms/pack.zip
        // becomes roms/pack.zip/game.nes.
        String rawName = normalizeEntryName(entry);
        String entryName = entryNamePrefix == null || entryNamePrefix.isEmpty()
                ? rawName
                : entryNamePrefix + "/" + rawName;
        // simpleName of a name ending in '/' is empty; the full name is then used for extension
        // checks.
        String name = simpleName(rawName);
        if (name.isEmpty()) {
            name = entryName;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        // Archive kinds are decided by extension only, before any content is read.
        boolean nestedZip = lowerName.endsWith(".zip");
        boolean nestedArchive = lowerName.endsWith(".rar") || lowerName.endsWith(".7z");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] signature = new byte[ENTRY_HEADER_BYTES];
        int signatureCount = 0;
        long total = 0L;
        // The digest covers every byte of the entry, so a file-backed candidate can get an
        // identity without keeping its bytes.
        MessageDigest digest = sha256Digest();
        File temporaryFile = null;
        FileOutputStream fileOutput = null;
        int read;
        try {
            while ((read = zip.read(buffer)) != -1) {
                if (signatureCount < signature.length) {
                    int copy = Math.min(read, signature.length - signatureCount);
                    System.arraycopy(buffer, 0, signature, signatureCount, copy);
                    signatureCount += copy;
                }
                digest.update(buffer, 0, read);
                total += read;
                // With a temporary directory, nested archives and large entries are spilled to a file.
                if (temporaryDirectory == null || !nestedZip && !nestedArchive && temporaryFile == null
                        && total <= IN_MEMORY_ENTRY_THRESHOLD_BYTES) {
                    // In-memory path: no temporary directory, or a plain entry still within 1 MiB.
                    output.write(buffer, 0, read);
                } else {
                    // On the first spill, the bytes already buffered are written to the new file
                    // and the buffer is cleared, so the file holds the whole entry in order.
                    // Example: with 8 KiB reads, the chunk that takes the total past 1 MiB
                    // triggers the spill.
                    if (temporaryFile == null) {
                        // getSize is -1 when the local header gives no size, and the up-front
                        // check is then skipped; the per-chunk check below still applies.
                        ensureTemporarySpace(temporaryDirectory, entry.getSize());
                        temporaryFile = File.createTempFile("nelkano-zip-", ".entry", temporaryDirectory);
                        fileOutput = new FileOutputStream(temporaryFile);
                        output.writeTo(fileOutput);
                        output.reset();
                    }
                    // Checked before every write, so copying stops once the reserve would be used
                    // up, even when the entry size was unknown.
                    ensureTemporarySpaceForChunk(temporaryDirectory, read);
                    fileOutput.write(buffer, 0, read);
                }
            }
        } catch (Throwable failure) {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (Throwable closeFailure) {
                    deleteTemporary(temporaryFile);
                    throw closeFailure;
                }
            }
            deleteTemporary(temporaryFile);
            throw failure;
        }
        if (fileOutput != null) {
            fileOutput.close();
        }
        File extractedFile = temporaryFile;
        // bytes is non-null only when the entry never went to disk.
        byte[] bytes = extractedFile == null ? output.toByteArray() : null;
        if (nestedZip) {
            // A ZIP found at the deepest allowed level is skipped without being opened, and its
            // temporary file is removed.
            if (level >= MAX_ZIP_LEVELS) {
                skipped.add(new SkippedEntry(entryName, REASON_NESTED_ZIP));
                deleteTemporary(extractedFile);
                return 0;
            }
            try {
                // The nested scan rereads the entry from memory or from its temporary file,
                // whichever holds it.
                ZipStreamFactory nestedFactory = extractedFile == null
                        ? () -> new ByteArrayInputStream(bytes)
                        : () -> new FileInputStream(extractedFile);
                // Each nested ZIP gets its own charset probe, since its names may be encoded
                // differently from the outer archive.
                Charset nestedCharset = extractedFile == null
                        ? chooseZipCharset(nestedFactory)
                        : chooseZipCharset(extractedFile);
                if (archiveConsumer != null) {
                    // An ArchiveConsumer is given files only. A nested ZIP with no bytes read has
                    // no temporary file and fails here with an IOException.
                    if (extractedFile == null) {
                        throw new IOException("nested ZIP temporary file is unavailable");
                    }
                    archiveConsumer.accept(new ArchiveCandidate(entryName, extractedFile, level + 1));
                }
                // Nested entries are named below this entry's path and scanned one level deeper.
                ScanResult nested = scanZip(nestedFactory, consumer, archiveConsumer,
                        nestedCharset, level + 1, entryName, temporaryDirectory);
                // Results are merged only when the nested scan found or skipped something. The
                // count also includes candidates already given to a consumer.
                if (nested.candidateCount != 0 || !nested.skipped.isEmpty()) {
                    candidates.addAll(nested.candidates);
                    skipped.addAll(nested.skipped);
                    return nested.candidateCount;
                }
                // A readable nested ZIP with no file entries is itself recorded as skipped.
                skipped.add(new SkippedEntry(entryName, REASON_NESTED_ZIP));
            } catch (ZipException | IllegalArgumentException exception) {
                skipped.add(new SkippedEntry(entryName, REASON_NESTED_ZIP));
            } finally {
                // Runs after both the nested scan and the ArchiveConsumer call, so neither may
                // keep the file.
                deleteTemporary(extractedFile);
            }
            return 0;
        }
        // With an ArchiveConsumer, RAR and 7z entries are handed off and neither counted nor
        // skipped. Without one, they fall through to ROM detection like any other entry.
        if (nestedArchive && archiveConsumer != null) {
            // The file is null here only when the entry had no bytes. Such an entry, or one at the
            // depth limit, is recorded as skipped.
            if (level < MAX_ZIP_LEVELS && extractedFile != null) {
                try {
                    archiveConsumer.accept(new ArchiveCandidate(entryName, extractedFile, level + 1));
                } finally {
                    deleteTemporary(extractedFile);
                }
                return 0;
            }
            skipped.add(new SkippedEntry(entryName, REASON_NESTED_ARCHIVE));
            deleteTemporary(extractedFile);
            return 0;
        }
        // Streamed detection sees only the bytes actually captured, so a 300-byte entry gets a
        // 300-byte header.
        byte[] detectionBytes = bytes != null ? bytes : copyOf(signature, signatureCount);
        RomType type = bytes != null
                ? detectZipEntryRomType(name, bytes)
                : detectStreamedZipEntryRomType(name, detectionBytes, total);
        if (type != null) {
            // An in-memory candidate computes its identity from its bytes on demand. A file-backed
            // one gets it now from the streamed digest, which is the same value for the same
            // content.
            Candidate candidate = extractedFile == null
                    ? new Candidate(entryName, name, bytes, type)
                    : new Candidate(entryName, name, extractedFile, total, type,
                    romIdentity(type, hex(digest.digest())));
            // Without a consumer, any temporary file is left for the caller, which must delete it.
            if (consumer == null) {
                candidates.add(candidate);
            } else {
                try {
                    consumer.accept(candidate);
                } finally {
                    deleteTemporary(extractedFile);
                }
            }
            return 1;
        }
        // Unsupported entries lose their temporary file at once and are recorded by full entry
        // name.
        deleteTemporary(extractedFile);
        skipped.add(new SkippedEntry(entryName, REASON_UNSUPPORTED));
        return 0;
    }

    /**
     * Detects the ROM type from header signatures, falling back to the file
     * name for formats without a reliable signature.
     */
    static RomType detectRomType(String filename, byte[] bytes) {
        // The lowercased name is used only for extension tests; the helpers receive the original
        // filename.
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // The first match wins, so the order decides overlaps. Example: a .gba file that passes
        // the Game Boy logo check is returned as RomType.GAME_BOY.
        if (looksLikeGameBoyRom(bytes)) return RomType.GAME_BOY;
        if (looksLikeNesRom(bytes)) return RomType.NES;
        if (looksLikeFamicomDiskImage(filename, bytes)) return RomType.FAMICOM;
        // RomType.NDS needs both the .nds extension and a consistent header.
        if (name.endsWith(".nds") && looksLikeNdsRom(bytes)) return RomType.NDS;
        // In memory, the array length serves as the total size.
        if (looksLikeN3dsImage(filename, bytes, bytes == null ? 0L : bytes.length)) return RomType.N3DS;
        // RomType.GBA matches by extension when at least 0xc0 bytes are present, or by a valid
        // header under any name.
        if ((name.endsWith(".gba") && bytes != null && bytes.length >= 0xc0) || looksLikeGbaHeader(bytes)) return RomType.GBA;
        if (looksLikeMegaDriveRom(filename, bytes)) return RomType.MEGADRIVE;
        if (looksLikeMasterSystemRom(filename, bytes)) return RomType.MASTER_SYSTEM;
        if (looksLikeGameGearRom(filename, bytes)) return RomType.GAME_GEAR;
        if (looksLikeNeoGeoPocketRom(filename, bytes)) return RomType.NEO_GEO_POCKET;
        // Checked last because it accepts almost any small file whose extension is not excluded;
        // detectZipEntryRomType narrows this for ZIP entries.
        if (looksLikeChip8Rom(filename, bytes)) return RomType.CHIP8;
        return null;
    }

    /**
     * Every ZIP entry is untrusted, so a CHIP-8 match is kept only for CHIP-8
     * extensions or for extensionless entries that pass the content checks.
     */
    static RomType detectZipEntryRomType(String filename, byte[] bytes) {
        // Example: a 100-byte notes.txt is reported as CHIP8 by detectRomType. It has no CHIP-8
        // extension and its name contains a dot, so null is returned.
        RomType type = detectRomType(filename, bytes);
        if (type != RomType.CHIP8) return type;
        return hasChip8ZipExtension(filename) || isLikelyExtensionlessChip8ZipEntry(filename, bytes)
                ? type : null;
    }

    private static RomType detectStreamedZipEntryRomType(String filename, byte[] header,
                                                         long totalSize) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Only a header prefix is available, so the content-based checks used here read fixed
        // offsets that fall within the first 4096 bytes.
        if (looksLikeGameBoyRom(header)) return RomType.GAME_BOY;
        if (looksLikeNesRom(header)) return RomType.NES;
        if (looksLikeStreamedFamicomDiskImage(filename, header, totalSize)) return RomType.FAMICOM;
        if (name.endsWith(".nds") && looksLikeNdsHeader(header, totalSize)) return RomType.NDS;
        if (looksLikeN3dsImage(filename, header, totalSize)) return RomType.N3DS;
        // RomType.GBA is accepted only by extension and size on this path.
        if (name.endsWith(".gba") && totalSize >= 0xc0) return RomType.GBA;
        if (looksLikeMegaDriveRom(filename, header)) return RomType.MEGADRIVE;
        if (looksLikeMasterSystemRom(filename, header)) return RomType.MASTER_SYSTEM;
        if (looksLikeGameGearRom(filename, header)) return RomType.GAME_GEAR;
        // Decided by extension and total size alone, since the full bytes are not at hand.
        if ((name.endsWith(".ngp") || name.endsWith(".ngc")) && totalSize >= 64) {
            return RomType.NEO_GEO_POCKET;
        }
        return null;
    }

    private static boolean looksLikeStreamedFamicomDiskImage(String filename, byte[] header,
                                                              long totalSize) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Needs a .fds name and at least 65500 bytes in total.
        if (!name.endsWith(".fds") || totalSize < 65500L) return false;
        // An optional 16-byte header is recognised by its first four bytes; it is not taken to be
        // present unless byte 4 is also readable.
        boolean fwNes = header != null && header.length >= 5
                && header[0] == 'F' && header[1] == 'D' && header[2] == 'S' && header[3] == 0x1a;
        long body = totalSize - (fwNes ? 16L : 0L);
        // Example: a header declaring 2 sides and a total of 131016 bytes leaves a body of 131000,
        // which is 2 × 65500, so the image matches. A headerless 65500-byte file counts as 1 side.
        if (body <= 0L || body % 65500L != 0L) return false;
        long sides = body / 65500L;
        if (sides > 8L) return false;
        int declaredSides = fwNes ? (header[4] & 0xff) : (int) sides;
        // A declared side count of 0 is accepted; any other declared count must equal the count
        // derived from the size.
        return !fwNes || declaredSides == 0 || declaredSides == sides;
    }

    static boolean looksLikeNesRom(byte[] bytes) {
        // Needs four fixed leading bytes and at least 16 bytes in total.
        return bytes != null && bytes.length >= 16
                && bytes[0] == 'N' && bytes[1] == 'E' && bytes[2] == 'S' && bytes[3] == 0x1a;
    }

    static boolean looksLikeFamicomDiskImage(String filename, byte[] bytes) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Requires the .fds extension before the content check in CartridgeLoader runs.
        return name.endsWith(".fds") && CartridgeLoader.isFamicomDiskSystemImage(bytes);
    }

    static boolean looksLikeNdsRom(byte[] bytes) {
        // In memory, the array length is the total size.
        return bytes != null && looksLikeNdsHeader(bytes, bytes.length);
    }

    static boolean hasN3dsExtension(String filename) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Extension list shared by looksLikeN3dsImage and hasKnownNonNdsExtension.
        return name.endsWith(".3ds") || name.endsWith(".3dz") || name.endsWith(".cci")
                || name.endsWith(".cia") || name.endsWith(".cxi") || name.endsWith(".ncch")
                || name.endsWith(".3dsx");
    }

    static boolean looksLikeN3dsImage(String filename, byte[] header, long totalSize) {
        // Below 32 bytes nothing matches, whatever the extension.
        if (!hasN3dsExtension(filename) || header == null || totalSize < 32L) return false;
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".3dsx")) {
            // .3dsx needs the four ASCII bytes 3DSX at offset 0.
            return hasAscii(header, 0, "3DSX");
        }
        if (name.endsWith(".cia")) {
            // For .cia, the first little-endian word is read as a header size, which must lie
            // between 32 and the total size and be a multiple of 32. Example: 0x2020 (8224)
            // passes, 0x2010 fails.
            long headerSize = header.length >= 4 ? readLe32(header, 0) : 0L;
            return headerSize >= 32L && headerSize <= totalSize && (headerSize & 31L) == 0L;
        }
        // The other extensions need at least 512 bytes and NCSD or NCCH at offset 0x100.
        return totalSize >= 512L && (hasAscii(header, 0x100, "NCSD")
                || hasAscii(header, 0x100, "NCCH"));
    }

    private static boolean hasAscii(byte[] bytes, int offset, String value) {
        // An offset whose string would run past the array fails instead of throwing.
        if (bytes == null || value == null || offset < 0 || offset + value.length() > bytes.length) return false;
        for (int index = 0; index < value.length(); index++) {
            // The byte is read unsigned and compared with the char's code, so only ASCII strings
            // can match.
            if ((bytes[offset + index] & 0xff) != value.charAt(index)) return false;
        }
        return true;
    }

    static boolean isNdsRomCandidate(String filename, byte[] prefix, long totalSize) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // A .nds name is enough here, so its content is not checked.
        if (name.endsWith(".nds")) return true;
        // Other known extensions, a valid GBA header or the four-letter marker at 0x100 rule the
        // file out before the header test.
        if (hasKnownNonNdsExtension(name) || looksLikeGbaHeader(prefix) || looksLikeMegaDriveRom(filename, prefix)) {
            return false;
        }
        // The total size is unknown, so Long.MAX_VALUE makes the size bounds pass; only the
        // offsets being at least 0x200 and sizes being non-zero are checked.
        return looksLikeNdsHeader(prefix, Long.MAX_VALUE);
    }

    private static boolean hasKnownNonNdsExtension(String name) {
        return hasGameBoyExtension(name) || name.endsWith(".gba") || name.endsWith(".nes") || name.endsWith(".fds")
                || name.endsWith(".md") || name.endsWith(".gen") || name.endsWith(".smd")
                || name.endsWith(".sms") || name.endsWith(".sg") || name.endsWith(".sc") || name.endsWith(".gg")
                || name.endsWith(".ngp") || name.endsWith(".ngc") || hasChip8ZipExtension(name)
                || hasN3dsExtension(name) || name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z");
    }

    static boolean looksLikeGbaHeader(byte[] bytes) {
        // Needs at least 0xc0 bytes and the value 0x96 at offset 178 (0xb2).
        if (bytes == null || bytes.length < 0xc0 || (bytes[178] & 0xff) != 0x96) return false;
        for (int i = 0; i < GBA_LOGO_PREFIX.length; i++) {
            if ((bytes[4 + i] & 0xff) != GBA_LOGO_PREFIX[i]) return false;
        }
        // The check passes when 0x19, the sum of bytes 0xa0 through 0xbc and byte 189 (0xbd) add
        // up to a multiple of 256.
        int complement = 0x19;
        for (int i = 0xa0; i <= 0xbc; i++) {
            complement += bytes[i] & 0xff;
        }
        return ((complement + (bytes[189] & 0xff)) & 0xff) == 0;
    }

    static boolean looksLikeNdsHeader(byte[] bytes, long totalSize) {
        // A full 0x200-byte header and at least that much total size are required.
        if (bytes == null || bytes.length < 0x200 || totalSize < 0x200L) return false;
        long arm9Offset = readLe32(bytes, 0x20);
        long arm9Size = readLe32(bytes, 0x2c);
        long arm7Offset = readLe32(bytes, 0x30);
        long arm7Size = readLe32(bytes, 0x3c);
        // Each bound is written as offset <= total - size, which cannot overflow. Example: total
        // 0x1000 with an ARM9 offset of 0x4000 and size 0x100 fails, since 0x4000 > 0xF00.
        return arm9Offset >= 0x200L && arm9Size > 0L && arm9Offset <= totalSize - arm9Size
                && arm7Offset >= 0x200L && arm7Size > 0L && arm7Offset <= totalSize - arm7Size;
    }

    private static long readLe32(byte[] bytes, int offset) {
        // Unsigned little-endian read into a long, so values up to 0xFFFFFFFF stay positive.
        // Example: bytes 00 02 00 00 give 0x200. The caller must supply offset + 4 readable bytes.
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    static boolean looksLikeGameBoyRom(byte[] bytes) {
        // Needs 0x150 bytes so the 48-byte table at 0x104..0x133 can be read.
        if (bytes == null || bytes.length < 0x150) return false;
        int[] logo = {
                0xce, 0xed, 0x66, 0x66, 0xcc, 0x0d, 0x00, 0x0b,
                0x03, 0x73, 0x00, 0x83, 0x00, 0x0c, 0x00, 0x0d,
                0x00, 0x08, 0x11, 0x1f, 0x88, 0x89, 0x00, 0x0e,
                0xdc, 0xcc, 0x6e, 0xe6, 0xdd, 0xdd, 0xd9, 0x99,
                0xbb, 0xbb, 0x67, 0x63, 0x6e, 0x0e, 0xec, 0xcc,
                0xdd, 0xdc, 0x99, 0x9f, 0xbb, 0xb9, 0x33, 0x3e
        };
        for (int i = 0; i < logo.length; i++) {
            if ((bytes[0x104 + i] & 0xff) != logo[i]) return false;
        }
        return true;
    }

    static boolean looksLikeMegaDriveRom(String filename, byte[] bytes) {
        // Four ASCII letters at 0x100..0x103, each accepted in upper or lower case.
        return bytes != null && bytes.length >= 0x108
                && (bytes[0x100] == 'S' || bytes[0x100] == 's')
                && (bytes[0x101] == 'E' || bytes[0x101] == 'e')
                && (bytes[0x102] == 'G' || bytes[0x102] == 'g')
                && (bytes[0x103] == 'A' || bytes[0x103] == 'a');
    }

    static boolean looksLikeMasterSystemRom(String filename, byte[] bytes) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Decided by extension alone; any non-empty content matches.
        return name.endsWith(".sms") && bytes != null && bytes.length > 0;
    }

    static boolean looksLikeGameGearRom(String filename, byte[] bytes) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Decided by extension alone; any non-empty content matches.
        return name.endsWith(".gg") && bytes != null && bytes.length > 0;
    }

    static boolean looksLikeNeoGeoPocketRom(String filename, byte[] bytes) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Needs the extension and at least 64 bytes.
        return (name.endsWith(".ngp") || name.endsWith(".ngc")) && bytes != null && bytes.length >= 64;
    }

    static boolean looksLikeChip8Rom(String filename, byte[] bytes) {
        // Only the size range and an exclusion list of other platforms' extensions are checked, so
        // for example a small .txt or .nds file also matches.
        if (bytes == null || bytes.length == 0 || bytes.length > CHIP8_ROM_MAX_BYTES) return false;
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        return !name.endsWith(".gb")
                && !name.endsWith(".gbc")
                && !name.endsWith(".gba")
                && !name.endsWith(".nes")
                && !name.endsWith(".fds")
                && !name.endsWith(".md")
                && !name.endsWith(".gen")
                && !name.endsWith(".smd")
                && !name.endsWith(".sms")
                && !name.endsWith(".sg")
                && !name.endsWith(".sc")
                && !name.endsWith(".gg")
                && !name.endsWith(".ngp")
                && !name.endsWith(".ngc")
                && !name.endsWith(".zip");
    }

    static boolean hasGameBoyExtension(String filename) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Matches .gb and .gbc only, ignoring case.
        return name.endsWith(".gb") || name.endsWith(".gbc");
    }

    static boolean hasChip8ZipExtension(String filename) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        // Matches .ch8, .chip8 and .c8, ignoring case.
        return name.endsWith(".ch8") || name.endsWith(".chip8") || name.endsWith(".c8");
    }

    /**
     * Accepts an extensionless entry as CHIP-8 only when it is not a known
     * document name, carries no known file magic, is not text and has enough
     * plausible CHIP-8 opcodes.
     */
    static boolean isLikelyExtensionlessChip8ZipEntry(String filename, byte[] bytes) {
        // The size range and exclusion rules of looksLikeChip8Rom apply first.
        if (!looksLikeChip8Rom(filename, bytes)) return false;
        String name = simpleName(filename);
        // Only the last path segment counts, and it must contain no dot at all, so game.bin and
        // .hidden are both rejected.
        if (name.isEmpty() || name.indexOf('.') >= 0) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        if (isIgnoredExtensionlessChip8Name(lower) || hasKnownNonRomMagic(bytes)
                || looksLikeText(bytes)) {
            return false;
        }
        // Example: if 7 of 10 words are plausible, the ratio is 0.7 and the entry is accepted; 4
        // of 10 (0.4) is rejected.
        return chip8OpcodePlausibility(bytes) >= CHIP8_OPCODE_PLAUSIBLE_RATIO;
    }

    static double chip8OpcodePlausibility(byte[] bytes) {
        // Fewer than two words gives 0.0.
        if (bytes == null || bytes.length < 4) return 0.0;
        int plausible = 0;
        int pairs = bytes.length / 2;
        // Words are read big-endian, and a trailing odd byte is ignored. Example: 00 E0 12 00 FF
        // FF gives 2 plausible words out of 3, about 0.67.
        for (int offset = 0; offset + 1 < bytes.length; offset += 2) {
            int opcode = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
            if (isPlausibleChip8Opcode(opcode)) plausible++;
        }
        return pairs == 0 ? 0.0 : plausible / (double) pairs;
    }

    private static boolean isIgnoredExtensionlessChip8Name(String lower) {
        // Expects a lowercased name. __macosx names and dot files are rejected by prefix; the rest
        // need an exact match.
        return lower.equals("readme")
                || lower.equals("license")
                || lower.equals("licence")
                || lower.equals("copying")
                || lower.equals("manual")
                || lower.equals("notes")
                || lower.equals("changelog")
                || lower.equals("manifest")
                || lower.equals("metadata")
                || lower.equals("cover")
                || lower.equals("thumbs")
                || lower.startsWith("__macosx")
                || lower.startsWith(".");
    }

    private static boolean hasKnownNonRomMagic(byte[] bytes) {
        // Only the first four bytes are examined; shorter inputs never match.
        if (bytes == null || bytes.length < 4) return false;
        int b0 = bytes[0] & 0xff;
        int b1 = bytes[1] & 0xff;
        int b2 = bytes[2] & 0xff;
        int b3 = bytes[3] & 0xff;
        return (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')            // PNG
                || (b0 == 0xff && b1 == 0xd8 && b2 == 0xff)                   // JPEG
                || (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8')         // GIF
                || (b0 == '%' && b1 == 'P' && b2 == 'D' && b3 == 'F')         // PDF
                || (b0 == 'P' && b1 == 'K'
                && (b2 == 3 || b2 == 5 || b2 == 7)
                && (b3 == 4 || b3 == 6 || b3 == 8))                           // ZIP/JAR
                || (b0 == 'R' && b1 == 'a' && b2 == 'r' && b3 == '!')         // RAR
                || (b0 == '7' && b1 == 'z' && b2 == 0xbc && b3 == 0xaf);      // 7z
    }

    private static boolean looksLikeText(byte[] bytes) {
        // Fewer than 8 bytes is never treated as text.
        if (bytes == null || bytes.length < 8) return false;
        int printable = 0;
        int controls = 0;
        int lineBreaks = 0;
        for (byte value : bytes) {
            int b = value & 0xff;
            // Tab, CR and LF count as printable and also as line breaks; bytes above 0x7e count in
            // neither tally.
            if (b == '\n' || b == '\r' || b == '\t') {
                lineBreaks++;
                printable++;
            } else if (b >= 0x20 && b <= 0x7e) {
                printable++;
            } else if (b < 0x20) {
                controls++;
            }
        }
        double printableRatio = printable / (double) bytes.length;
        // Example: 10 bytes with 9 printable and 1 control give a 0.9 ratio, and 1 control is
        // within max(1, 0), so the bytes count as text. Two line breaks also lower the required
        // ratio to 0.70.
        return (printableRatio >= 0.85 && controls <= Math.max(1, bytes.length / 20))
                || (lineBreaks >= 2 && printableRatio >= 0.70);
    }

    static String romIdentity(RomType type, byte[] bytes) {
        // Returns the empty string for a null type, RPG_MAKER, or missing or empty bytes.
        if (type == null || type == RomType.RPG_MAKER || bytes == null || bytes.length == 0) return "";
        // The lowercased type name plus the first 16 hex digits (64 bits) of the SHA-256 of the
        // bytes, for example gba- followed by those 16 digits.
        return type.name().toLowerCase(Locale.ROOT) + "-" + sha256Hex(bytes).substring(0, 16);
    }

    private static String romIdentity(RomType type, String sha256Hex) {
        // Produces the same string as the public form, but from a hex digest already computed over
        // streamed content.
        if (type == null || type == RomType.RPG_MAKER || sha256Hex == null || sha256Hex.length() < 16) return "";
        return type.name().toLowerCase(Locale.ROOT) + "-" + sha256Hex.substring(0, 16);
    }

    static String sha256Hex(byte[] bytes) {
        return hex(sha256Digest().digest(bytes));
    }

    private static MessageDigest sha256Digest() {
        try {
            // SHA-256 must be available on every Java platform, so the checked exception is
            // wrapped as unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Each byte becomes two lowercase hex digits; negative bytes format as their unsigned
            // value, so -1 gives ff.
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    private static byte[] copyOf(byte[] source, int count) {
        // The count is clamped to 0..source.length, so the copy never pads or throws.
        return Arrays.copyOf(source, Math.max(0, Math.min(source.length, count)));
    }

    private static void ensureTemporarySpace(File directory, long entrySize) throws IOException {
        // An unknown size (-1) skips the check.
        if (directory == null || entrySize < 0L) return;
        long usable = directory.getUsableSpace();
        // On a volume with less than the reserve free, the reserve equals the usable space, so any
        // positive entry size fails. Example: 100 MiB usable and an 80 MiB entry: 80 > 100 − 32,
        // so the copy is refused. A usable value of 0 is treated as unknown and passes.
        long reserve = Math.min(usable, TEMP_STORAGE_RESERVE_BYTES);
        if (usable > 0L && entrySize > usable - reserve) {
            throw new IOException("insufficient storage to extract ZIP entry");
        }
    }

    private static void ensureTemporarySpaceForChunk(File directory, int chunkSize) throws IOException {
        if (directory == null) return;
        long usable = directory.getUsableSpace();
        // Fails when usable space would not cover this chunk plus the 32 MiB reserve; 0 usable is
        // again treated as unknown.
        if (usable > 0L && usable <= Math.max(0, chunkSize) + TEMP_STORAGE_RESERVE_BYTES) {
            throw new IOException("insufficient storage to extract ZIP entry");
        }
    }

    private static void deleteTemporary(File file) {
        // If deletion fails, the file is scheduled for deletion when the JVM exits.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    private static void deleteDirectoryIfEmpty(File directory) {
        if (directory == null || !directory.isDirectory()) return;
        File[] children = directory.listFiles();
        // A directory that still holds files is kept; listFiles returning null also leaves it in
        // place.
        if (children != null && children.length == 0 && !directory.delete()) {
            directory.deleteOnExit();
        }
    }

    static String simpleName(String entryName) {
        // Example: dir\sub/game.nes gives game.nes, and a name ending in '/' gives an empty
        // string.
        String normalized = entryName == null ? "" : entryName.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    private static String normalizeEntryName(ZipEntry entry) {
        // Backslashes become '/' so names built on other systems split the same way.
        return entry.getName() == null ? "" : entry.getName().replace('\\', '/');
    }

    private static Charset chooseZipCharset(File zipFile) throws IOException {
        ZipException zipFailure = null;
        IllegalArgumentException charsetFailure = null;
        for (Charset charset : zipCharsets()) {
            try {
                // Opening with ZipFile decodes names from the central directory, and iterating
                // forces every name to be decoded in this charset.
                try (ZipFile zip = new ZipFile(zipFile, charset)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        entries.nextElement().getName();
                    }
                }
                // The first charset that reads every name is used, even if a later one would
                // decode them differently.
                return charset;
            } catch (ZipException exception) {
                zipFailure = exception;
            } catch (IllegalArgumentException exception) {
                charsetFailure = exception;
            }
        }
        if (zipFailure != null) throw zipFailure;
        if (charsetFailure != null) throw charsetFailure;
        throw new ZipException("could not read zip");
    }

    /**
     * Works on a stream, so each attempt inflates every entry fully; a failure can surface from
     * any entry, not only from its name.
     */
    private static Charset chooseZipCharset(ZipStreamFactory factory) throws IOException {
        byte[] buffer = new byte[8192];
        ZipException zipFailure = null;
        IllegalArgumentException charsetFailure = null;
        for (Charset charset : zipCharsets()) {
            try {
                try (ZipInputStream zip = new ZipInputStream(factory.open(), charset)) {
                    while (zip.getNextEntry() != null) {
                        while (zip.read(buffer) != -1) {
                        }
                        zip.closeEntry();
                    }
                }
                return charset;
            } catch (ZipException exception) {
                zipFailure = exception;
            } catch (IllegalArgumentException exception) {
                charsetFailure = exception;
            }
        }
        if (zipFailure != null) throw zipFailure;
        if (charsetFailure != null) throw charsetFailure;
        throw new ZipException("could not read zip");
    }

    /**
     * Order sets preference: UTF-8 first, then the single-byte charsets in this order.
     */
    private static List<Charset> zipCharsets() {
        List<Charset> result = new ArrayList<>();
        result.add(StandardCharsets.UTF_8);
        result.add(Charset.forName("CP437"));
        result.add(Charset.forName("windows-1252"));
        result.add(StandardCharsets.ISO_8859_1);
        return result;
    }

    private static boolean isPlausibleChip8Opcode(int opcode) {
        int prefix = (opcode >>> 12) & 0xf;
        int low = opcode & 0xf;
        int lowByte = opcode & 0xff;
        // Classifies by the top nibble. Examples: 0x8125 passes (low nibble 5), 0x812F fails, and
        // 0xD120 fails because its low nibble is 0.
        switch (prefix) {
            case 0x0:
                // Within prefix 0, only the two exact words 0x00E0 and 0x00EE pass.
                return opcode == 0x00e0 || opcode == 0x00ee;
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x6:
            case 0x7:
            case 0xa:
            case 0xb:
            case 0xc:
                return true;
            case 0x5:
            case 0x9:
                return low == 0;
            case 0x8:
                return low <= 0x7 || low == 0xe;
            case 0xd:
                return low != 0;
            case 0xe:
                return lowByte == 0x9e || lowByte == 0xa1;
            case 0xf:
                return lowByte == 0x07 || lowByte == 0x0a || lowByte == 0x15
                        || lowByte == 0x18 || lowByte == 0x1e || lowByte == 0x29
                        || lowByte == 0x33 || lowByte == 0x55 || lowByte == 0x65;
            default:
                return false;
        }
    }

    static final class ScanResult {
        final List<Candidate> candidates;
        final List<SkippedEntry> skipped;
        final int candidateCount;

        ScanResult(List<Candidate> candidates, List<SkippedEntry> skipped) {
            this(candidates, skipped, candidates == null ? 0 : candidates.size());
        }

        ScanResult(List<Candidate> candidates, List<SkippedEntry> skipped, int candidateCount) {
            // Both lists are copied and wrapped, so later changes to the source lists do not show
            // through.
            this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
            this.skipped = Collections.unmodifiableList(new ArrayList<>(skipped));
            // May exceed candidates.size() when candidates went to a consumer instead of the list.
            this.candidateCount = candidateCount;
        }
    }

    static final class ArchiveCandidate {
        final String entryName;
        final File file;
        final int level;

        ArchiveCandidate(String entryName, File file, int level) {
            // A null name becomes empty, the same form used for the outer archive.
            this.entryName = entryName == null ? "" : entryName;
            this.file = file;
            this.level = level;
        }
    }

    static final class SkippedEntry {
        final String name;
        final String reason;

        SkippedEntry(String name, String reason) {
            this.name = name == null ? "" : name;
            // A null reason defaults to REASON_UNSUPPORTED.
            this.reason = reason == null ? REASON_UNSUPPORTED : reason;
        }
    }

    /**
     * Holds either the full bytes (file null) or a file with its size (bytes null); fileBacked
     * tells which.
     */
    static final class Candidate {
        final String entryName;
        final String name;
        final byte[] bytes;
        final File file;
        final long size;
        final RomType type;
        private final String knownIdentity;

        /**
         * In-memory form: the size comes from the array, and the identity is computed later from
         * the bytes.
         */
        Candidate(String entryName, String name, byte[] bytes, RomType type) {
            this.entryName = entryName;
            this.name = name;
            this.bytes = bytes;
            this.file = null;
            this.size = bytes == null ? 0L : bytes.length;
            this.type = type;
            this.knownIdentity = "";
        }

        /**
         * File-backed form: the size and identity are supplied, since the bytes were not kept.
         */
        Candidate(String entryName, String name, File file, long size, RomType type, String identity) {
            this.entryName = entryName;
            this.name = name;
            this.bytes = null;
            this.file = file;
            this.size = size;
            this.type = type;
            this.knownIdentity = identity == null ? "" : identity;
        }

        String identity() {
            // In-memory candidates hash their whole byte array on every call, as the result is not
            // cached.
            return knownIdentity.isEmpty() ? romIdentity(type, bytes) : knownIdentity;
        }

        boolean fileBacked() {
            return file != null;
        }
    }
}
