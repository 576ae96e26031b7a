/*
 * Reads a file that begins with a 32-bit entry count and a table of 16-bit offsets, one per entry,
 * followed by the text they point to. Each entry runs to the next offset, the last to the end of
 * the file, and must hold text followed only by zero padding.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ShortOffsetTableFormat implements TextFormat {
    public String id() { return "count32-offset16-text-v1"; }
    public boolean hasDefinitiveSignature() { return false; }
    public boolean recognizes(String fileName, byte[] data) {
        // The first offset must equal the table's end, so text starts right after it; e.g. a count
        // of 3 gives a 10-byte table and a first offset of 10.
        try { long count=BinaryData.u32(data,0); return count>=2 && count<8192 && 4+count*2<data.length && BinaryData.u16(data,4)==4+count*2; } catch(IOException error) { return false; }
    }
    public Document read(byte[] data) throws IOException {
        if (!recognizes("", data)) throw new IOException("Not short offset table");
        int count = BinaryData.integer(data, 0); List<TextUnit> units = new ArrayList<>();
        for (int index=0; index<count; index++) {
            int point=BinaryData.u16(data,4+index*2), next=index+1<count?BinaryData.u16(data,6+index*2):data.length;
            // Offsets must rise strictly and never point into the table.
            if (point<4+count*2 || next<=point || next>data.length) throw new IOException("Short offset table bounds");
            // At most 32 bytes may follow the end of the text inside an entry, and all of them
            // must be zero.
            int end=StructuredTextSupport.terminator(data,point,next,1); if (next-end>32) throw new IOException("Short offset table padding");
            for(int i=end;i<next;i++) if(data[i]!=0) throw new IOException("Nonzero text padding");
            // Entries with no text before the terminator are skipped.
            if (end>point) units.add(StructuredTextSupport.string(data,point,end,null,"entry:"+index,"Short-offset text entry "+index,"und"));
        }
        return StructuredTextSupport.document(data, units);
    }
}
