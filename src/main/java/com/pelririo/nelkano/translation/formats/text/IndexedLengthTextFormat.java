/*
 * Reads records bounded by a table of n+1 32-bit offsets whose last entry is the file length. Each
 * record holds a 32-bit length, that many text bytes and at most three padding bytes of zero or
 * space. Any record that fails these checks, or is not printable text with at least one letter,
 * rejects the whole file.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Records located by a table of 32-bit offsets, each holding a length-prefixed string padded with zeros or spaces. */
public final class IndexedLengthTextFormat implements TextFormat
{
    /**
     * For n=2 the table spans bytes 4 to 15, so the first offset must be 16 and the third, at byte
     * 12, must equal the file length.
     */
    @Override public String id(){return "indexed-length32-text-v1";}@Override public boolean recognizes(String p,byte[]b){try{long n=BinaryData.u32(b,0);if(n<1||n>20000L)return false;long table=n*4L,first=8L+table;return first<b.length&&BinaryData.u32(b,4)==first&&BinaryData.u32(b,(int)(table+4L))==b.length;}catch(IOException e){return false;}}
    @Override public Document read(byte[] b)throws IOException{if(!recognizes("",b))throw new IOException("Not indexed length text");int n=BinaryData.integer(b,0);List<TextUnit>u=new ArrayList<>();for(int i=0;i<n;i++){int off=BinaryData.integer(b,4+i*4),end=BinaryData.integer(b,8+i*4);BinaryData.range(b,(long)off,end-off);if(end-off<4)throw new IOException("Indexed length bounds");int len=BinaryData.integer(b,off);if(len<1||len>65536||off+4L+len>end||end-off-4-len>3)throw new IOException("Indexed string length");for(int k=off+4+len;k<end;k++)if(b[k]!=0&&b[k]!=0x20)throw new IOException("Indexed text padding");String e=StructuredTextSupport.encoding(b,off+4,len),t=TextDecoding.decode(b,off+4,len,e);if(!TextDecoding.printable(t)||t.codePoints().noneMatch(Character::isLetter))throw new IOException("Indexed nontext record");
        // The unit covers only the text bytes, skipping the length prefix and padding.
        u.add(new TextUnit("entry:"+i,t,e,"Length-indexed text; embedded markup and reinsertion unverified",off+4,len,TextUnit.Kind.DIALOGUE));}return StructuredTextSupport.document(b,u);}
    @Override public boolean hasDefinitiveSignature(){return false;}
}
