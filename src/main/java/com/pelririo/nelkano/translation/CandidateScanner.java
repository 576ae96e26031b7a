/*
 * Scans raw bytes for possible text and returns each find as a TextUnit.
 */
package com.pelririo.nelkano.translation;

import java.io.IOException;
import java.util.List;

public interface CandidateScanner {
    List<TextUnit> scan(byte[] data, TaskMonitor monitor) throws IOException;
}
