/*
 * Checks that SptTextFormat reads a select command with a count of two as two CHOICE units, Yes
 * then No.
 */
package com.pelririo.nelkano.translation.formats.text;

import static org.junit.Assert.assertEquals;

import com.pelririo.nelkano.translation.TextUnit;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SptTextFormatTest {
    @Test
    public void aSelectWhoseCountMatchesItsChoicesYieldsEachChoice() throws Exception {
        // "\0002" is the octal escape \000 followed by the character 2, so the count field reads
        // "2".
        byte[] script = "1\0\rscriptcall\0select\0002\0Yes\0No\0\r".getBytes(StandardCharsets.US_ASCII);
        List<TextUnit> units = new SptTextFormat().read(script).units();
        assertEquals(List.of("Yes", "No"), units.stream()
                .filter(unit -> unit.kind == TextUnit.Kind.CHOICE)
                .map(unit -> unit.original)
                .collect(Collectors.toList()));
    }
}
