/*
 * Analyzes one ROM file, or every file ending in ".nds" in a directory, with the desktop discovery
 * analyzer, and writes each report as UTF-8 JSON named after the source's SHA-256. Each report
 * goes to a pending temporary file first and is then moved over the final name. A failing ROM is
 * logged and counted without stopping the loop, and the run throws at the end if any ROM failed.
 */
package com.pelririo.nelkano.translation.cli;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.analysis.AnalysisJson;
import com.pelririo.nelkano.translation.analysis.AnalysisReport;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class DiscoveryCli {
  public static void main(String[] args) throws Exception {
    if (args.length < 2 || args.length > 3) {
      throw new IllegalArgumentException(
          "DiscoveryCli ROM-or-directory output-directory [source-language-tag]");
    }
    File input = new File(args[0]);
    Path target = Paths.get(args[1]);
    Files.createDirectories(target);
    // Without a third argument the language tag passed to the JSON writer is "und".
    String sourceLanguage = args.length == 3 ? args[2] : "und";
    File[] roms = input.isDirectory()
        ? input.listFiles(file -> file.isFile()
        && file.getName().toLowerCase(Locale.ROOT).endsWith(".nds"))
        : new File[]{input};
    // listFiles returns null when the directory cannot be read; a non-directory input is used
    // as-is whatever its extension.
    if (roms == null) throw new IOException("Cannot list input directory");
    // Sorting by name makes the processing and output order repeatable.
    Arrays.sort(roms, Comparator.comparing(File::getName));
    int failures = 0;
    for (File rom : roms) {
      try {
        AnalysisReport report = TranslationAnalyzer.desktopDiscovery().analyze(
            rom, TaskMonitor.NONE);
        Path json = target.resolve(report.sourceSha256 + ".analysis.json");
        Path temporary = Files.createTempFile(target, "analysis-", ".pending");
        try {
          try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            AnalysisJson.write(report, writer, TaskMonitor.NONE, sourceLanguage);
          }
          Files.move(temporary, json, StandardCopyOption.REPLACE_EXISTING);
        } finally {
          // After a successful move this finds nothing; after a failed write it removes the
          // leftover pending file.
          Files.deleteIfExists(temporary);
        }
        System.out.println(rom.getName()
            + " | structured=" + report.structuredTexts()
            + " | candidates=" + report.candidates()
            + " | " + json);
      } catch (IOException exception) {
        // Only IOException is caught here, so any other exception ends the whole run at once.
        failures++;
        System.err.println(rom.getName() + " | FAILED: " + exception.getMessage());
      }
    }
    if (failures > 0) {
      throw new IOException(failures + " ROM analyses failed; successful reports retained");
    }
  }
}
