/*
 * Deletes a fixed set of retired NDS BIOS and firmware files from the bios folder under importRoot
 * and returns how many were removed. Missing files are skipped, but a non-file entry or a failed
 * delete throws, and files already deleted stay deleted.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;

final class NdsLegacySystemFilesCleanup {
  private NdsLegacySystemFilesCleanup() {}

  static int remove(File importRoot) throws IOException {
    File directory = new File(importRoot, "bios").getCanonicalFile();
    String[] names = {
      "nds_bios9.bin",
      "nds_bios7.bin",
      "nds_firmware.bin",
    };
    int removed = 0;
    for (String name : names) {
      File file = new File(directory, name);
      if (!file.getCanonicalFile().getParentFile().equals(directory)) {
        throw new IOException("NDS legacy file outside import directory");
      }
      if (!file.exists()) continue;
      if (!file.isFile() || !file.delete()) {
        throw new IOException("Cannot remove retired NDS import: " + name);
      }
      removed++;
    }
    return removed;
  }
}
