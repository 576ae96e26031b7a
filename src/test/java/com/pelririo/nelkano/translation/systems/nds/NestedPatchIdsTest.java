/*
 * Analyzes the NDS test ROM, reads the raw bytes of the wrapper resource, and asks
 * ResourceTextPatcher to replace one unit of the resource nested inside it. The translation is
 * keyed by the nested resource's ID, but edit is given the wrapper's ID and path, so the patcher
 * has to reach the nested resource through the wrapper. LZ10-decoding the result shows the new
 * line next to an untouched one.
 */
package com.pelririo.nelkano.translation.systems.nds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TestRoms;
import com.pelririo.nelkano.translation.TranslationAnalyzer;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.analysis.AnalysisReport;
import com.pelririo.nelkano.translation.formats.compression.Lz10Decoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NestedPatchIdsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void analyzerIdsAndPathsAreTheOnesThePatcherEdits() throws Exception {
        File rom = TestRoms.nds(temp.newFile("game.nds"));
        AnalysisReport report = TranslationAnalyzer.standard().analyze(rom, TaskMonitor.NONE);
        // Indexes 1 and 2 rely on the order in which the analyzer lists this ROM's items.
        AnalysisReport.Item wrapper = report.items.get(1), nested = report.items.get(2);
        byte[] bytes = new byte[(int) wrapper.resource.length];
        try (RandomAccessFile input = new RandomAccessFile(rom, "r")) {
            // The wrapper's bytes are copied from its offset in the ROM file, exactly as stored.
            input.seek(wrapper.resource.offset); input.readFully(bytes);
        }
        String original = nested.units.get(1).original;
        // The map's key is the nested resource's ID, not the wrapper's.
        ResourceTextPatcher patcher = new ResourceTextPatcher(Map.of(nested.resource.id, List.of(
                new TranslationBuildService.Text(nested.resource.id, nested.units.get(1).id, original,
                        "The bridge is open.", "DIALOGUE"))));
        byte[] edited = patcher.edit(wrapper.resource.id, wrapper.resource.path, bytes, TaskMonitor.NONE);
        assertEquals(1, patcher.applied);
        // Accepted edits are recorded as "resourceId/unitId".
        assertTrue(patcher.accepted.contains(nested.resource.id + "/" + nested.units.get(1).id));
        // The first part of the decoded output holds the nested text, read as ASCII.
        String decoded = new String(new Lz10Decoder().decode(edited, 1 << 20, TaskMonitor.NONE).get(0).bytes,
                StandardCharsets.US_ASCII);
        // The "\0" after each string checks that the new line ends with a NUL and that the
        // neighbouring line survived the edit.
        assertTrue(decoded.contains("The bridge is open.\0") && decoded.contains("Open the gate.\0"));
    }
}
