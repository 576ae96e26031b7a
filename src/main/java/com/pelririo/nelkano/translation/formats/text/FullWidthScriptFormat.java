/*
 * Finds runs of double-byte CP932 characters in a script with a fixed 1028-byte header and exposes
 * them as editable dialogue. read slices each message between consecutive 16-bit offsets, with the
 * file length closing the last one. It keeps runs that normalize to printable ASCII and hold at
 * least two letters. encode maps edited ASCII back to full-width CP932, and replace rebuilds the
 * message pool from the untouched source, splicing replacements in and rewriting every header
 * offset.
 */
package com.pelririo.nelkano.translation.formats.text;

import com.pelririo.nelkano.translation.BinaryData;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TextUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reserved-index container whose 16-bit-addressed script messages hold CP932 full-width prose. */
public final class FullWidthScriptFormat implements TextFormat{
    @Override public String id(){return "reserved-index-fullwidth-script-v1";}
    /**
     * Bytes 4 and 5 both being 4 make the first 16-bit offset read 1028 in either byte order, so
     * the first message starts right after the header.
     */
    @Override public boolean recognizes(String path, byte[] b){return b.length>1028&&b.length<=65535&&b[2]==0&&b[3]==0&&(b[4]&0xff)==4&&b[5]==4;}
    @Override public Document read(byte[] in)throws IOException{
        byte[]source=in.clone();int n=BinaryData.integer(source,0);if(!recognizes("",source)||n<2||n>512)throw new IOException("Reserved message table");
        // A 4-byte count plus 512 two-byte slots fill the 1028-byte header, and unused slots must
        // be zero.
        for(int i=4+n*2;i<1028;i++)if(source[i]!=0)throw new IOException("Reserved index padding");
        int[]offsets=new int[n+1];for(int i=0;i<n;i++)offsets[i]=BinaryData.u16(source,4+i*2);offsets[n]=source.length;
        List<TextUnit>units=new ArrayList<>();Map<String,int[]>spans=new LinkedHashMap<>();
        for(int e=0;e<n;e++){int start=offsets[e],end=offsets[e+1];if(start<1028||end<=start||end>source.length)throw new IOException("Script message bounds");
            // A pair joins the run only if its lead byte is 0x81 or 0x82 and it decodes and
            // normalizes to one character from 0x20 to 0x7e; anything else ends the run.
            int part=0;while(start<end){StringBuilder s=new StringBuilder();int p=start;while(p+1<end&&((source[p]&0xff)==0x81||(source[p]&0xff)==0x82)){try{String t=normalize(TextDecoding.decode(source,p,2,"windows-31j"));if(t.length()==1&&t.charAt(0)>=0x20&&t.charAt(0)<=0x7e){s.append(t);p+=2;continue;}}catch(CharacterCodingException ignored){}break;}
                // When no pair was accepted at start, the scan steps one byte and tries again.
                if(p==start){start++;continue;}
                // Part numbers advance only for kept runs, and runs with fewer than two letters
                // stay as untouched bytes.
                if(s.toString().chars().filter(Character::isLetter).count()>=2){String id="entry:"+e+":part:"+part++,text=s.toString();units.add(new TextUnit(id,text,"windows-31j","Full-width script prose; bytes="+(p-start)+"; keep at most "+text.length()+" characters",start,p-start,TextUnit.Kind.DIALOGUE));spans.put(id,new int[]{e,start,p});}
                start=p;}}
        if(units.isEmpty())throw new IOException("No full-width prose");
        return new EditableMessageDocument(){
            @Override public List<TextUnit>units(){return Collections.unmodifiableList(units);}@Override public byte[]reconstruct(){return source.clone();}
            // Maps printable ASCII onto its full-width forms (offset 0xfee0), with space and quotes handled apart.
            @Override public byte[]encode(TextUnit u,String t)throws IOException{if(t.length()>u.original.length()||t.chars().filter(Character::isLetter).count()<2)throw new IOException("Keep at least two letters and at most the original line length");
                // For example 'A' (0x41) becomes U+FF21. The byte count may differ from the
                // original span because replace recomputes the offsets.
                StringBuilder width=new StringBuilder();for(char c:t.toCharArray()){if(c<0x20||c>0x7e)throw new IOException("Use basic Latin without accents for this font");width.append(c==' '?'\u3000':c=='"'?'\u201d':c=='\''?'\u2019':(char)(c+0xfee0));}ByteBuffer buffer=Charset.forName("windows-31j").newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(width));byte[]r=new byte[buffer.remaining()];buffer.get(r);return r;}
            // Units sit in scan order, so within message e, point only moves forward. The header
            // is written as a placeholder and patched with each message's new start. Once the size
            // fits in 16 bits, it is copied over the output's first 1028 bytes.
            @Override public byte[]replace(Map<String,byte[]>p)throws IOException{ByteArrayOutputStream h=new ByteArrayOutputStream();byte[]head=Arrays.copyOf(source,1028);h.write(head);for(int e=0;e<n;e++){RotatingMessageFormat.put16(head,4+e*2,h.size());int point=offsets[e];for(TextUnit u:units)if(spans.get(u.id)[0]==e&&p.containsKey(u.id)){h.write(source,point,u.offset-point);h.write(p.get(u.id));point=u.offset+u.byteLength;}h.write(source,point,offsets[e+1]-point);}if(h.size()>0xffff)throw new IOException("16-bit script pool capacity");byte[]f=h.toByteArray();System.arraycopy(head,0,f,0,head.length);return f;}};}
    /**
     * NFKC folds full-width forms to ASCII, and curly quotes become straight ones, so they pass
     * the printable check that encode mirrors.
     */
    private static String normalize(String s){return Normalizer.normalize(s,Normalizer.Form.NFKC).replace('\u201c','"').replace('\u201d','"').replace('\u2018','\'').replace('\u2019','\'');}
    @Override public boolean hasDefinitiveSignature(){return false;}
}
