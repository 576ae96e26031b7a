/*
 * Parses a table of n entries, each a 32-bit hash, a 32-bit length and that many bytes, into units
 * tagged with their hash. The bytes must end exactly at the file end.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

/** Hash/length string table whose strings may carry C1 bytes as opaque glyph tokens. */
public final class HashLengthTableFormat implements TextFormat
{
    @Override public String id(){return "hash-length-stringtable-v1";}
    /**
     * Offset 12 is the first entry's length, because entries start at offset 8. The count must be
     * from 2 to 19999.
     */
    @Override public boolean recognizes(String p,byte[]b){try{return b.length>=16&&BinaryData.u32(b,0)==0&&BinaryData.u32(b,4)>1&&BinaryData.u32(b,4)<20000&&BinaryData.u32(b,12)<65536;}catch(IOException e){return false;}}
    @Override public Document read(byte[] b)throws IOException{
        if(!recognizes("",b))throw new IOException("Not hash/length table");
        int n=BinaryData.integer(b,4);int p=8;List<TextUnit>u=new ArrayList<>();
        for(int i=0;i<n;i++){long hash=BinaryData.u32(b,p);int len=BinaryData.integer(b,p+4);p+=8;BinaryData.range(b,p,len);if(len>65536)throw new IOException("Hash/length string size");
            // UTF-8 is chosen only if the whole string decodes without error; otherwise
            // windows-1252-icons keeps C1 bytes as tokens.
            String e="windows-1252-icons";try{TextDecoding.decode(b,p,len,"UTF-8");e="UTF-8";}catch(CharacterCodingException ignored){}
            // Empty entries are skipped but keep their index, so ids can have gaps.
            if(len>0)u.add(StructuredTextSupport.string(b,p,p+len,e,"entry:"+i,"Hash key "+Long.toHexString(hash)+"; C1 bytes are opaque glyph tokens","und"));p+=len;}
        if(p!=b.length)throw new IOException("Hash/length trailing data");return StructuredTextSupport.document(b,u);}
    @Override public boolean hasDefinitiveSignature(){return false;}
}
