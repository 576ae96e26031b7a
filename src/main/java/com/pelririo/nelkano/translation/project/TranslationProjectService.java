/*
 * Turns an imported file into a new project directory. The file is copied into a hidden pending
 * directory, the copy is analysed, the analysis is saved as JSON, and the directory is then
 * renamed to a fresh UUID to publish it. Because the rename is the last step, a directory under a
 * final project name only appears after both files are written. A failure before that point
 * removes the pending files.
 */
package com.pelririo.nelkano.translation.project;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.analysis.AnalysisJson;
import com.pelririo.nelkano.translation.analysis.AnalysisReport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class TranslationProjectService {
    private final TranslationAnalyzer analyzer;

    public TranslationProjectService(TranslationAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    public Project prepare(File imported, File projectsDirectory, TaskMonitor monitor) throws IOException {
        monitor.check();
        if (!projectsDirectory.isDirectory() && !projectsDirectory.mkdirs()) {
            throw new IOException("Cannot create project directory");
        }
        // A random UUID names the project, and the pending name shares it, so the rename target is
        // known in advance.
        String id = UUID.randomUUID().toString();
        File directory = new File(projectsDirectory, ".pending-" + id);
        File committed = new File(projectsDirectory, id);
        // mkdir fails if the directory already exists, so two preparations never share a pending
        // directory.
        if (!directory.mkdir()) {
            throw new IOException("Cannot create project");
        }
        boolean published = false;
        try {
            File source = new File(directory, "source.rom");
            ProjectFiles.copy(imported, source, monitor);
            // Analysis runs on the private copy rather than the imported file, so later changes to
            // the import cannot affect it.
            AnalysisReport report = analyzer.analyze(source, monitor);
            // Hashing the imported file again and comparing it with the digest the report records
            // detects a change to the original during the copy or the analysis.
            if (!report.sourceSha256.equals(ProjectFiles.sha256(imported, monitor))) {
                throw new IOException("Original changed during preparation");
            }
            File manifest = new File(directory, "analysis.json");
            try (FileOutputStream fileOutput = new FileOutputStream(manifest);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                         fileOutput, StandardCharsets.UTF_8))) {
                AnalysisJson.write(report, writer, monitor);
                fileOutput.getFD().sync();
            }
            monitor.check();
            // An existing project is never overwritten. renameTo returns false instead of
            // throwing, so both failures become an IOException and trigger cleanup.
            if (committed.exists() || !directory.renameTo(committed)) {
                throw new IOException("Cannot publish project");
            }
            published = true;
            return new Project(committed, report);
        } finally {
            // The two known files are deleted before the directory, since File.delete cannot
            // remove a non-empty directory. Anything that cannot be deleted now is scheduled for
            // deletion when the JVM exits.
            if (!published) {
                delete(new File(directory, "analysis.json"));
                delete(new File(directory, "source.rom"));
                delete(directory);
            }
        }
    }

    private static void delete(File file) {
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    public static final class Project {
        public final File directory;
        public final File source;
        public final File manifest;
        public final AnalysisReport report;

        /**
         * Paths are rebuilt from the directory using the same file names that prepare writes.
         */
        Project(File directory, AnalysisReport report) {
            this.directory = directory;
            this.source = new File(directory, "source.rom");
            this.manifest = new File(directory, "analysis.json");
            this.report = report;
        }
    }
}
