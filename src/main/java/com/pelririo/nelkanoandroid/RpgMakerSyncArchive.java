package com.pelririo.nelkanoandroid;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ZIP archives that carry an RPG Maker game through sync: the project folder, and the save folder
 * on its own. Entry names are paths relative to the archived folder, with '/' separators.
 */
final class RpgMakerSyncArchive {
    /** Written by the runtime import beside the extracted files; never part of a project archive. */
    private static final String EXTRACTION_MARKER = ".nelkano-extracted";

    private RpgMakerSyncArchive() {
    }

    /**
     * Zips every file under saveDir. Returns false, leaving target unwritten, when there is no
     * save folder or it holds no file.
     */
    static boolean writeSaveArchive(File saveDir, File target) throws IOException {
        if (saveDir == null || !saveDir.isDirectory()) return false;
        List<File> files = new ArrayList<>();
        collectFiles(saveDir, null, files);
        if (files.isEmpty()) return false;
        writeArchive(saveDir, files, target);
        return true;
    }

    /**
     * Zips the project folder without the excluded folder (the save folder when it sits inside
     * the project, as for RGSS games) and without the runtime's extraction marker.
     */
    static void writeProjectArchive(File projectDir, File excluded, File target) throws IOException {
        if (projectDir == null || !projectDir.isDirectory()) throw new IOException("proyecto RPG Maker no encontrado");
        List<File> files = new ArrayList<>();
        collectFiles(projectDir, excluded == null ? null : excluded.getCanonicalFile(), files);
        files.removeIf(file -> file.getName().equals(EXTRACTION_MARKER) && projectDir.equals(file.getParentFile()));
        writeArchive(projectDir, files, target);
    }

    static void restoreSaveArchive(byte[] data, File saveDir) throws IOException {
        if (data == null) throw new IOException("guardado RPG Maker vacio");
        try (InputStream input = new ByteArrayInputStream(data)) {
            restoreSaveArchive(input, saveDir);
        }
    }

    static void restoreSaveArchive(File source, File saveDir) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            restoreSaveArchive(input, saveDir);
        }
    }

    /**
     * Unpacks the archive over the save folder: files it holds replace the local ones of the same
     * name, other local files stay. An entry that would land outside the folder stops the restore.
     */
    private static void restoreSaveArchive(InputStream input, File saveDir) throws IOException {
        if (saveDir == null) throw new IOException("carpeta de guardados RPG Maker no valida");
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) throw new IOException("no se pudo crear carpeta de guardados RPG Maker");
        String rootPrefix = saveDir.getCanonicalPath() + File.separator;
        int restored = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                File output = new File(saveDir, name).getCanonicalFile();
                if (!output.getPath().startsWith(rootPrefix)) throw new IOException("entrada de guardado insegura: " + name);
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("no se pudo crear carpeta: " + name);
                    continue;
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("no se pudo crear carpeta: " + parent.getName());
                try (OutputStream stream = new FileOutputStream(output)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) stream.write(buffer, 0, read);
                }
                restored++;
            }
        }
        if (restored == 0) throw new IOException("guardado RPG Maker sin archivos");
    }

    private static void collectFiles(File dir, File excluded, List<File> out) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Sorted so the same folder always gives the same archive.
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (File child : children) {
            if (child.isDirectory()) {
                if (excluded != null && child.getCanonicalFile().equals(excluded)) continue;
                collectFiles(child, excluded, out);
            } else if (child.isFile()) {
                out.add(child);
            }
        }
    }

    private static void writeArchive(File root, List<File> files, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("no se pudo crear carpeta temporal");
        String rootPath = root.getAbsolutePath() + File.separator;
        byte[] buffer = new byte[64 * 1024];
        boolean written = false;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (File file : files) {
                String relative = file.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(relative);
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                try (InputStream input = new FileInputStream(file)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
            written = true;
        } finally {
            if (!written) target.delete();
        }
    }
}
