/*
 * Reads a GNAL resource as groups of length-prefixed dialogue lines, trying the narrow
 * group-header layout first and the wide one only if that fails. Each nonempty line becomes a unit
 * keyed by group and line index, and the whole file must be consumed exactly.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

/** Dialogue groups of length-prefixed strings inside a GNAL resource. */
public final class GnalTextFormat implements TextFormat
{
    @Override public String id(){return "gnal-dialogue-groups-v1";}
    @Override public boolean recognizes(String path,byte[]b){return BinaryData.magic(b,0,"GNAL");}
    @Override public Document read(byte[] in)throws IOException{
        // If both layouts throw, their two reasons are joined in one message.
        try{return parse(in,false);}
        catch(IOException narrow){try{return parse(in,true);}
            catch(IOException wide){throw new IOException("Unsupported GNAL layout: "+narrow.getMessage()+" / "+wide.getMessage());}}
    }

    /** wideGroups: group headers are 8 bytes with a 32-bit line count instead of 3 bytes with a 16-bit one. */
    private Document parse(byte[] b,boolean wideGroups)throws IOException{
        int groups=BinaryData.integer(b,4);if(groups>20000)throw new IOException("GNAL group limit");
        List<TextUnit> units=new ArrayList<>();int p=8;long total=0;
        // Narrow headers keep the count at byte 1 of 3 and wide ones at byte 4 of 8. The running
        // total caps a file at 100000 lines.
        for(int g=0;g<groups;g++){int n=wideGroups?BinaryData.integer(b,p+4):BinaryData.u16(b,p+1);p+=wideGroups?8:3;if(n>20000||(total+=n)>100000)throw new IOException("GNAL line limit");
            for(int l=0;l<n;l++){int len=BinaryData.integer(b,p);p+=4;BinaryData.range(b,p,len);if(len>0){
                // Text whose encoding cannot be detected falls back to windows-1252-icons instead
                // of failing.
                String e;try{e=StructuredTextSupport.encoding(b,p,len);}catch(CharacterCodingException ignored){e="windows-1252-icons";}
                units.add(StructuredTextSupport.string(b,p,p+len,e,"group:"+g+":line:"+l,"GNAL dialogue group "+g+", line "+l,"und"));}p+=len;}}
        // Requiring the exact end lets a wrong header size be rejected so the other layout is
        // tried.
        if(p!=b.length)throw new IOException("GNAL trailing data");
        return StructuredTextSupport.document(b,units);
    }
}
