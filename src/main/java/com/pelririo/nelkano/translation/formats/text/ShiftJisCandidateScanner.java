/*
 * Scans raw bytes for NUL- or CR-delimited runs that decode through SptTextFormat.decode and look
 * like Japanese text, returning at most 64 of them as unverified candidates with their byte
 * offsets.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.CandidateScanner;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ShiftJisCandidateScanner implements CandidateScanner {
    @Override public List<TextUnit> scan(byte[] data, TaskMonitor monitor) throws IOException {
        List<TextUnit> candidates = new ArrayList<>(); int start = 0;
        for (int i = 0; i < data.length && candidates.size() < 64; i++) {
            // Checks for cancellation every 4096 bytes.
            if ((i & 0xFFF) == 0) monitor.check();
            if (data[i] != 0 && data[i] != '\r') continue;
            int length = i - start; String decoded = null;
            // Only runs of 4 to 4096 bytes are tried, and bytes after the last delimiter are never
            // examined.
            if (length >= 4 && length <= 4096) try {
                decoded = SptTextFormat.decode(Arrays.copyOfRange(data, start, i));
                // A run is kept only with at least two characters from the hiragana and katakana
                // blocks and no control characters; runs that fail to decode are dropped.
                long kana = decoded.codePoints().filter(c -> c >= 0x3040 && c <= 0x30FF).count();
                if (kana >= 2 && decoded.codePoints().noneMatch(Character::isISOControl))
                    candidates.add(new TextUnit("candidate:"+start, decoded, "windows-31j", "Unverified NUL/CR-delimited candidate; references and rendering unknown", start, length, TextUnit.Kind.CANDIDATE));
            } catch (CharacterCodingException ignored) {}
            // The next run starts after every delimiter, whether this run was kept or not.
            start = i + 1;
        }
        return candidates;
    }
}
