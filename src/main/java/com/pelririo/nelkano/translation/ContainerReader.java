/*
 * Describes one data or archive format: it detects the format from bytes and lists its resources
 * as byte ranges within a file.
 */
package com.pelririo.nelkano.translation;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Inventory of one supported data or archive format. */
public interface ContainerReader {
    String id();
    boolean recognizes(byte[] data);
    default boolean recognizes(File file, byte[] data, TaskMonitor monitor)
            throws IOException { monitor.check(); return recognizes(data); }
    List<Resource> inventory(File file, TaskMonitor monitor) throws IOException;

    /**
     * A byte range within the file, with an optional parent id and transform name. The
     * four-argument constructor sets both to empty strings.
     */
    final class Resource {
        public final String id;
        public final String path;
        public final long offset;
        public final long length;
        public final String parentId;
        public final String transform;
        public Resource(String id, String path, long offset, long length) {
            this(id, path, offset, length, "", "");
        }
        public Resource(String id, String path, long offset, long length, String parentId, String transform) {
            this.id = id; this.path = path; this.offset = offset; this.length = length;
            this.parentId = parentId; this.transform = transform;
        }
    }
}
