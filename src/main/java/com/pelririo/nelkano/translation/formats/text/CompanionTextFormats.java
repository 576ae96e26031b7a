/*
 * Scans archive resources for mapped message files and builds one MappedMessageFormat per
 * directory. The result is an unmodifiable map from directory path to format. Resources are
 * filtered first by size and path suffix, then by an 8-byte signature read from the archive, and
 * only then is the full body loaded. A directory is dropped if it holds more than one candidate or
 * any candidate whose construction fails.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.ContainerReader;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Builds message formats from verified resources, keyed by their directory. */
public final class CompanionTextFormats {
  private CompanionTextFormats() {}

  public static Map<String, TextFormat> load(File archive,
      List<ContainerReader.Resource> resources, TaskMonitor monitor) throws IOException {
    Map<String, TextFormat> formats = new HashMap<String, TextFormat>();
    Set<String> duplicate = new HashSet<String>();
    try (RandomAccessFile file = new RandomAccessFile(archive, "")) {
      for (ContainerReader.Resource resource : resources) {
        // Called once per resource, before any read.
        monitor.check();
        // Sizes outside 524 bytes to 1 MiB are skipped, which also keeps the int cast below in
        // range.
        if (resource.length < 524 || resource.length > 1024 * 1024
            || !resource.path.toLowerCase(Locale.ROOT).endsWith("")) continue;
        file.seek(resource.offset); byte[] magic = new byte[8]; file.readFully(magic);
        if (!BinaryData.magic(magic, 0, "")) continue;
        byte[] data = new byte[(int) resource.length]; file.seek(resource.offset); file.readFully(data);
        String directory = directory(resource.path); try {
          // putIfAbsent keeps the first format, but the directory is marked so that the loop after
          // the scan removes it.
          if (formats.putIfAbsent(directory, new MappedMessageFormat(data)) != null)
            duplicate.add(directory);
        } catch (IOException ignored) { duplicate.add(directory); }
      }
    }
    // Directories with more than one candidate or an unreadable one are ambiguous.
    for (String directory : duplicate) formats.remove(directory);
    return Collections.unmodifiableMap(formats);
  }

  public static String directory(String path) {
    int slash = path.lastIndexOf('/');
    // A path without a slash maps to the empty directory; e.g. a/b/c.x gives a/b.
    return slash < 0 ? "" : path.substring(0, slash);
  }
}
