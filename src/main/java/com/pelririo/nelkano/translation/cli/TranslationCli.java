/*
 * Prepares a translation project from one source ROM and a projects directory using the standard
 * analyzer, then prints the project directory, the source hash and the report's counts of
 * resources, verified round trips, structured texts and candidates.
 */
package com.pelririo.nelkano.translation.cli;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.project.TranslationProjectService;

import java.io.File;

public final class TranslationCli {
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      throw new IllegalArgumentException("Usage: TranslationCli source.rom projects-directory");
    }
    TranslationProjectService.Project project = new TranslationProjectService(
        TranslationAnalyzer.standard()).prepare(new File(args[0]), new File(args[1]),
        TaskMonitor.NONE);
    System.out.println("Project: " + project.directory);
    System.out.println("SHA256: " + project.report.sourceSha256);
    System.out.println("Resources: " + project.report.items.size());
    System.out.println("Round trips: " + project.report.verifiedResources());
    System.out.println("Structured texts: " + project.report.structuredTexts());
    System.out.println("Candidates: " + project.report.candidates());
  }
}
