/*
 * Rate-limits polling of native fault flags, decides when flags contain something not yet
 * recorded, and writes text records to the app's diagnostics/nds folder. A caller polls when
 * shouldPoll allows, checks shouldPersist, then calls persist. persist writes a per-event
 * failure-<timestamp>.txt and overwrites latest.txt with the same content. reset clears both the
 * poll timer and the record of persisted flags.
 */
package com.pelririo.nelkanoandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Local diagnostic records written when the native core reports faults. */
final class NdsRuntimeDiagnostics {
  /**
   * Bit flags decoded by describeFaults; several can be set at once.
   */
  static final int ARM7_UNSUPPORTED = 1 << 0;
  static final int ARM9_DATA_ABORT = 1 << 1;
  static final int ARM9_UNDEFINED = 1 << 2;
  static final int ARM9_INVALID_BX = 1 << 3;
  static final int ARM9_STOPPED = 1 << 4;

  private static final long POLL_INTERVAL_NANOS = 250_000_000L;
  private long nextPollNanos;
  private int persistedFaultFlags;

  void reset() {
    nextPollNanos = 0L;
    persistedFaultFlags = 0;
  }

  boolean shouldPoll(long nowNanos) {
    // nextPollNanos starts at 0, so the first call passes. At now=1e9 the next poll is allowed
    // from 1.25e9 ns.
    if (nowNanos < nextPollNanos) return false;
    nextPollNanos = nowNanos + POLL_INTERVAL_NANOS;
    return true;
  }

  boolean shouldPersist(int faultFlags) {
    // True only when a bit is not yet persisted: with 0b011 recorded, flags 0b010 return false,
    // while 0b110 return true and record 0b111.
    if ((~persistedFaultFlags & faultFlags) == 0) return false;
    persistedFaultFlags |= faultFlags;
    return true;
  }

  File diagnosticDirectory(Context context) throws IOException {
    File filesDirectory = context.getExternalFilesDir(null);
    // Falls back to internal storage when external storage is unavailable.
    if (filesDirectory == null) filesDirectory = context.getFilesDir();
    File directory = new File(filesDirectory, "diagnostics/nds");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("could not create NDS diagnostics directory");
    }
    return directory;
  }

  File checkpointFile(Context context, long timestampMillis) throws IOException {
    return new File(diagnosticDirectory(context), checkpointFileName(timestampMillis));
  }

  String checkpointFileName(long timestampMillis) {
    return "failure-" + timestampMillis + ".ndscp";
  }

  File persist(
      Context context,
      String romPath,
      int faultFlags,
      String nativeSummary,
      long timestampMillis,
      File checkpointFile,
      boolean checkpointSaved)
      throws IOException {
    File directory = diagnosticDirectory(context);
    String content =
        "NDS runtime diagnostic\n"
            + "timestamp_ms=" + timestampMillis + "\n"
            + "rom=" + (romPath == null ? "unknown" : romPath) + "\n"
            + "fault_flags=0x" + Integer.toHexString(faultFlags) + "\n"
            + "faults=" + describeFaults(faultFlags) + "\n"
            + "checkpoint_saved=" + (checkpointSaved ? 1 : 0) + "\n"
            + "checkpoint=" + (checkpointFile == null ? "" : checkpointFile.getAbsolutePath()) + "\n\n"
            + nativeSummary + "\n";
    File eventFile = new File(directory, "failure-" + timestampMillis + ".txt");
    writeAtomically(eventFile, content);
    writeAtomically(new File(directory, "latest.txt"), content);
    return eventFile;
  }

  static String describeFaults(int faultFlags) {
    StringBuilder faults = new StringBuilder();
    append(faults, faultFlags, ARM7_UNSUPPORTED, "arm7_unsupported");
    append(faults, faultFlags, ARM9_DATA_ABORT, "arm9_data_abort");
    append(faults, faultFlags, ARM9_UNDEFINED, "arm9_undefined");
    append(faults, faultFlags, ARM9_INVALID_BX, "arm9_invalid_bx");
    append(faults, faultFlags, ARM9_STOPPED, "arm9_stopped");
    // Flags 0x12 give "arm9_data_abort,arm9_stopped"; bits outside the five named ones are not
    // listed.
    return faults.length() == 0 ? "none" : faults.toString();
  }

  private static void append(
      StringBuilder faults, int flags, int flag, String name) {
    if ((flags & flag) == 0) return;
    if (faults.length() != 0) faults.append(',');
    faults.append(name);
  }

  private static void writeAtomically(File target, String content) throws IOException {
    // Content is written and synced to a .tmp sibling first, then renamed over target. When the
    // rename succeeds, a reader sees either the old file or the new one, never a partial write.
    File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary, false)) {
      output.write(content.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!temporary.renameTo(target)) {
      // If the rename fails, target is overwritten directly and the temporary is removed, now or
      // at exit.
      try (FileOutputStream output = new FileOutputStream(target, false)) {
        output.write(content.getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      }
      if (!temporary.delete()) temporary.deleteOnExit();
    }
  }
}
